package com.norbevia.sapbw.mcs.msgs;

import com.norbevia.sapbw.mcs.MCServer;

import java.net.Socket;

import org.w3c.dom.Document;

/**
 * Runs a cache flush on request and answers with OK or an error carrying the exception message.
 */
public class MCSFlushHandler extends MCSMessageHandler
{

	/**
	 * MCSFlushHandler
	 *
	 * @param server the MCServer instance
	 * @param socket the connection from the listener socket
	 *
	 * This constructor takes in the MCServer instance, and the connection
	 * from the listener socket.
	 */
	public MCSFlushHandler(MCServer server, Socket socket)
	{
		super(server, socket);
	}

	/**
	 * handleMessage
	 *
	 * @param requestDOM request DOM - not used
	 *
	 * This method handles the message by running the flush command then sending
	 * an OK message.
	 */
	@Override
	public void handleMessage(Document requestDOM)
	{
		try
		{
			// The pending flag is cleared on failure as well, so a failed flush is not left marked
			// as pending. A flush skipped because another is running leaves that flush's flag.
			if (server.getFlushManager().doFlush(true))
			{
				MCServer.getCache().setFlushPending(false);
			}
		}
		catch (Exception e)
		{
			MCServer.getLogger().error(
			        "MCSFlushHandler.handleMessage" +
			        Thread.currentThread().toString(),
			        "Error Flushing Cache: " +
			        e.getMessage());
			MCServer.getCache().setFlushPending(false);
			sendErrorResponse("Error Flushing Cache: " + e.getMessage());
			return;
		}
		sendOKResponse();
	}

}
