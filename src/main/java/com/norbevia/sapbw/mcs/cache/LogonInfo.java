package com.norbevia.sapbw.mcs.cache;

/**
 * The SAP BW user a dimension is loaded with. Orders by user name, then password.
 */
public class LogonInfo implements Comparable
{
	private String userName;
	private String passWord;

	public LogonInfo(String userName, String passWord)
	{
		this.userName = userName;
		this.passWord = passWord;
	}

	public int compareTo(Object other)
	{
		LogonInfo target = (LogonInfo) other;
		int ret = userName.compareTo(target.userName);
		if (0 != ret)
		{
			return ret;
		}
		return passWord.compareTo(target.passWord);
	}

	public String getUserName()
	{
		return userName;
	}

	public String getPassWord()
	{
		return passWord;
	}
}
