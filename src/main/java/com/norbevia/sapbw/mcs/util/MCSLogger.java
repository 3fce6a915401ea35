/*
 * Wraps two typed loggers from the indications library: trace takes debug and info entries, and
 * audit takes errors, warnings and the service and job events. Each method first asks its logger
 * whether the entry's level is enabled, and only then builds an indication. The caller's token
 * becomes the request ID. The constructor must initialize and start the library before it fetches
 * the loggers, and shutdown stops the library.
 */
package com.norbevia.sapbw.mcs.util;

public class MCSLogger
{
	private com.norbevia.indications.LogTypedLogger audit;
	private com.norbevia.indications.LogTypedLogger trace;
	
	public MCSLogger()
	{
		// The config path is relative, so it resolves against the process's working directory. A
		// failed initialize or start is only printed to standard error, and construction goes on.
		if ( !com.norbevia.indications.LogIPFControl.initialize("../configuration/ipfMCSclientconfig.xml") )
			System.err.println("IPF Init Failed");
		
    if ( !com.norbevia.indications.LogIPFControl.start() )
    	System.err.println("IPF Start Failed");
    
	  // Each logger is looked up by category name together with the indication class it will log.
	  audit = (com.norbevia.indications.LogTypedLogger) com.norbevia.indications.LogTypedLogger.getInstance("Audit.RTUsage.MCS", com.norbevia.indications.LogAuditAccessIndication.class);
	  trace = (com.norbevia.indications.LogTypedLogger) com.norbevia.indications.LogTypedLogger.getInstance("Trace.MCS", com.norbevia.indications.LogTraceIndication.class);
	}
	
	public void shutdown()
	{
		com.norbevia.indications.LogIPFControl.stop();
	}
	
	/**
	 * Uses the same level test as debug, so callers can check it before building a costly message.
	 */
	public boolean isDebugEnabled()
	{
		return trace.isEnabled(10000);
	}
	public boolean isInfoEnabled()
	{
		return trace.isEnabled(20000);
	}
	
	public void debug(String token, String text)
	{
		if(trace.isEnabled(10000))
		{
			com.norbevia.indications.LogTraceIndication ind = new com.norbevia.indications.LogTraceIndication("MCS", 0);
			ind.setLevel(10000);
			ind.setMessage(text);
			ind.setObject("MCS");
			ind.setRequestID(token);
			trace.log(ind);
		}
	}
			
	public void info(String token, String text)
	{
		if(trace.isEnabled(20000))
		{
			com.norbevia.indications.LogTraceIndication ind = new com.norbevia.indications.LogTraceIndication("MCS", 0);
			ind.setAction((byte) 11);
			ind.setLevel(20000);
			ind.setMessage(text);
			ind.setObject("MCS");
			ind.setRequestID(token);
			trace.log(ind);
		}
	}
	
	/**
	 * Only error marks the entry's status as Failure; warn fills the same fields but leaves the
	 * status unset.
	 */
	public void error(String token, String text)
	{	
		if(audit.isEnabled(50000))
		{
			com.norbevia.indications.LogAuditAccessIndication ind = new com.norbevia.indications.LogAuditAccessIndication("MCS", 0);
			ind.setErrorMessage(text);
			ind.setLevel(50000);
			ind.setObjectType("JobService");
			ind.setOperation("Execute");
			ind.setStatus("Failure");
			ind.setRequestID(token);
			audit.log(ind);
		}
	}
	
	public void warn(String token, String text)
	{
		if(audit.isEnabled(50000))
		{
			com.norbevia.indications.LogAuditAccessIndication ind = new com.norbevia.indications.LogAuditAccessIndication("MCS", 0);
			ind.setErrorMessage(text);
			ind.setLevel(30000);
			ind.setObjectType("JobService");
			ind.setOperation("Execute");
			ind.setRequestID(token);
			audit.log(ind);
		}
	}

	protected void logJobSubmit()
	{
	  // Any Exception thrown while checking or logging is swallowed, so it never escapes to the
	  // code that submitted the job.
	  try
	  {
			if(audit.isEnabled(30000))
			{
				com.norbevia.indications.LogAuditAccessIndication ind = new com.norbevia.indications.LogAuditAccessIndication("MCS", 0);
				ind.setLevel(30000);
				ind.setObjectType("JobDefinition");
				ind.setOperation("Submit");
				ind.setStatus("Success");
				ind.setRequestID("JobSubmit");
				audit.log(ind);
			}
	  }
	  catch(Exception e){}
	}
	
	/**
	 * Service start and stop entries carry fixed request IDs in place of a caller's token.
	 */
	protected void logServiceStart()
	{
		if(audit.isEnabled(50000))
		{
			com.norbevia.indications.LogAuditAccessIndication ind = new com.norbevia.indications.LogAuditAccessIndication("MCS", 0);
			ind.setLevel(50000);
			ind.setObjectType("JobService");
			ind.setOperation("StartService");
			ind.setStatus("Success");
			ind.setRequestID("ServiceStart");
			audit.log(ind);
		}
	}
	
	protected void logServiceStop()
	{
		if(audit.isEnabled(50000))
		{
			com.norbevia.indications.LogAuditAccessIndication ind = new com.norbevia.indications.LogAuditAccessIndication("MCS", 0);
			ind.setLevel(50000);
			ind.setObjectType("JobService");
			ind.setOperation("StopService");
			ind.setStatus("Success");
			ind.setRequestID("ServiceStop");
			audit.log(ind);
		}
	}
}
