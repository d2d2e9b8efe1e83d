/*
 * Holds session-level client state plus per-key timestamps used to judge whether cached data is
 * still fresh and how long ago login happened; reset clears all of it.
 */
package com.belratix.base;

public class RootGameContext
{
	protected StormHashMap _timestamps;
	protected long _lastLoginTime;
	public String cdnVersion;
	public String contentCdnVersion;
	public StormHashMap session;
	public StormHashMap news;

	public void reset()
	{
		cdnVersion = null;
		contentCdnVersion = null;
		_timestamps = null;
		session = null;
		news = null;
		_lastLoginTime = 0;
	}

	public void updateTimestampForKey(String key)
	{
		if (_timestamps == null)
		{
			_timestamps = new StormHashMap();
		}
		_timestamps.put(key, System.currentTimeMillis());
	}

	public void removeTimestampForKey(String key)
	{
		if (_timestamps != null)
		{
			_timestamps.remove(key);
		}
	}

	/**
	 * True only when the key was stamped less than the given seconds ago: with 60 seconds, a stamp
	 * 59,999 ms old is valid and one 60,000 ms old is not.
	 */
	public boolean isKeyValid(String key, int seconds)
	{
		boolean result = false;
		if (_timestamps != null)
		{
			Object obj = _timestamps.get(key);
			if (obj != null)
			{
				long time = (Long) obj;
				if (time > 0 && System.currentTimeMillis() - time < (seconds * 1000))
				{
					result = true;
				}
			}
		}
		return result;
	}

	public void updateLoginTime()
	{
		_lastLoginTime = System.currentTimeMillis();
	}

	/**
	 * With no recorded login, the clock starts now and 0 is returned.
	 */
	public int secondsSinceLastLogin()
	{
		if (_lastLoginTime <= 0)
		{
			updateLoginTime();
		}
		return (int) ((System.currentTimeMillis() - _lastLoginTime) / 1000);
	}
}
