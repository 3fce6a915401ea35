/*
 * Stand-in for the maker's logging library (com.norbevia.indications), written for this project;
 * not the maker's code. See LogIPFControl.
 */
package com.norbevia.indications;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A named logger: writes an indication as one line of time, logger name, level and the fields
 * set on it.
 */
public class LogTypedLogger
{
	private String name;

	private LogTypedLogger(String name)
	{
		this.name = name;
	}

	/**
	 * The indication class names what the logger is given; the stand-in writes any kind alike.
	 */
	public static LogTypedLogger getInstance(String name, Class indicationClass)
	{
		return new LogTypedLogger(name);
	}

	public boolean isEnabled(int level)
	{
		return LogIPFControl.isWritten(level);
	}

	/**
	 * Writes the indication at the level set on it; the caller has asked isEnabled.
	 */
	public void log(LogIndication indication)
	{
		if (LogIPFControl.isStarted())
		{
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
			System.err.println(time + " " + name + " " + indication.getLevel() + indication.getFields());
		}
	}
}
