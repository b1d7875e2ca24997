/*
 * Lazily creates, under one shared lock, a single process-wide object and a fixed-size table of
 * per-id objects. getInstance must be called first, because it allocates the table that
 * getItemInstance and clearItemInstance index into.
 */
package com.torvirix.common;

public abstract class TiMemoryDatabase
{
	private static final Object sLock = new Object();
	private static Object sInstance;
	private static Object[] sItemInstances;
	
	public static Object getInstance(Class<?> cls, int nMaxItemsCount)
	{
		synchronized(sLock)
		{
			// Only the first successful call creates the instance and sizes the table; later calls
			// ignore both cls and nMaxItemsCount. If newInstance fails, sInstance stays null, and
			// the next call tries again and allocates a new, empty table.
			if ( sInstance == null )
			{
				try
				{
					sInstance = cls.newInstance();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				sItemInstances = new Object[nMaxItemsCount];
			}
		}
		return sInstance;
	}

	public static Object getItemInstance(int nItemId, Class<?> cls)
	{
		synchronized(sLock)
		{
			// nItemId must lie in 0..nMaxItemsCount-1, or this throws
			// ArrayIndexOutOfBoundsException.
			if ( sItemInstances[nItemId] == null )
			{
				try
				{
					sItemInstances[nItemId] = cls.newInstance();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		return sItemInstances[nItemId];
	}

	public static void clearItemInstance(int nItemId)
	{
		synchronized(sLock)
		{
			sItemInstances[nItemId] = null;
		}
	}
}
