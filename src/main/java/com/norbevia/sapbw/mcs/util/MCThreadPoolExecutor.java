package com.norbevia.sapbw.mcs.util;

import com.norbevia.sapbw.mcs.MCServer;
import com.norbevia.sapbw.mcs.ServiceHandler;

import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Also the dispatch loop. run() takes handlers from the server and holds each back while a cache
 * flush is pending.
 */
public class MCThreadPoolExecutor extends ThreadPoolExecutor implements Runnable
{
	/**
	 * Maps each running task to its thread from beforeExecute until afterExecute. Worker threads
	 * change it at the same time, so it is synchronized.
	 */
	private Map watchList = Collections.synchronizedMap(new HashMap());
	private MCServer server;
	
	public MCThreadPoolExecutor(int corePoolSize, int maxPoolSize, long maxKeepAlive,
			TimeUnit unit, BlockingQueue workQueue, MCServer server)
	{
		super(corePoolSize, maxPoolSize, maxKeepAlive, unit, workQueue);
		
		this.server = server;
	}

	protected void afterExecute(Runnable task, Throwable t)
	{
		super.afterExecute(task, t);
		watchList.remove(task);
	}

	protected void beforeExecute(Thread thread, Runnable task)
	{
		super.beforeExecute(thread, task);
		watchList.put(task, thread);
	}
	
	public void run()
	{
		while (true)
		{
			ServiceHandler handler = server.getTask();
			if (handler == null)
			{
				try
				{Thread.sleep(300);}
				catch(InterruptedException ie){}							
			}
			else
			{
				// if the cache is doing a flush, we need to wait here
				while(MCServer.getCache().isFlushPending())
				{
					try
					{Thread.sleep(300);}
					catch(InterruptedException ie){}
				}
				
				this.execute(handler);
			}
		}
	}
}
