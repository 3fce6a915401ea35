/*
 * Stand-in for the maker's logging library (com.norbevia.indications), which can't be had here.
 * Written for this project from MCSLogger's calls; it is not the maker's code. It reads the
 * lowest level to write from its settings file and writes each indication to standard error.
 */
package com.norbevia.indications;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the settings and switches writing on and off. The settings file holds
 * <IPFConfig><Level value="20000"/></IPFConfig>: indications below that level are not written.
 */
public class LogIPFControl
{
	/** Info and up, when no settings file was read. */
	private static volatile int lowestLevel = 20000;
	private static volatile boolean started = false;

	/**
	 * True when the settings file was read.
	 */
	public static boolean initialize(String settingsPath)
	{
		try
		{
			File settings = new File(settingsPath);
			if (!settings.isFile())
			{
				return false;
			}
			NodeList levels = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(settings)
					.getElementsByTagName("Level");
			if (levels.getLength() > 0)
			{
				lowestLevel = Integer.parseInt(((Element) levels.item(0)).getAttribute("value").trim());
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public static boolean start()
	{
		started = true;
		return true;
	}

	public static void stop()
	{
		started = false;
		System.err.flush();
	}

	static boolean isWritten(int level)
	{
		return started && level >= lowestLevel;
	}

	static boolean isStarted()
	{
		return started;
	}
}
