/*
 * Stand-in for the maker's logging library (com.norbevia.indications), written for this project;
 * not the maker's code. See LogIPFControl.
 */
package com.norbevia.indications;

/**
 * An audit entry: an operation on an object type, its status and any error.
 */
public class LogAuditAccessIndication extends LogIndication
{
	public LogAuditAccessIndication(String component, int id)
	{
		super(component, id);
	}

	public void setErrorMessage(String errorMessage)
	{
		set("error", errorMessage);
	}

	public void setObjectType(String objectType)
	{
		set("objectType", objectType);
	}

	public void setOperation(String operation)
	{
		set("operation", operation);
	}

	public void setStatus(String status)
	{
		set("status", status);
	}
}
