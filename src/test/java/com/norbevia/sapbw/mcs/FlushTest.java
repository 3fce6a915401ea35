package com.norbevia.sapbw.mcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlushTest
{
	private static final String OK = "<MCSResponse version=\"1.0\">\n<OK/>\n</MCSResponse>\n";

	@Test
	public void flushReloadsTheStoredQueries() throws Exception
	{
		TestServer server = new TestServer();
		// Every Config replaces the stored queries
		server.settings.put("MCSQueryCacheTimeout", "0");
		// A client pool of six
		server.settings.put("MCSMaxParallelGetMember", "3");
		// Replies in UTF-8, to show a name beyond ASCII
		server.start("-Dfile.encoding=UTF-8");
		try
		{
			assertEquals("<MCSError version=\"1.0\">\n<Error msg=\"Error Flushing Cache: Missing or empty Query Cache file\"/>\n</MCSError>\n",
					server.flush());

			server.config("NOCUBE", "[0KUND\u00c4]");
			// Each failed call gives its client back, so the pool still serves the next flush
			for (int i = 0; i < 6; i++)
			{
				assertTrue(server.flush().contains("<Error msg=\"Error Flushing Cache: Error Loading Cache: Error retrieving Levels for Dimension ([0KUND\u00c4])\"/>"));
			}

			server.config("SALES", "[0CUSTOMER]");
			assertEquals(OK, server.flush());
			assertEquals("<MCSResponse version=\"1.0\">\nEN_bwhost_00_SALES_[0CUSTOMER]_[0CUSTOMER]\n</MCSResponse>\n",
					server.status());

			server.config("X/Q", "[0MATERIAL]");
			assertEquals(OK, server.flush());
			assertEquals("<MCSResponse version=\"1.0\">\nEN_bwhost_00_$X_[0MATERIAL]_[0MATERIAL]\n"
					+ "EN_bwhost_00_X/Q_[0MATERIAL]_[0MATERIAL]\n</MCSResponse>\n", server.status());
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void aLoadPastMaxCacheSizeFails() throws Exception
	{
		TestServer server = new TestServer();
		// SALES has nine members
		server.settings.put("MCSMaxCacheSize", "8");
		server.start();
		try
		{
			server.config("SALES", "[0CUSTOMER]");
			assertTrue(server.flush().contains("exceeds the maximum cache size of 8 members"));
			assertEquals("<MCSResponse version=\"1.0\">\n</MCSResponse>\n", server.status());
		}
		finally
		{
			server.stop();
		}
	}
}
