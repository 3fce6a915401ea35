package com.norbevia.sapbw.mcs.cache;

/**
 * One level of a hierarchy, as a LEVELS row of BAPI_MDPROVIDER_GET_LEVELS gives it.
 */
public class CacheLevel
{
	private String name;
	private int number;
	private long cardinality;

	public CacheLevel(String name, int number, long cardinality)
	{
		this.name = name;
		this.number = number;
		this.cardinality = cardinality;
	}

	public String getName()
	{
		return name;
	}

	public int getNumber()
	{
		return number;
	}

	public long getCardinality()
	{
		return cardinality;
	}
}
