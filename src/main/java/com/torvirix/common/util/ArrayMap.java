/*
 * Keeps KeyedObject items in two views at once: an ArrayList for order and position, and a HashMap
 * keyed by each item's getKey() for lookup. Every add and remove updates both views so they stay
 * in step. If two items share a key, both stay in the list, while the map holds only the one added
 * last.
 */
package com.torvirix.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class ArrayMap<V extends KeyedObject> {

	private ArrayList<V> marItems;
	private HashMap<String, V> mmapItems;

	public ArrayMap(int nCapacity) {
		marItems = new ArrayList<V>(nCapacity);
		mmapItems = new HashMap<String, V>(nCapacity);
	}
	
	public ArrayMap(V[] arItems) {
		final int nItemCount = arItems.length;
		marItems = new ArrayList<V>(nItemCount);
		mmapItems = new HashMap<String, V>(nItemCount);

		for (int i = 0; i < nItemCount; i++) {
			final V item = arItems[i];
			final String strKey = item.getKey();
			marItems.add(item);
			mmapItems.put(strKey, item);
		}
	}

	public ArrayMap(Collection<V> lstItems) {
		final int nItemCount = lstItems.size();
		marItems = new ArrayList<V>(nItemCount);
		mmapItems = new HashMap<String, V>(nItemCount);

		for (V item : lstItems) {
			final String strKey = item.getKey();
			marItems.add(item);
			mmapItems.put(strKey, item);
		}
	}

	public void add(V item) {
		final String strKey = item.getKey();
		marItems.add(item);
		mmapItems.put(strKey, item);
	}
	
	public void add(int nIndex, V item) {
		final String strKey = item.getKey();
		marItems.add(nIndex, item);
		mmapItems.put(strKey, item);
	}

	public V get(int nIndex) {
		return marItems.get(nIndex);
	}

	public V get(String strKey) {
		return mmapItems.get(strKey);
	}
	
	/**
	 * Finds the item by key, then searches the list with equals, so the cost is linear. An unknown
	 * key gives -1, because add and the constructors call getKey on each item, so no null ever
	 * enters the list.
	 */
	public int indexOf(String strKey) {
		final V item = mmapItems.get(strKey);
		return marItems.indexOf(item);
	}

	public void remove(int nIndex) {
		final V item = marItems.remove(nIndex);
		final String strKey = item.getKey();
		mmapItems.remove(strKey);
	}

	/**
	 * An unknown key removes nothing from either view.
	 */
	public void remove(String strKey) {
		final V item = mmapItems.remove(strKey);
		marItems.remove(item);
	}

	public void clear() {
		marItems.clear();
		mmapItems.clear();
	}

	public int size() {
		return marItems != null ? marItems.size() : 0;
	}
}
