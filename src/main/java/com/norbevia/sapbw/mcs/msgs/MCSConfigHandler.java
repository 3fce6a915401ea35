package com.norbevia.sapbw.mcs.msgs;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.sapbw.mcs.MCServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.dom4j.io.DOMReader;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.Document;

/**
 * Stores each received query in the query cache file. Queries are appended while the last save is
 * within the configured timeout. Otherwise the file is replaced with this query alone.
 */
public class MCSConfigHandler extends MCSRequestHandler
{

	/**
	 * MCSConfigHandler
	 *
	 * @param server the MCServer instance
	 * @param socket the connection from the listener socket
	 *
	 * This constructor takes in the MCServer instance, and the connection from the listener socket.
	 */
	public MCSConfigHandler(MCServer server, Socket socket)
	{
		super(server, socket);
	}

	/**
	 * handleMessage
	 *
	 * @param queryDOM
	 *
	 * This method handles the message by checking the last configuration file
	 * reading timestamp. If this is recent enough, it copies the query cache
	 * file to a byte array, appends the current query to the byte array, then
	 * rewrites the file with the byte array. Otherwise, the query cache file
	 * is overwritten with the current query. Once complete, an OK response is
	 * sent back.
	 */
	@Override
	public void handleMessage(Document queryDOM)
	{
		//compare configuration timestamp (timeout is configured in hours)
		long now = System.currentTimeMillis();
		// Converts the timeout from hours to milliseconds, e.g. 2 hours gives 2 * 3600000 =
		// 7200000.
		int timeout = MCServer.getConfigurations().getQueryCacheTimeout() *
		        3600000;
		// Appends only if the last successful save was less than the timeout ago; on the first
		// save after the timeout the old entries are dropped.
		boolean append = ((MCServer.getCache().getLastConfigTime() + timeout) >
		        now);

		boolean encrypt = MCServer.getConfigurations().getEncryptQueryCache();

		FileOutputStream fos = null;
		try
		{
			File cacheFile = new File(MCServer.getConfigurations().
			        getQueryCacheFile());
			StringBuffer prevContents = null;

			if (append)
			{
				MCServer.getLogger().debug(
						"MCSConfigHandler.handleMessage " +
						Thread.currentThread().toString(),
						"Reading existing Query Cache File");
				// A missing or zero-length file is not read, so this query starts a new file.
				if (cacheFile.exists() && (0 != cacheFile.length()))
				{
					prevContents = readPreviousQueryCache(cacheFile, encrypt);
					if (null == prevContents)
					{
						// readPreviousQueryCache has already sent the error response, so return
						// without sending OK and leave the file as it was.
						return;
					}
				}
				else
				{
					MCServer.getLogger().info(
							"MCSConfigHandler.handleMessage" +
							Thread.currentThread().toString(),
							"Starting new Query Cache file");

				}
			}

			// The whole new content is built in memory first. The file is only opened, and so
			// truncated, once everything is ready, so a failure before then leaves the old file
			// intact.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			CipherOutputStream cos = null;
			if (encrypt)
			{
				cos = server.getCamFactory().createEncryptingOutputStream(baos);
			}

			if (null != prevContents)
			{
				MCServer.getLogger().debug(
						"MCSConfigHandler.handleMessage " +
						Thread.currentThread().toString(),
						"Rewriting existing Query Cache Entries");

				// ISO-8859-1 turns each char back into the byte it was read from.
				if (encrypt)
				{
					// Old entries go back through the same cipher stream as the new one, so the
					// file stays one encrypted stream that can be decrypted as a whole.
					cos.write(prevContents.toString().getBytes("ISO-8859-1"));
				}
				else
				{
					baos.write(prevContents.toString().getBytes("ISO-8859-1"));
				}
			}

			DOMReader reader = new DOMReader();
			XMLWriter xWriter = null;
			if (encrypt)
			{
				xWriter = new XMLWriter(cos);
			}
			else
			{
				xWriter = new XMLWriter(baos);
			}
			MCServer.getLogger().debug(
					"MCSConfigHandler.handleMessage " +
					Thread.currentThread().toString(),
					"Appending new Query Cache Entry");

			// Converts the W3C DOM to dom4j only to serialize its root element. It is written
			// straight after the previous entries with no separator.
			xWriter.write(reader.read(queryDOM).getRootElement());

			if (encrypt)
			{
				// Closing writes the cipher's final block; closing baos does nothing.
				cos.close();
			}
			else
			{
				baos.flush();
			}
			fos = new FileOutputStream(cacheFile);

			fos.write(baos.toByteArray());
			fos.flush();
			fos.close();
			// Updated only after a successful write, so a failed save does not extend the append
			// window.
			MCServer.getCache().setLastConfigTime(now);
		}
		catch (IOException ioe)
		{
			MCServer.getLogger().error(
					"MCSConfigHandler.handleMessage" +
					Thread.currentThread().toString(),
					"I/O Error saving query to Query Cache File: " +
					ioe.getMessage());
			sendErrorResponse("I/O Error saving query to Query Cache File");
			return;
		}
		catch (CAMCryptoException cce)
		{
			MCServer.getLogger().error(
					"MCSConfigHandler.handleMessage" +
					Thread.currentThread().toString(),
					"Encryption Error saving query to Query Cache File: " +
					cce.getMessage());
			sendErrorResponse("Encryption Error saving query to Query Cache File");
			return;
		}
		finally
		{
			if (null != fos)
			{
				try
				{
					fos.close();
				}
				catch (IOException ioe)
				{
					MCServer.getLogger().error(
							"MCSConfigHandler.handleMessage" +
							Thread.currentThread().toString(),
							"I/O Error closing Query Cache File OutputStream: " +
							ioe.getMessage());
				}
			}
		}
		sendOKResponse();
	}
	
