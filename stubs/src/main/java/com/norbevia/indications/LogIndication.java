/*
 * Stand-in for the maker's logging library (com.norbevia.indications), written for this project;
 * not the maker's code. See LogIPFControl.
 */
package com.norbevia.indications;

/**
 * What the indication kinds share: a level, a request id, and the fields set in order.
 */
public abstract class LogIndication
{
	private int level;
	private StringBuffer fields = new StringBuffer();

	protected LogIndication(String component, int id)
	{
		set("component", component);
		set("id", String.valueOf(id));
	}

	protected void set(String field, String value)
	{
		fields.append(' ').append(field).append("=[").append(value).append(']');
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public void setRequestID(String requestID)
	{
		set("request", requestID);
	}

	int getLevel()
	{
		return level;
	}

	String getFields()
	{
		return fields.toString();
	}
}
