/*
 * Drives one server, started once for the class with a Config message and the sample loaded,
 * through Status and Request messages. Each test checks a reply's exact text or the member names
 * it lists. SALES names a cube that is loaded directly, and QUERY names one reached through a cube
 * mapping.
 */
package com.norbevia.sapbw.mcs;

import static org.junit.Assert.assertEquals;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Status and the member requests, on one server that has loaded the sample.
 */
public class BrowseTest
{
	private static final String SALES = "<Cube value=\"SALES\"/><Dimension value=\"[0CUSTOMER]\"/><Hierarchy value=\"[0CUSTOMER]\"/>";
	private static final String QUERY = "<Cube value=\"X/Q\"/><Dimension value=\"[0MATERIAL]\"/><Hierarchy value=\"[0MATERIAL]\"/>";
	/**
	 * Every test shares this server, so no test may change what is loaded.
	 */
	private static TestServer server;

	@BeforeClass
	public static void loadSample() throws Exception
	{
		server = new TestServer().start();
		// This Config names a second logon target, a message server, for the same SALES dimension,
		// and its entry shows as the mshost line of the status.
		server.send(TestServer.message("Config", "<MsgServer value=\"mshost\"><Group value=\"PUBLIC\"/><SystemID value=\"BW1\"/>"
				+ "<ClientNr value=\"100\"/><CodePage value=\"1100\"/></MsgServer><Language value=\"EN\"/>"
				+ "<Username value=\"u\"/><Password value=\"p\"/>" + SALES));
		server.loadSample();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		server.stop();
	}

	/** The unique names of the members in a reply, in order, without the dimension. */
	private static String members(String reply)
	{
		StringBuilder names = new StringBuilder();
		// Only unique names of the form [0LETTERS].[word] match, and the capture drops the
		// dimension, so [0CUSTOMER].[C102] gives C102.
		Matcher m = Pattern.compile("<Member value=\"\\[0[A-Z]+\\]\\.\\[(\\w+)\\]\"").matcher(reply);
		while (m.find())
		{
			names.append(names.length() == 0 ? "" : ",").append(m.group(1));
		}
		return names.toString();
	}

	private static String error(String msg)
	{
		return "<MCSError version=\"1.0\">\n<Error msg=\"" + msg + "\"/>\n</MCSError>\n";
	}

	@Test
	public void statusListsEachDimensionAndCubeMapping() throws Exception
	{
		assertEquals("<MCSResponse version=\"1.0\">\n"
				+ "EN_bwhost_00_$X_[0MATERIAL]_[0MATERIAL]\n"
				+ "EN_bwhost_00_X/Q_[0MATERIAL]_[0MATERIAL]\n"
				+ "EN_bwhost_00_SALES_[0CUSTOMER]_[0CUSTOMER]\n"
				+ "EN_mshost_PUBLIC_BW1_SALES_[0CUSTOMER]_[0CUSTOMER]\n"
				+ "</MCSResponse>\n", server.status());
	}

	@Test
	public void levelMembersFromStartToEnd() throws Exception
	{
		String level = "<Cube value=\"SALES\"/><Hierarchy value=\"[0CUSTOMER]\"/><Level value=\"[0CUSTOMER].[LEVEL02]\"/>";
		// Positions count from 1, and those up to Start are skipped. Start 2 with End 5 gives
		// positions 3 to 5, and End 0 runs to the level's last member, here positions 5 and 6.
		assertEquals("C102,C200,C201", members(server.request(level + "<Start value=\"2\"/><End value=\"5\"/>")));
		assertEquals("C201,C202", members(server.request(level + "<Start value=\"4\"/><End value=\"0\"/>")));
		// A level that is not loaded gives an error reply, not an empty list.
		assertEquals(error("Error retrieving Members"), server.request(
				"<Cube value=\"SALES\"/><Hierarchy value=\"[0CUSTOMER]\"/><Level value=\"[0CUSTOMER].[LEVEL09]\"/>"));
	}

	@Test
	public void rootMembers() throws Exception
	{
		assertEquals("All", members(server.request(SALES)));
	}

