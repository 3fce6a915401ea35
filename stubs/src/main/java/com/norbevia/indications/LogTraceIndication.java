/*
 * Stand-in for the maker's logging library (com.norbevia.indications), written for this project;
 * not the maker's code. See LogIPFControl.
 */
package com.norbevia.indications;

/**
 * A trace entry: a message about an object.
 */
public class LogTraceIndication extends LogIndication
{
	public LogTraceIndication(String component, int id)
	{
		super(component, id);
	}

	public void setMessage(String message)
	{
		set("message", message);
	}

	public void setObject(String object)
	{
		set("object", object);
	}

	public void setAction(byte action)
	{
		set("action", String.valueOf(action));
	}
}
