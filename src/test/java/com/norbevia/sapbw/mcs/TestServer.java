/*
 * Each instance owns a temporary folder with configuration and work subfolders, a free port, and a
 * settings map that the constructor fills with test values. Callers change settings and logLevel
 * before calling start, because start writes both files and then launches MCServer in a child JVM.
 * start returns once the port accepts a connection. The message helpers wrap a body in MCSMessage
 * XML. Each call sends one message over a new socket and reads until the server closes it. stop
 * ends the process and waits for it to exit.
 */
package com.norbevia.sapbw.mcs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs MCServer as its users start it: in a JVM of its own, from a working folder whose
 * ../configuration holds the settings, with the SAP BW stand-in's sample data. Messages go over
 * a socket.
 */
public class TestServer
{
	/**
	 * The connection part that both Config and Request messages start with.
	 */
	public static final String LOGON = "<AppServer value=\"bwhost\"><SystemNr value=\"00\"/>"
			+ "<ClientNr value=\"100\"/><CodePage value=\"1100\"/></AppServer><Language value=\"EN\"/>";

	public final File root;
	public final File queryCache;
	public final int port;
	/**
	 * Insertion order is kept, so parameters are written in the order they were put; a later put
	 * for the same key replaces the value in place.
	 */
	public final Map<String, String> settings = new LinkedHashMap<String, String>();
	/**
	 * Written as the Level value of ipfMCSclientconfig.xml.
	 */
	public String logLevel = "20000";
	private Process process;

	public TestServer() throws Exception
	{
		root = Files.createTempDirectory("mcs").toFile();
		new File(root, "configuration").mkdir();
		new File(root, "work").mkdir();
		queryCache = new File(root, "queries.qrs");
		// Binding port 0 makes the OS pick a free port; it is closed so the server can bind it.
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		settings.put("MCSServerPort", String.valueOf(port));
		settings.put("MCSEncryptTraffic", "false");
		settings.put("MCSQueryCacheFile", queryCache.getPath());
		settings.put("MCSEncryptQueryCache", "false");
		// Small values, so the sample's levels exceed the threshold and are read in batches of
		// two.
		settings.put("MCSParallelGetMemberThreshold", "3");
		settings.put("MCSParallelGetMemberBatchSize", "2");
		settings.put("UseMDXToRetrieveMembersFor", "[0MATERIAL]");
	}

	public File writeSettings() throws Exception
	{
		StringBuilder xml = new StringBuilder("<MCServer><provider name=\"SAPBWODP2\">");
		for (Map.Entry<String, String> e : settings.entrySet())
		{
			xml.append("<parameter name=\"" + e.getKey() + "\" value=\"" + e.getValue() + "\"/>");
		}
		// Seen from the work folder, which is the server's working directory, this is
		// ../configuration/MCServer.xml.
		File file = new File(root, "configuration/MCServer.xml");
		write(file, xml + "</provider></MCServer>");
		write(new File(root, "configuration/ipfMCSclientconfig.xml"),
				"<IPFConfig><Level value=\"" + logLevel + "\"/></IPFConfig>");
		return file;
	}

	/** Starts the server and waits until it accepts connections. */
	public TestServer start(String... jvmOptions) throws Exception
	{
		writeSettings();
		java.util.List<String> command = new java.util.ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		// An absolute path, because the child runs in the work folder rather than in this
		// process's folder.
		command.add("-Dbwstub.datafile=" + new File("stubs/bw-sample.txt").getAbsolutePath());
		// Options go before the class name so that the JVM reads them, not main.
		command.addAll(java.util.Arrays.asList(jvmOptions));
		command.add("com.norbevia.sapbw.mcs.MCServer");
		// Standard output and error both go to server.log, which log() reads.
		process = new ProcessBuilder(command).directory(new File(root, "work"))
				.redirectErrorStream(true).redirectOutput(new File(root, "server.log")).start();
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;)
		{
			// A process that has already exited returns at once, so the caller's assertions see
			// its log instead of waiting 30 seconds.
			if (!process.isAlive())
			{
				return this;
			}
			try
			{
				// A connection that succeeds means the server is listening.
				new Socket("localhost", port).close();
				return this;
			}
			catch (java.io.IOException notYet)
			{
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("server did not start: " + log());
	}

	public void stop() throws Exception
	{
		if (null != process)
		{
			process.destroy();
			// Waiting for the exit makes the log complete and frees the port.
			process.waitFor();
		}
	}

	public Process process()
	{
		return process;
	}

	public String log() throws Exception
	{
		File log = new File(root, "server.log");
		// Empty when the server has not written a log yet.
		return log.exists() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
	}

	public String send(String message) throws Exception
	{
		return exchange(new Socket("localhost", port), message);
	}

	public static String exchange(Socket socket, String message) throws Exception
	{
		try
		{
			// A read that waits longer than 60 seconds throws instead of hanging the test.
			socket.setSoTimeout(60000);
			OutputStream out = socket.getOutputStream();
			out.write(message.getBytes(StandardCharsets.UTF_8));
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until end of stream, so a reply is complete only once the server closes the
			// connection; the socket is closed here in every case.
			for (int n; (n = in.read(buffer)) != -1;)
			{
				reply.write(buffer, 0, n);
			}
			return reply.toString("UTF-8");
		}
		finally
		{
			socket.close();
		}
	}

	public static String message(String kind, String body)
	{
		// For example, message("Flush", "") gives <MCSMessage
		// version="1.0"><Flush></Flush></MCSMessage>.
		return "<MCSMessage version=\"1.0\"><" + kind + ">" + body + "</" + kind + "></MCSMessage>";
	}

	public String config(String cube, String dimension) throws Exception
	{
		// The hierarchy is given the same name as the dimension.
		return send(message("Config", LOGON + "<Username value=\"u\"/><Password value=\"p\"/>"
				+ "<Cube value=\"" + cube + "\"/><Dimension value=\"" + dimension + "\"/>"
				+ "<Hierarchy value=\"" + dimension + "\"/>"));
	}

	public String flush() throws Exception
	{
		return send(message("Flush", ""));
	}

	public String status() throws Exception
	{
		return send(message("Status", ""));
	}

	public String request(String body) throws Exception
	{
		return send(message("Request", LOGON + body));
	}

	/** The sample's two dimensions, stored and loaded. */
	public TestServer loadSample() throws Exception
	{
		// Two Config messages store the dimensions, and the Flush then reads their members.
		config("SALES", "[0CUSTOMER]");
		config("X/Q", "[0MATERIAL]");
		flush();
		return this;
	}

	public static void write(File file, String text) throws Exception
	{
		// Replaces any existing content of the file.
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
