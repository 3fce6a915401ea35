package com.norbevia.sapbw.mcs;

import com.norbevia.sapbw.mcs.msgs.MCSConfigHandler;
import com.norbevia.sapbw.mcs.msgs.MCSFlushHandler;
import com.norbevia.sapbw.mcs.msgs.MCSMessageHandler;
import com.norbevia.sapbw.mcs.msgs.MCSRequestHandler;
import com.norbevia.sapbw.mcs.msgs.MCSStatusHandler;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Carries one connection: reads the message, hands its DOM to the handler that the message's
 * kind names and closes the socket once the handler has replied.
 */
public class ServiceHandler implements Runnable
{
	public static final String MESSAGE_END = "</MCSMessage>";

	private MCServer server;
	private Socket socket;

	public ServiceHandler(MCServer server, Socket socket)
	{
		this.server = server;
		this.socket = socket;
	}

	public void run()
	{
		try
		{
			Document requestDOM = null;
			try
			{
				requestDOM = parse(readMessage());
			}
			catch (Exception e)
			{
				MCServer.getLogger().error("ServiceHandler.run " + Thread.currentThread().toString(),
						"Error reading message: " + e.getMessage());
			}

			// The first element inside the MCSMessage root names the kind of message
			String kind = "";
			if (null != requestDOM && 0 == requestDOM.getDocumentElement().getNodeName().compareTo("MCSMessage"))
			{
				for (Node child = requestDOM.getDocumentElement().getFirstChild(); null != child; child = child.getNextSibling())
				{
					if (Node.ELEMENT_NODE == child.getNodeType())
					{
						kind = child.getNodeName();
						break;
					}
				}
			}
			MCServer.getLogger().debug("ServiceHandler.run " + Thread.currentThread().toString(),
					"Handling message (" + kind + ")");

			if (0 == kind.compareTo("Request"))
			{
				new MCSRequestHandler(server, socket).handleMessage(requestDOM);
			}
			else if (0 == kind.compareTo("Config"))
			{
				new MCSConfigHandler(server, socket).handleMessage(requestDOM);
			}
			else if (0 == kind.compareTo("Flush"))
			{
				new MCSFlushHandler(server, socket).handleMessage(requestDOM);
			}
			else if (0 == kind.compareTo("Status"))
			{
				new MCSStatusHandler(server, socket).handleMessage(requestDOM);
			}
			else
			{
				new MCSMessageHandler(server, socket).sendErrorResponse((null == requestDOM) ?
						"Message could not be parsed" : "Unknown Message Type (" + kind + ")");
			}
		}
		finally
		{
			try
			{
				socket.close();
			}
			catch (IOException ioe)
			{
				MCServer.getLogger().error("ServiceHandler.run " + Thread.currentThread().toString(),
						"I/O Error closing socket: " + ioe.getMessage());
			}
		}
	}

	/**
	 * Reads up to the closing MCSMessage tag, since the client keeps the connection open for the
	 * reply, or up to the end of the stream.
	 */
	private String readMessage() throws IOException
	{
		Reader in = new InputStreamReader(socket.getInputStream(), "UTF-8");
		StringBuffer message = new StringBuffer();
		int ch;
		while (-1 != (ch = in.read()))
		{
			message.append((char) ch);
			if ('>' == ch && message.length() >= MESSAGE_END.length() &&
					MESSAGE_END.equals(message.substring(message.length() - MESSAGE_END.length())))
			{
				break;
			}
		}
		return message.toString();
	}

	/**
	 * Parses as MCSConfiguration does: no comments, CDATA merged, no external entities or DTDs.
	 */
	private Document parse(String message) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setIgnoringComments(true);
		factory.setCoalescing(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(message)));
	}
}
