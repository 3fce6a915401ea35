package com.norbevia.sapbw.mcs.cache;

/**
 * Names one dimension of one cube on one SAP BW logon target. It keys the member cache, so it
 * orders over all eleven fields. The strings are kept as given: callers compare getServerType()
 * against the server type literals with ==.
 */
public class DimensionInfo implements Comparable
{
	private String serverType;
	private String serverName;
	private String logonGroup;
	private String systemID;
	private String systemNumber;
	private String clientNumber;
	private String codePage;
	private String language;
	private String cube;
	private String dimension;
	private String hierarchy;

	public DimensionInfo(String serverType, String serverName, String logonGroup, String systemID,
			String systemNumber, String clientNumber, String codePage, String language,
			String cube, String dimension, String hierarchy)
	{
		this.serverType = serverType;
		this.serverName = serverName;
		this.logonGroup = logonGroup;
		this.systemID = systemID;
		this.systemNumber = systemNumber;
		this.clientNumber = clientNumber;
		this.codePage = codePage;
		this.language = language;
		this.cube = cube;
		this.dimension = dimension;
		this.hierarchy = hierarchy;
	}

	/**
	 * Compares field by field in constructor order. A non-DimensionInfo argument throws
	 * ClassCastException.
	 */
	public int compareTo(Object other)
	{
		DimensionInfo target = (DimensionInfo) other;
		String[] mine = fields();
		String[] theirs = target.fields();
		for (int i = 0; i < mine.length; i++)
		{
			int ret = mine[i].compareTo(theirs[i]);
			if (0 != ret)
			{
				return ret;
			}
		}
		return 0;
	}

	private String[] fields()
	{
		return new String[] {serverType, serverName, logonGroup, systemID, systemNumber,
				clientNumber, codePage, language, cube, dimension, hierarchy};
	}

	public String getServerType()
	{
		return serverType;
	}

	public String getServerName()
	{
		return serverName;
	}

	public String getLogonGroup()
	{
		return logonGroup;
	}

	public String getSystemID()
	{
		return systemID;
	}

	public String getSystemNumber()
	{
		return systemNumber;
	}

	public String getClientNumber()
	{
		return clientNumber;
	}

	public String getCodePage()
	{
		return codePage;
	}

	public String getLanguage()
	{
		return language;
	}

	public String getCube()
	{
		return cube;
	}

	public String getDimension()
	{
		return dimension;
	}

	public String getHierarchy()
	{
		return hierarchy;
	}
}
