package com.norbevia.sapbw.mcs;

import com.norbevia.accman.jcam.crypto.CAMCryptoFactory;
import com.norbevia.sapbw.mcs.cache.CacheStore;
import com.norbevia.sapbw.mcs.util.MCSConfiguration;
import com.norbevia.sapbw.mcs.util.MCSFlushManager;
import com.norbevia.sapbw.mcs.util.MCSLogger;
import com.norbevia.sapbw.mcs.util.MCThreadPoolExecutor;

import edu.emory.mathcs.backport.java.util.concurrent.LinkedBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedList;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * The member cache server's start. It loads the settings and the cache, then accepts connections
 * on MCSServerPort and queues a ServiceHandler for each; the executor's dispatch loop takes them
 * from here.
 */
public class MCServer
{
	/** The settings file when none is named on the command line. */
	public static final String DEFAULT_CONFIG_FILE = "../configuration/MCServer.xml";
	/** Requests handled at the same time. */
	private static final int REQUEST_THREADS = 10;

	private static MCSLogger logger;
	private static MCSConfiguration configurations;
	private static CacheStore cache;

	private CAMCryptoFactory camFactory;
	private MCThreadPoolExecutor executer;
	private MCSFlushManager flushManager;
	/** Accepted connections not yet handed to the executor. */
	private LinkedList tasks = new LinkedList();

	public static void main(String[] args) throws Exception
	{
		logger = new MCSLogger();
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
			public void run()
			{
				logger.shutdown();
			}
		});

		configurations = new MCSConfiguration((args.length > 0) ? args[0] : DEFAULT_CONFIG_FILE);
		configurations.initialize();

		new MCServer().serve();
	}

	private void serve() throws IOException
	{
		cache = new CacheStore(configurations.getMaxCacheSize());
		camFactory = new CAMCryptoFactory();
		executer = new MCThreadPoolExecutor(REQUEST_THREADS, REQUEST_THREADS, 60L, TimeUnit.SECONDS,
				new LinkedBlockingQueue(), this);
		// The constructor loads the cache from the query cache file
		flushManager = new MCSFlushManager(this);
		flushManager.start();
		new Thread(executer, "MCSDispatcher").start();

		int port = configurations.getServicePort();
		ServerSocket listener;
		if (configurations.getEncrypt())
		{
			listener = SSLServerSocketFactory.getDefault().createServerSocket(port);
		}
		else
		{
			listener = new ServerSocket(port);
		}
		logger.info("MCServer.serve " + Thread.currentThread().toString(), "Listening on port " + port +
				(configurations.getEncrypt() ? " (SSL)" : ""));

		while (true)
		{
			try
			{
				Socket socket = listener.accept();
				synchronized (tasks)
				{
					tasks.add(new ServiceHandler(this, socket));
				}
			}
			catch (IOException ioe)
			{
				logger.error("MCServer.serve " + Thread.currentThread().toString(), "Error accepting connection: " + ioe.getMessage());
			}
		}
	}

	/**
	 * The next accepted connection, or null when none waits.
	 */
	public ServiceHandler getTask()
	{
		synchronized (tasks)
		{
			return tasks.isEmpty() ? null : (ServiceHandler) tasks.removeFirst();
		}
	}

	public static MCSLogger getLogger()
	{
		return logger;
	}

	public static MCSConfiguration getConfigurations()
	{
		return configurations;
	}

	public static CacheStore getCache()
	{
		return cache;
	}

	public MCThreadPoolExecutor getExecuter()
	{
		return executer;
	}

	public MCSFlushManager getFlushManager()
	{
		return flushManager;
	}

	public CAMCryptoFactory getCamFactory()
	{
		return camFactory;
	}
}
