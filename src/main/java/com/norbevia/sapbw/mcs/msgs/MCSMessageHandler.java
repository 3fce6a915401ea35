package com.norbevia.sapbw.mcs.msgs;

import com.norbevia.sapbw.mcs.MCServer;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base handler for one request on one socket. Subclasses override handleMessage and send exactly
 * one response.
 */
public class MCSMessageHandler
{

	public static final String APPSRVR = "AppServer";
	public static final String MSGSRVR = "MsgServer";
	public static final String SYSID = "SystemID";
	public static final String SYSNR = "SystemNr";
	public static final String GRP = "Group";
	public static final String CLNTNR = "ClientNr";
	public static final String CP = "CodePage";
	public static final String LANG = "Language";
	public static final String USER = "Username";
	public static final String PW = "Password";
	public static final String CUBE = "Cube";
	public static final String DIM = "Dimension";
	public static final String HIER = "Hierarchy";
	public static final String LEV = "Level";
	public static final String START = "Start";
	public static final String END = "End";
	public static final String TREEOP = "TreeOp";
	public static final String MEM = "Member";
	public static final String PROPS = "Properties";
	/**
	 * Returned by getNodeValue for a missing tag or attribute, so callers cannot tell absent from
	 * an empty value.
	 */
	public static final String EMPTY = "";
	public static final String VALUE = "value";

	/**
	 * A reply is a header, a body and the matching footer, e.g. "<MCSResponse
	 * version=\"1.0\">\n<OK/>\n</MCSResponse>\n".
	 */
	public static final String RESPONSEHEADER = "<MCSResponse version=\"1.0\">\n";
	public static final String RESPONSEFOOTER = "</MCSResponse>\n";
	public static final String ERRORHEADER = "<MCSError version=\"1.0\">\n";
	public static final String ERRORFOOTER = "\n</MCSError>\n";
	public static final String OKRESPONSE = "<OK/>\n";

	protected MCServer server;
	protected Socket socket;

	/**
	 * MCSMessageHandler
	 *
	 * @param server the MCServer instance
	 * @param socket the connection from the listener socket
	 *
	 * This constructor takes in the MCServer instance, and the connection
	 * from the listener socket.
	 */
	public MCSMessageHandler(MCServer server, Socket socket)
	{
		this.server = server;
		this.socket = socket;
	}

	/**
	 * getNodeValue
	 *
	 * @param doc the Document to parse
	 * @param tagName the name of the tag to look up
	 * @return the value of the requested node
	 *
	 * This method allows for extraction of the "value" attribute in a
	 * specified tag. It first obtains a NodeList of all the tags in the
	 * document with a name equal to that specified (returning an empty
	 * string if none found). It then tries to extract all the attributes
	 * in the first such, then the value of the NamedItem called "value"
	 * (returning an empty string if not found).
	 */
	protected String getNodeValue(Document doc, String tagName)
	{
		// Searches the whole document in document order; only the first matching element is used.
		NodeList nodes = doc.getElementsByTagName(tagName);
		if (nodes.getLength() == 0)
		{
			MCServer.getLogger().debug(
			        "MCSMessageHandler.getNodeValue " +
			        Thread.currentThread().toString(),
			        "Node (" + tagName + ") not found");
			return EMPTY;
		}
		NamedNodeMap attrs = nodes.item(0).getAttributes();
		// No attributes at all is logged as an error, while a missing "value" attribute below
		// returns empty silently.
		if (attrs.getLength() == 0)
		{
			MCServer.getLogger().error(
			        "MCSMessageHandler.getNodeValue " +
			        Thread.currentThread().toString(),
			        "Node (" + tagName + ") missing attributes");
			return EMPTY;
		}
		Node valueAttr = attrs.getNamedItem(VALUE);
		if (null == valueAttr)
		{
			return EMPTY;
		}
		return valueAttr.getNodeValue();
	}

	/**
	 * handleMessage
	 *
	 * @param requestDOM request DOM - not used
	 *
	 * Subclasses override this method. The default behaviour is to send an
	 * OK response.
	 */
	public void handleMessage(Document requestDOM)
	{
		sendOKResponse();
	}

	/**
	 * sendOKResponse
	 *
	 * This method returns an OK response to the calling application. This
	 * writes an OK message to the socket output stream.
	 */
	public void sendOKResponse()
	{
		String response = RESPONSEHEADER +
		                  OKRESPONSE +
		                  RESPONSEFOOTER;
		BufferedOutputStream out = null;
		try
		{
			MCServer.getLogger().debug(
			        "MCSMessageHandler.sendOKResponse " + Thread.currentThread().
			        toString(), "Writing OK Response");
			// Closing this wrapper in finally closes the socket's output stream, which closes the
			// socket. Only one response can be written per handler.
			out = new BufferedOutputStream(socket.getOutputStream());
			out.write(response.getBytes());
			out.flush();
			MCServer.getLogger().debug(
			        "MCSMessageHandler.sendOKResponse " + Thread.currentThread().
			        toString(), "Wrote OK Response");
		}
		catch (IOException ioe)
		{
			MCServer.getLogger().error(
			        "MCSMessageHandler.sendOKResponse " + Thread.currentThread().
			        toString(), "I/O Error writing OK Response");
		}
		finally
		{
			if (null != out)
			{
				try
				{
					out.close();
				}
				catch (IOException ioe)
				{
					MCServer.getLogger().error(
					        "MCSMessageHandler.sendOKResponse " +
					        Thread.currentThread().toString(),
					        "I/O Error closing output stream");
				}
			}
		}
	}

	/**
	 * sendErrorResponse
	 *
	 * This method returns an error response to the calling application. This
	 * writes an error message to the socket output stream.
	 *
	 */
	public void sendErrorResponse(String msg)
	{
		// The message is escaped so quotes or angle brackets cannot end the attribute early. A
		// null message becomes the text "null" through concatenation.
		String response = ERRORHEADER +
		                  "<Error msg=\"" + escapeAttribute(msg) + "\"/>" +
		                  ERRORFOOTER;
		BufferedOutputStream out = null;
		try
		{
			out = new BufferedOutputStream(socket.getOutputStream());
			out.write(response.getBytes());
			out.flush();
			out.close();
		}
		catch (IOException ioe)
		{
			MCServer.getLogger().error(
			        "MCSMessageHandler.sendErrorResponse " +
			        Thread.currentThread().toString(),
			        "I/O Error writing Error Response");
		}
		finally
		{
			if (null != out)
			{
				try
				{
					out.close();
				}
				catch (IOException ioe)
				{
					MCServer.getLogger().error(
					        "MCSMessageHandler.sendErrorResponse " +
					        Thread.currentThread().toString(),
					        "I/O Error closing output stream");
				}
			}
		}
	}

	/**
	 * escapeAttribute
	 *
	 * Escapes the XML special characters so the text can be placed inside
	 * a double-quoted attribute value.
	 */
	public static String escapeAttribute(String value)
	{
		// A null value is returned as null.
		if (null == value)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			// The apostrophe is left as is because the value always goes in a double-quoted
			// attribute, e.g. a<"b" becomes a&lt;&quot;b&quot;.
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}

}
