package com.norbevia.sapbw.mcs.cache;

import com.norbevia.sapbw.mcs.MCServer;
import com.norbevia.sapbw.mcs.sap.SAPProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The member cache: the members of every loaded dimension, linked to their parents, by level in
 * ordinal order. Handlers read it while the flush manager reloads it, so its state is guarded.
 */
public class CacheStore
{
	private static final Comparator ORDINAL_ORDER = new Comparator()
	{
		public int compare(Object a, Object b)
		{
			long diff = ((CacheMember) a).getOrdinal() - ((CacheMember) b).getOrdinal();
			return (diff < 0) ? -1 : ((diff > 0) ? 1 : 0);
		}
	};

	/** The most members all loaded dimensions may hold together. */
	private int maxCacheSize;
	/** DimensionInfo to LoadedDimension. */
	private TreeMap dimensions = new TreeMap();
	/** Requested cube name to the cube name it was resolved to. */
	private TreeMap cubeMappings = new TreeMap();
	private volatile boolean flushPending = false;
	private volatile long lastConfigTime = 0;

	/** One dimension's members, by unique name and by level. */
	private static class LoadedDimension
	{
		HashMap levels = new HashMap();
		HashMap members = new HashMap();
		HashMap memberLevels = new HashMap();
		LinkedList roots = new LinkedList();
	}

	public CacheStore(int maxCacheSize)
	{
		this.maxCacheSize = maxCacheSize;
	}

	/**
	 * Reads the levels and then each level's members from SAP BW and stores the dimension under
	 * the cube that the provider resolved. Nothing is stored when any step fails.
	 */
	public void loadDimension(LogonInfo logon, DimensionInfo dimInfo) throws Exception
	{
		SAPProvider provider = new SAPProvider(dimInfo, logon);
		LinkedList levels = provider.getLevels(dimInfo);
		if (null == levels)
		{
			throw new Exception("Error retrieving Levels for Dimension (" + dimInfo.getDimension() + ")");
		}

		LoadedDimension loaded = new LoadedDimension();
		LinkedList levelNames = new LinkedList();
		for (Iterator lIter = levels.iterator(); lIter.hasNext();)
		{
			CacheLevel level = (CacheLevel) lIter.next();
			LinkedList members = provider.getMembers(dimInfo, logon, level.getName(),
					level.getNumber(), 0, 0, level.getCardinality());
			if (null == members)
			{
				// The provider returns null without reading when the dimension is already cached
				// under the cube that the requested one maps to.
				if (0 != provider.getCubeName().compareTo(dimInfo.getCube()) &&
						hasDimension(onCube(dimInfo, provider.getCubeName())))
				{
					MCServer.getLogger().info("CacheStore.loadDimension " + Thread.currentThread().toString(),
							"Dimension (" + dimInfo.getDimension() + ") already loaded for Cube (" +
							provider.getCubeName() + ")");
					return;
				}
				throw new Exception("Error retrieving Members of Level (" + level.getName() +
						") for Dimension (" + dimInfo.getDimension() + ")");
			}
			// Parallel batches arrive in any order
			Collections.sort(members, ORDINAL_ORDER);
			loaded.levels.put(level.getName(), members);
			levelNames.add(level.getName());
			for (Iterator mIter = members.iterator(); mIter.hasNext();)
			{
				CacheMember member = (CacheMember) mIter.next();
				loaded.members.put(member.getUniqueName(), member);
				loaded.memberLevels.put(member.getUniqueName(), level.getName());
			}
		}

		// Levels come in level order, so each member's children are linked in ordinal order.
		for (Iterator lIter = levelNames.iterator(); lIter.hasNext();)
		{
			for (Iterator mIter = ((LinkedList) loaded.levels.get(lIter.next())).iterator(); mIter.hasNext();)
			{
				CacheMember member = (CacheMember) mIter.next();
				CacheMember parent = (CacheMember) loaded.members.get(member.getParentUniqueName());
				if (null == parent)
				{
					loaded.roots.add(member);
				}
				else
				{
					member.setParentMember(parent);
				}
			}
		}

		DimensionInfo key = onCube(dimInfo, provider.getCubeName());
		synchronized (this)
		{
			int total = loaded.members.size();
			for (Iterator dIter = dimensions.entrySet().iterator(); dIter.hasNext();)
			{
				Map.Entry entry = (Map.Entry) dIter.next();
				if (0 != key.compareTo(entry.getKey()))
				{
					total += ((LoadedDimension) entry.getValue()).members.size();
				}
			}
			if (total > maxCacheSize)
			{
				throw new Exception("Loading Dimension (" + dimInfo.getDimension() + ") exceeds the " +
						"maximum cache size of " + maxCacheSize + " members");
			}
			dimensions.put(key, loaded);
		}
		MCServer.getLogger().debug("CacheStore.loadDimension " + Thread.currentThread().toString(),
				"Loaded Dimension (" + dimInfo.getDimension() + "): " + loaded.members.size() + " members");
	}

