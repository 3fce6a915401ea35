/*
 * Checks how Config messages are kept in the query cache file. Plain files grow by appending each
 * query within the timeout, and an encrypted file hides the message text yet is read back when the
 * server starts again.
 */
package com.norbevia.sapbw.mcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigTest
{
	private static final String OK = "<MCSResponse version=\"1.0\">\n<OK/>\n</MCSResponse>\n";

	@Test
	public void queriesAreStoredAndAppendedWithinTheTimeout() throws Exception
	{
		TestServer server = new TestServer().start();
		try
		{
			// A name beyond ASCII keeps its bytes when the next query is appended
			assertEquals(OK, server.config("UMS\u00c4TZE", "[0CUSTOMER]"));
			// The file is read as UTF-8 so the non-ASCII cube name can be matched in the stored
			// text.
			String first = new String(Files.readAllBytes(server.queryCache.toPath()), StandardCharsets.UTF_8);
			assertTrue(first.contains("<Cube value=\"UMS\u00c4TZE\"/><Dimension value=\"[0CUSTOMER]\"/>"));

			assertEquals(OK, server.config("X/Q", "[0MATERIAL]"));
			String both = new String(Files.readAllBytes(server.queryCache.toPath()), StandardCharsets.UTF_8);
			// The first query's text stays as the prefix, so the second query was appended without
			// re-encoding the first.
			assertTrue(both.startsWith(first));
			assertTrue(both.contains("<Cube value=\"X/Q\"/><Dimension value=\"[0MATERIAL]\"/>"));
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void encryptedQueryCacheIsReadBackAfterARestart() throws Exception
	{
		TestServer server = new TestServer();
		server.settings.put("MCSEncryptQueryCache", "true");
		server.start();
		String loaded = "EN_bwhost_00_$X_[0MATERIAL]_[0MATERIAL]\nEN_bwhost_00_X/Q_[0MATERIAL]_[0MATERIAL]\n"
				+ "EN_bwhost_00_SALES_[0CUSTOMER]_[0CUSTOMER]\n";
		try
		{
			server.loadSample();
			// ISO-8859-1 maps every byte to a character, so the encrypted bytes read without a
			// decoding error.
			String stored = new String(Files.readAllBytes(server.queryCache.toPath()), StandardCharsets.ISO_8859_1);
			assertFalse(stored.contains("MCSMessage"));
			assertFalse(stored.contains("SALES"));
			assertTrue(server.status().contains(loaded));
		}
		finally
		{
			server.stop();
		}
		// The start loads the cache from the file
		server.start();
		try
		{
			assertTrue(server.status().contains(loaded));
		}
		finally
		{
			server.stop();
		}
	}
}