	/**
	 * Returns the file content with each byte read as one char from 0 to 255. Returns null after
	 * an error response has been sent, and the caller must then not respond again.
	 */
	private StringBuffer readPreviousQueryCache(File cacheFile, boolean encrypt)
	{
		StringBuffer result = new StringBuffer();
		FileInputStream fis = null;

		try {
			fis = new FileInputStream(cacheFile);
			CipherInputStream cis = null;
			if (encrypt)
			{
				cis = server.getCamFactory().createDecryptingInputStream(fis);
			}
		
			int ch = 0;
			if (encrypt)
			{				
				ch = cis.read();
			}
			else
			{
				ch = fis.read();
			}

			while (ch != -1)
			{
				result.append((char)ch);
				if (encrypt)
				{				
					ch = cis.read();
				}
				else
				{
					ch = fis.read();
				}
			}

			if (encrypt) {cis.close();} else {fis.close();}
			return result;
		}
		catch (IOException ioe)
		{
			MCServer.getLogger().error(
					"MCSConfigHandler.handleMessage" +
					Thread.currentThread().toString(),
					"I/O Error reading Query Cache File: " +
					ioe.getMessage());
			sendErrorResponse("I/O Error reading Query Cache File");
			return null;
		}
		 catch (CAMCryptoException cce)
		{
			MCServer.getLogger().error(
					"MCSConfigHandler.handleMessage" +
					Thread.currentThread().toString(),
					"Decryption Error reading Query Cache File: " +
					cce.getMessage());
			sendErrorResponse("Decryption Error reading Query Cache File");
			return null;
		}
		finally
		{
			if (null != fis)
			{
				try
				{
					fis.close();
				}
				catch (IOException ioe)
				{
					MCServer.getLogger().error(
							"MCSConfigHandler.handleMessage" +
							Thread.currentThread().toString(),
							"I/O Error closing Query Cache File InputStream: " +
							ioe.getMessage());
				}
			}
		}
	}

}
