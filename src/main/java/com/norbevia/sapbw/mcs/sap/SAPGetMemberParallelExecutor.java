package com.norbevia.sapbw.mcs.sap;

import com.norbevia.sapbw.mcs.MCServer;
import com.norbevia.sapbw.mcs.cache.DimensionInfo;

import edu.emory.mathcs.backport.java.util.concurrent.PriorityBlockingQueue;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.util.LinkedList;

/**
 * An API for the parallel execution of Get Member calls in the 
 * SAP application layer.
 */
public class SAPGetMemberParallelExecutor extends ThreadPoolExecutor {
	private String repositoryName;
	private SAPConnectionPool connection;
	private int batchSize;
	
	private DimensionInfo dimInfo;
	private String levelUniqueName;
	private long cardinality;
	
	// Written by the worker threads in afterExecute and read by the submitting thread.
	private volatile boolean finishedSubmission;
	
	LinkedList values;
	volatile String status;
	
	/**
	 * Constructor
	 * @param SAPConnectionPool object
	 */
	public SAPGetMemberParallelExecutor(String repositoryName, SAPConnectionPool connection) {
		// Core and upper size both come from configuration: with an unbounded queue the pool never
		// grows past its core. 256 is the queue's initial capacity.
		super(MCServer.getConfigurations().getSAPMaxParallelGetMember(),
				MCServer.getConfigurations().getSAPMaxParallelGetMember(), 
				100L, TimeUnit.SECONDS, 
				new PriorityBlockingQueue(256));
		this.repositoryName = repositoryName;
		this.connection = connection;
		batchSize = MCServer.getConfigurations().getSAPParallelGetMemberBatchSize();
		values = new LinkedList();
		status = "NOT_EXECUTED";
	}
	
	@Override
	protected void afterExecute(Runnable runnable, Throwable throwable) {
		super.afterExecute(runnable, throwable);
		// Only SAPGetMemberHandler tasks are submitted, so this cast holds.
		SAPGetMemberHandler handler = (SAPGetMemberHandler) runnable;
		if(handler.getStatus() == "SUCCESSFULLY_EXECUTED") {
			// Called from several worker threads at once
			synchronized(values) {
				// Batches finish in any order, so values is not in row order.
				values.addAll(handler.getResults());
			}
		} else {
			// One failed batch fails the whole run, because executeFunction promotes only
			// EXECUTING to success.
			status = "FAILED_EXECUTION";
		}
		// A short batch means the last rows were reached, so submission stops at the next loop
		// check. Batches already queued still run.
		if(handler.getMemberCount() < batchSize) {
			finishedSubmission = true;
		}
	}
	
	/**
	 * This method sets all required parameters for the inner 
	 * threads (Get Member API) 
	 * @param dInfo
	 * @param level
	 * @param numMembers
	 */
	public void setRequest(DimensionInfo dInfo, String level, long numMembers) {
		dimInfo = dInfo;
		levelUniqueName = level;
		cardinality = numMembers;
	}
	
	/**
	 * This method spawns threads for get_member call until 
	 * all get_member calls return less than the batch size.
	 */
	public void executeFunction() throws Exception {
		try {
			long startTime = System.currentTimeMillis();
			
			SAPGetMemberHandler getMemberHandler;
			int trips;
			status = "EXECUTING";
			
			finishedSubmission = false;
			// At most cardinality/batchSize + 1 batches are sent, so cardinality 2500 with batch
			// size 1000 gives 3 trips.
			for(trips=0;(trips<((cardinality/batchSize)+1) && !finishedSubmission);++trips) {
				MCServer.getLogger().debug("ParallelGetMemberExecutor.executeFunction", 
						"Starting Trip: "+ trips + " to " + connection.getPoolName());
				getMemberHandler = new SAPGetMemberHandler(repositoryName, connection);
				// Trip 1 requests rows 1000 to 1999. Trip 0 sends only END_ROW 999, because a
				// start of 0 is not sent.
				getMemberHandler.setRequest(dimInfo, levelUniqueName, (batchSize*trips), (batchSize*(trips+1))-1);
				execute(getMemberHandler);
			}

			// Polls every 500 ms while getTaskCount shows a batch still queued or running.
			while(getTaskCount() > getCompletedTaskCount()) {
				Thread.sleep(500);
			}
			// A batch handed straight to a new worker thread is not yet in getTaskCount, so the
			// loop can end before it runs. Shutting down and awaiting termination waits for every
			// batch, and ends the worker threads, which would otherwise stay for the life of the
			// server.
			shutdown();
			awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			
			long endTime = System.currentTimeMillis();
			long totalTime = endTime - startTime; 
			
			if(status == "EXECUTING") {
				status = "SUCCESSFULLY_EXECUTED";
			}
			MCServer.getLogger().debug("ParallelGetMemberExecutor.executeFunction", 
					"Finished submission of all required threads in " + totalTime + "ms");
			
		} catch(Exception e) {
			MCServer.getLogger().error("ParallelGetMemberExecutor.executeFunction", 
					"Execution Error: " + e.getMessage());
			status = "FAILED_EXECUTION";
			// Pending batches are cancelled, and the executor accepts no further tasks.
			shutdownNow();
		}
	}
	
	public LinkedList getResults() {
		return values;	
	}
	
	public String getStatus() {
		return status;
	}
}
