/*
 * Holds the same keyed container as the linked-map variant but backed by a HashMap, so encode()
 * emits items in HashMap iteration order, not insertion order. Items are keyed by getKey();
 * decode() instantiates each array entry from the stored Class and adds it to the existing map, so
 * repeated decodes accumulate into one map.
 */
package com.torvirix.common.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;

import java.util.Collection;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericMapMsgElement<T extends BaseKeyedMsgElement>
		extends BaseRemoteMsgElement {
	// ========== INSTANCE DATA =========
	protected HashMap<String, T> mmapItems; // All objects by key
	private Class<T> mcls;
	
	public GenericMapMsgElement(Class<T> cls) {
		mmapItems = new HashMap<String, T>();
		
		mcls = cls;
	}
	
	public GenericMapMsgElement(Class<T> cls, Collection<T> items) {
		// A later item with the same key replaces the earlier one, so the map can end up smaller
		// than the collection.
		mmapItems = new HashMap<String, T>(items.size());
		for (T item : items) {
			String strKey = item.getKey();
			mmapItems.put(strKey, item);
		}
		
		mcls = cls;
	}
	
	@Override
	public Object encode() {
		JSONArray request = new JSONArray();
		
		try {
			for (T item : mmapItems.values()) {
				Object jsonItem = item.encode();
				request.put(jsonItem);
			}
			
			return request;
			
		} catch (JSONException ex) {
			ex.printStackTrace();
			
			return null;
		}
	}
	
	// Note: must catch newInstance() exceptions (InstantiationException/IllegalAccessException)
	@Override
	public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {
		JSONArray jsonItems = (JSONArray) jsonRaw;
		
		int nItemCount = jsonItems.length();
		for (int i = 0; i < nItemCount; i++) {
			JSONObject jsonItem = jsonItems.getJSONObject(i);
			// Exceptions from newInstance() or an item's decode skip just that entry, so the map
			// can hold fewer items than the array.
			try {
				// Create new msg item and decode into this set as a child
				T item = mcls.newInstance();
				item.decode(jsonItem, msgContainer); // If decode fails, abort and report below
				
				String strKey = item.getKey();
				mmapItems.put(strKey, item);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public HashMap<String, T> getItems() {
		return mmapItems;
	}
}
