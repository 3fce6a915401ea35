/*
 * Starts a server process with both [0MATERIAL] and [0CUSTOMER] read through MDX, loads the
 * sample, and checks three things in order: the MDX in the log names SALES in its FROM clause,
 * Status lists one key per loaded dimension, and a Request for rows 3 to 4 of
 * [0CUSTOMER].[LEVEL02] returns member C200 with its parent, description and CITY property.
 */
package com.norbevia.sapbw.mcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MemberPathsTest
{
	@Test
	public void mdxForACubeWithoutVariablesKeepsTheCube() throws Exception
	{
		TestServer server = new TestServer();
		// A lower level than the default 20000, so the server log holds the MDX text searched
		// below.
		server.logLevel = "10000";
		// Replaces TestServer's default, which lists only [0MATERIAL].
		server.settings.put("UseMDXToRetrieveMembersFor", "[0MATERIAL],[0CUSTOMER]");
		server.start();
		try
		{
			server.loadSample();
			assertTrue(server.log().contains("FROM [SALES]"));
			assertEquals("<MCSResponse version=\"1.0\">\n"
					+ "EN_bwhost_00_$X_[0MATERIAL]_[0MATERIAL]\n"
					+ "EN_bwhost_00_X/Q_[0MATERIAL]_[0MATERIAL]\n"
					+ "EN_bwhost_00_SALES_[0CUSTOMER]_[0CUSTOMER]\n"
					+ "</MCSResponse>\n", server.status());
			String c200 = server.request("<Cube value=\"SALES\"/><Hierarchy value=\"[0CUSTOMER]\"/>"
					+ "<Level value=\"[0CUSTOMER].[LEVEL02]\"/><Start value=\"3\"/><End value=\"4\"/><Properties value=\"CITY\"/>");
			assertTrue(c200, c200.contains("value=\"[0CUSTOMER].[C200]\" name=\"C200\" caption=\"Delta Inc\" "
					+ "description=\"Delta Inc, Boston\" level=\"2\" parent=\"[0CUSTOMER].[US]\" children=\"0\" properties=\"0006Boston\""));
		}
		finally
		{
			server.stop();
		}
	}
}
