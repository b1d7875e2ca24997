/*
 * Keeps keyed message elements in a LinkedHashMap indexed by each item's getKey(), so encode()
 * writes them as a JSON array in insertion order. decode() reads a JSON array of objects, builds
 * each item from the Class given to the constructor, decodes it and adds it under its key.
 * getItems() returns the live field.
 */
package com.torvirix.common.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;

import java.util.Collection;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenericLinkedMapMsgElement<T extends BaseKeyedMsgElement>
		extends BaseRemoteMsgElement {
	// ========== INSTANCE DATA =========
	protected LinkedHashMap<String, T> mmapItems; // All objects by key
	private Class<T> mcls;
	
	public GenericLinkedMapMsgElement(Class<T> cls) {
		mmapItems = new LinkedHashMap<String, T>();
		
		mcls = cls;
	}
	
	public GenericLinkedMapMsgElement(Class<T> cls, Collection<T> items) {
		mmapItems = new LinkedHashMap<String, T>(items.size());
		// Items that share a key collapse to one entry: the later item replaces the value but
		// keeps the first item's place in the order.
		for (T item : items) {
			String strKey = item.getKey();
			mmapItems.put(strKey, item);
		}
		
		mcls = cls;
	}
	
	@Override
	public Object encode() {
		JSONArray request = new JSONArray();
		
		// One try wraps the whole loop, so a JSONException from any item discards the partial
		// array and returns null; an empty map gives an empty array.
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
			// getJSONObject() sits outside the try, so a non-object entry throws out of decode()
			// and leaves the items read so far in the map.
			JSONObject jsonItem = jsonItems.getJSONObject(i);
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
	
	public LinkedHashMap<String, T> getItems() {
		return mmapItems;
	}
}
