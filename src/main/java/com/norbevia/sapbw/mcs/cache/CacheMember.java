package com.norbevia.sapbw.mcs.cache;

import com.norbevia.sapbw.mcs.msgs.MCSMessageHandler;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * One member of a dimension with its properties, its parent and its children. Property values
 * are kept length-prefixed: four decimal digits of the value's length, then the value.
 */
public class CacheMember
{
	/** Longest property value kept, after its length prefix. */
	public static final int MAX_PROPERTY_LENGTH = 9999;

	private String uniqueName;
	private String name;
	private long ordinal;
	private String caption;
	private String description;
	private int childCount;
	private String parentUniqueName;
	private int parentLevel;
	private int levelNumber;

	private HashMap properties = new HashMap();
	private CacheMember parentMember = null;
	/** Filled by CacheStore in ordinal order. */
	private LinkedList children = new LinkedList();

	public CacheMember(String uniqueName, String name, long ordinal, String caption,
			String description, int childCount, String parentUniqueName, int parentLevel,
			int levelNumber)
	{
		this.uniqueName = uniqueName;
		this.name = name;
		this.ordinal = ordinal;
		this.caption = caption;
		this.description = description;
		this.childCount = childCount;
		this.parentUniqueName = parentUniqueName;
		this.parentLevel = parentLevel;
		this.levelNumber = levelNumber;
	}

	/**
	 * Gives the length as four decimal digits, e.g. 3 gives "0003".
	 */
	public static String getLengthString(int length)
	{
		String ret = String.valueOf(length);
		while (ret.length() < 4)
		{
			ret = "0" + ret;
		}
		return ret;
	}

	/**
	 * Stores the value as SAPGetAxisDataHandler does: the value is cut after its first 9999
	 * characters, and the prefix holds the length that is stored.
	 */
	public void addProperty(String propName, String value)
	{
		String stored = value.substring(0, Math.min(value.length(), MAX_PROPERTY_LENGTH));
		properties.put(propName, getLengthString(stored.length()) + stored);
	}

	/**
	 * Takes a map of already length-prefixed values. The map is copied, since the caller reuses
	 * it for the next member.
	 */
	public void setProperties(Map props)
	{
		properties = new HashMap(props);
	}

	/**
	 * One member line of a reply. The properties attribute holds, for each name in the
	 * comma-separated list and in its order, the stored value or an empty length prefix.
	 */
	public String getMemberString(String propertyNames)
	{
		StringBuffer props = new StringBuffer();
		StringTokenizer st = new StringTokenizer(propertyNames, ",");
		while (st.hasMoreTokens())
		{
			String value = (String) properties.get(st.nextToken());
			props.append(null == value ? getLengthString(0) : value);
		}
		return "<Member value=\"" + MCSMessageHandler.escapeAttribute(uniqueName) +
				"\" name=\"" + MCSMessageHandler.escapeAttribute(name) +
				"\" caption=\"" + MCSMessageHandler.escapeAttribute(caption) +
				"\" description=\"" + MCSMessageHandler.escapeAttribute(description) +
				"\" level=\"" + levelNumber +
				"\" parent=\"" + MCSMessageHandler.escapeAttribute(parentUniqueName) +
				"\" children=\"" + childCount +
				"\" properties=\"" + MCSMessageHandler.escapeAttribute(props.toString()) + "\"/>\n";
	}

	void setParentMember(CacheMember parent)
	{
		parentMember = parent;
		parent.children.add(this);
	}

	public CacheMember getParentMember()
	{
		return parentMember;
	}

	public Collection getChildren()
	{
		return children;
	}

	public int getChildCount()
	{
		return childCount;
	}

	public String getUniqueName()
	{
		return uniqueName;
	}

	public long getOrdinal()
	{
		return ordinal;
	}

	String getParentUniqueName()
	{
		return parentUniqueName;
	}
}
