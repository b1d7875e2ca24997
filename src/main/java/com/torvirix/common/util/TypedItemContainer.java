/*
 * An immutable pair of an int tag and an Object item, both set once in the constructor and only
 * read afterwards.
 */
package com.torvirix.common.util;

public class TypedItemContainer
{
	private int mnType;
	private Object mobjItem;

	public TypedItemContainer(int nType, Object objItem)
	{
		mnType = nType;
		mobjItem = objItem;
	}

	public int getType()
	{
		return(mnType);
	}

	public Object getItem()
	{
		return(mobjItem);
	}
}
