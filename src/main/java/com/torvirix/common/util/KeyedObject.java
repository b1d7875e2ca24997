/*
 * Abstract base holding one string key, set at construction and returned by getKey.
 */
package com.torvirix.common.util;

public abstract class KeyedObject
{
	protected String mstrKey;

	public KeyedObject(String strKey)
	{
		mstrKey = strKey;
	}//KeyedObject()

	public String getKey()
	{
		return mstrKey;
	}//getKey()
}//KeyedObject
