/*
 * One server, started once by startServer inside this JVM, serves every test here. startServer
 * finds its MCSFlushManager thread among all live threads and keeps it in a static field. The
 * tests then reach private members of that manager by reflection, run an MCSFlushHandler over a
 * local socket pair, and build MCSConfiguration objects directly to check defaults and parse
 * errors. The tests share the cache's flush-pending flag through MCServer.getCache(), so each test
 * that sets it clears it again. If no flush manager appears within 30 seconds, flushManager stays
 * null and the tests that use it fail.
 */
package com.norbevia.sapbw.mcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norbevia.sapbw.mcs.msgs.MCSFlushHandler;
import com.norbevia.sapbw.mcs.util.MCSConfiguration;
import com.norbevia.sapbw.mcs.util.MCSFlushManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs MCServer.main in this test's own JVM, to reach the flush manager and the settings.
 */
public class SettingsAndScheduleTest
{
	/**
	 * Used only for its folder, settings file and query cache path; its own start is never called.
	 */
	private static TestServer files;
	private static MCSFlushManager flushManager;

	@BeforeClass
	public static void startServer() throws Exception
	{
		files = new TestServer();
		// "930" is too short for HHMM and is ignored, as "2400" is
		files.settings.put("MCSFlushSchedule", "1400,0230,2400,930");
		// The path of the written MCServer.xml, given to main as its only argument.
		final String settings = files.writeSettings().getPath();
		// Set in this JVM because no child process is started; TestServer.start passes the same
		// path with -D.
		System.setProperty("bwstub.datafile", new File("stubs/bw-sample.txt").getAbsolutePath());
		Thread main = new Thread()
		{
			public void run()
			{
				try
				{
					MCServer.main(new String[] {settings});
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		// A daemon, so a main that never returns does not keep the test JVM alive.
		main.setDaemon(true);
		main.start();
		// Polls every 100 ms for up to 30 seconds and stops once a live thread is an
		// MCSFlushManager.
		for (long end = System.currentTimeMillis() + 30000; null == flushManager && System.currentTimeMillis() < end;)
		{
			Thread.sleep(100);
			for (Thread t : Thread.getAllStackTraces().keySet())
			{
				if (t instanceof MCSFlushManager)
				{
					flushManager = (MCSFlushManager) t;
				}
			}
		}
	}

	/**
	 * A fixed day with seconds and milliseconds zeroed, so two calls differ only by the hour and
	 * minute given.
	 */
	private static Date at(int hour, int minute)
	{
		Calendar cal = Calendar.getInstance();
		cal.set(2026, Calendar.MARCH, 2, hour, minute, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	@Test
	public void aScheduledTimeBetweenTheLastFlushAndNowIsDue() throws Exception
	{
		Method due = MCSFlushManager.class.getDeclaredMethod("isAScheduledFlushPending", Date.class, Date.class);
		due.setAccessible(true);
		// 13:58 to 14:03 spans the 1400 entry, and 01:00 to 02:31 spans 0230.
		assertEquals(Boolean.TRUE, due.invoke(flushManager, at(13, 58), at(14, 3)));
		assertEquals(Boolean.TRUE, due.invoke(flushManager, at(1, 0), at(2, 31)));
		// Flushed after the entry already, or the entry not reached yet
		assertEquals(Boolean.FALSE, due.invoke(flushManager, at(14, 1), at(14, 3)));
		assertEquals(Boolean.FALSE, due.invoke(flushManager, at(13, 50), at(13, 59)));
		// 2400 is no time of day and is ignored
		assertEquals(Boolean.FALSE, due.invoke(flushManager, at(14, 1), at(23, 59)));
	}

	@Test
	public void aFlushMessageDuringAnotherFlushLeavesThatFlushPending() throws Exception
	{
		Field server = MCSFlushManager.class.getDeclaredField("server");
		server.setAccessible(true);
		// A loopback connection gives the handler a real socket to answer on; the client end is
		// only closed afterwards.
		ServerSocket listener = new ServerSocket(0);
		Socket client = new Socket("localhost", listener.getLocalPort());
		Socket socket = listener.accept();
		// The scheduled flush is running
		MCServer.getCache().setFlushPending(true);
		try
		{
			// The handler is given the MCServer object that the flush manager holds in its private
			// field.
			new MCSFlushHandler((MCServer) server.get(flushManager), socket).handleMessage(null);
			assertTrue(MCServer.getCache().isFlushPending());
		}
		finally
		{
			// Cleared so that later tests see no flush pending.
			MCServer.getCache().setFlushPending(false);
			client.close();
			listener.close();
		}
	}

	@Test
	public void aFlushLeavesNoBatchThreadsBehind() throws Exception
	{
		// Writes one Config message into the query cache file, so doFlush has the [0CUSTOMER]
		// dimension to load.
		TestServer.write(files.queryCache, TestServer.message("Config", TestServer.LOGON + "<Username value=\"u\"/>"
				+ "<Password value=\"p\"/><Cube value=\"SALES\"/><Dimension value=\"[0CUSTOMER]\"/><Hierarchy value=\"[0CUSTOMER]\"/>"));
		// The thread count before the flush is the baseline that the count must return to.
		int before = Thread.activeCount();
		// [0CUSTOMER].[LEVEL02] is read in parallel batches
		assertTrue(flushManager.doFlush(false));
		// Cleared here so that later tests start with no flush pending.
		MCServer.getCache().setFlushPending(false);
		// Batch threads may take a moment to end, so this waits up to 5 seconds for the count to
		// fall back.
		for (long end = System.currentTimeMillis() + 5000; Thread.activeCount() > before && System.currentTimeMillis() < end;)
		{
			Thread.sleep(100);
		}
		assertEquals(before, Thread.activeCount());
	}

	@Test
	public void aMissingSettingsFileKeepsTheDefaults() throws Exception
	{
		// none.xml is never written, so initialize reads no file and every getter returns its
		// default.
		MCSConfiguration defaults = new MCSConfiguration(new File(files.root, "none.xml").getPath());
		defaults.initialize();
		assertEquals(1088, defaults.getServicePort());
		assertTrue(defaults.getEncrypt());
		assertEquals("../temp/MCServer.qrs", defaults.getQueryCacheFile());
		assertTrue(defaults.getEncryptQueryCache());
		assertEquals(20, defaults.getQueryCacheTimeout());
		assertEquals("0000", defaults.getFlushSchedule());
		assertEquals(100000, defaults.getMaxCacheSize());
		assertEquals(10000, defaults.getSAPParallelGetMemberThreshhold());
		assertEquals(5000, defaults.getSAPParallelGetMemberBatchSize());
		assertEquals(5, defaults.getSAPMaxParallelGetMember());
		assertEquals("", defaults.getUseMDXFor());
		assertFalse(defaults.getFlattenAllCubes());
	}

	@Test
	public void aNonIntegerValueIsRefused() throws Exception
	{
		File settings = new File(files.root, "bad.xml");
		// An integer parameter given the value 5k.
		TestServer.write(settings, "<MCServer><provider name=\"SAPBWODP2\">"
				+ "<parameter name=\"MCSParallelGetMemberBatchSize\" value=\"5k\"/></provider></MCServer>");
		try
		{
			new MCSConfiguration(settings.getPath()).initialize();
			fail("accepted 5k");
		}
		catch (Exception e)
		{
			// The message carries the code MCS-CFG-00004 and the parameter's name.
			assertEquals("MCS-CFG-00004: Error: Non-integer parameter value for MCSParallelGetMemberBatchSize", e.getMessage());
		}
	}
}