	/**
	 * The same DimensionInfo with another cube.
	 */
	private static DimensionInfo onCube(DimensionInfo dimInfo, String cube)
	{
		return new DimensionInfo(dimInfo.getServerType(), dimInfo.getServerName(), dimInfo.getLogonGroup(),
				dimInfo.getSystemID(), dimInfo.getSystemNumber(), dimInfo.getClientNumber(),
				dimInfo.getCodePage(), dimInfo.getLanguage(), cube, dimInfo.getDimension(),
				dimInfo.getHierarchy());
	}

	/**
	 * Finds the dimension as requested or, failing that, under the cube its cube maps to.
	 */
	private LoadedDimension find(DimensionInfo dimInfo)
	{
		LoadedDimension ret = (LoadedDimension) dimensions.get(dimInfo);
		String mappedCube = (String) cubeMappings.get(dimInfo.getCube());
		if (null == ret && null != mappedCube)
		{
			ret = (LoadedDimension) dimensions.get(onCube(dimInfo, mappedCube));
		}
		return ret;
	}

	/**
	 * The level's members after position start up to position end, counted from 1; end 0 means
	 * up to the last. Null when the dimension or the level is not loaded.
	 */
	public synchronized LinkedList getMembers(DimensionInfo dimInfo, String levelName, long start, long end)
	{
		LoadedDimension dim = find(dimInfo);
		if (null == dim || null == dim.levels.get(levelName))
		{
			return null;
		}
		LinkedList ret = new LinkedList();
		long position = 0;
		for (Iterator mIter = ((LinkedList) dim.levels.get(levelName)).iterator(); mIter.hasNext();)
		{
			Object member = mIter.next();
			position++;
			if (position <= start)
			{
				continue;
			}
			if (0 != end && position > end)
			{
				break;
			}
			ret.add(member);
		}
		return ret;
	}

	public synchronized Collection getRootMembers(DimensionInfo dimInfo)
	{
		LoadedDimension dim = find(dimInfo);
		if (null == dim)
		{
			return null;
		}
		return new LinkedList(dim.roots);
	}

	/**
	 * The member, or null. With a level name the member must lie on that level.
	 */
	public synchronized CacheMember getMember(DimensionInfo dimInfo, String levelName, String uniqueName)
	{
		LoadedDimension dim = find(dimInfo);
		if (null == dim)
		{
			return null;
		}
		if (null != levelName && 0 != levelName.length() &&
				!levelName.equals(dim.memberLevels.get(uniqueName)))
		{
			return null;
		}
		return (CacheMember) dim.members.get(uniqueName);
	}

	public synchronized boolean hasDimension(DimensionInfo dimInfo)
	{
		return dimensions.containsKey(dimInfo);
	}

	public synchronized Set getLoadedDimensions()
	{
		return new TreeSet(dimensions.keySet());
	}

	public synchronized void addCubeMapping(String requestedCube, String resolvedCube)
	{
		cubeMappings.put(requestedCube, resolvedCube);
	}

	/**
	 * Map entries: the key is the requested cube, the value the cube it was resolved to.
	 */
	public synchronized Set getCubeMappings()
	{
		return new TreeMap(cubeMappings).entrySet();
	}

	public synchronized void flush()
	{
		dimensions.clear();
		cubeMappings.clear();
	}

	public boolean isFlushPending()
	{
		return flushPending;
	}

	public void setFlushPending(boolean flushPending)
	{
		this.flushPending = flushPending;
	}

	public long getLastConfigTime()
	{
		return lastConfigTime;
	}

	public void setLastConfigTime(long lastConfigTime)
	{
		this.lastConfigTime = lastConfigTime;
	}
}