	@Test
	public void childrenFromStartToEnd() throws Exception
	{
		String children = "<Level value=\"[0CUSTOMER].[LEVEL01]\"/><TreeOp value=\"1\"/>";
		assertEquals("C100,C101,C102", members(server.request(SALES + children + "<Member value=\"[0CUSTOMER].[EU]\"/>")));
		// Children are paged the same way: Start 1 with End 2 keeps only the second child of US.
		assertEquals("C201", members(server.request(SALES + children
				+ "<Member value=\"[0CUSTOMER].[US]\"/><Start value=\"1\"/><End value=\"2\"/>")));
		assertEquals(error("Parent Member Not Found"), server.request(SALES + children + "<Member value=\"[0CUSTOMER].[C100]\"/>"));
	}

	@Test
	public void checkFindsTheMemberOnItsLevel() throws Exception
	{
		String check = "<TreeOp value=\"8\"/><Member value=\"[0CUSTOMER].[C102]\"/>";
		assertEquals("<MCSResponse version=\"1.0\">\n<Member value=\"[0CUSTOMER].[C102]\" name=\"C102\" caption=\"Gamma &amp; Sons\" "
				+ "description=\"Gamma &amp; Sons, Dublin\" level=\"2\" parent=\"[0CUSTOMER].[EU]\" children=\"0\" properties=\"\"/>\n</MCSResponse>\n",
				server.request(SALES + check + "<Level value=\"[0CUSTOMER].[LEVEL02]\"/>"));
		// The same member named with a level it does not lie on is not found.
		assertEquals(error("Member not found"), server.request(SALES + check + "<Level value=\"[0CUSTOMER].[LEVEL01]\"/>"));
	}

	@Test
	public void ancestorsThroughTheCubeMapping() throws Exception
	{
		String member = "<Member value=\"[0MATERIAL].[M21]\"/>";
		// TreeOp 32 lists the ancestors nearest first, and 40, which adds the 8 of a check, also
		// lists the member itself.
		assertEquals("PARTS,All", members(server.request(QUERY + member + "<TreeOp value=\"32\"/>")));
		assertEquals("M21,PARTS,All", members(server.request(QUERY + member + "<TreeOp value=\"40\"/>")));
	}

	@Test
	public void memberReplyProperties() throws Exception
	{
		String c102 = "<Cube value=\"SALES\"/><Hierarchy value=\"[0CUSTOMER]\"/><Level value=\"[0CUSTOMER].[LEVEL02]\"/>"
				+ "<Start value=\"2\"/><End value=\"3\"/>";
		// Each requested property gives its stored length-prefixed value in request order, or 0000
		// when none is stored. Here SEGMENT and NOPE give 0000 each, and CITY gives 0006Dublin.
		assertEquals("<MCSResponse version=\"1.0\">\n<Member value=\"[0CUSTOMER].[C102]\" name=\"C102\" caption=\"Gamma &amp; Sons\" "
				+ "description=\"Gamma &amp; Sons, Dublin\" level=\"2\" parent=\"[0CUSTOMER].[EU]\" children=\"0\" "
				+ "properties=\"000000000006Dublin\"/>\n</MCSResponse>\n",
				server.request(c102 + "<Properties value=\"SEGMENT,NOPE,CITY\"/>"));
		// Through MDX the properties come from the axis data
		String m20 = server.request(QUERY + "<TreeOp value=\"40\"/><Member value=\"[0MATERIAL].[M20]\"/><Properties value=\"WEIGHT,COLOR\"/>");
		// The regex keeps only the properties attribute of the first member line: WEIGHT gives
		// 0004 then 0.25, and COLOR gives 0006 then Silver.
		assertEquals("properties=\"00040.250006Silver\"", m20.split("\n")[1].replaceAll(".* (properties=.*)/>", "$1"));
	}

	@Test
	public void startEndParsingAndUnknownTreeOp() throws Exception
	{
		assertEquals(error("Start Index (x) is not an integer"), server.request(SALES + "<Start value=\"x\"/>"));
		assertEquals(error("End Index (1.5) is not an integer"), server.request(SALES + "<End value=\"1.5\"/>"));
		assertEquals(error("Unknown Tree Operation: 2"), server.request(SALES + "<TreeOp value=\"2\"/>"));
	}

	@Test
	public void otherMessagesGetAnError() throws Exception
	{
		assertEquals(error("Unknown Message Type (Ping)"), server.send(TestServer.message("Ping", "")));
		// The unclosed Status element fails to parse, so no kind is found and the parse error is
		// reported instead of an unknown type.
		assertEquals(error("Message could not be parsed"), server.send("<MCSMessage><Status></MCSMessage>"));
	}
}
