package com.torvirix.common.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ordered list that keeps duplicates; encode() emits items in list order.
 */
public class GenericSetMsgElement<T extends BaseRemoteMsg>
		extends BaseRemoteMsgElement {
	// ========== INSTANCE DATA =========
	protected ArrayList<T> marItems; // All objects
	private Class<T> mcls; // Class for creating instances of members of the set
	
	public GenericSetMsgElement(Class<T> cls) {
		marItems = new ArrayList<T>();
		
		mcls = cls;
	}
	
	public GenericSetMsgElement(Class<T> cls, Collection<T> items) {
		// Copies items into a new list; later changes to the passed collection are not seen.
		marItems = new ArrayList<T>(items);
		
		mcls = cls;
	}
	
	@Override
	public Object encode() {
		JSONArray request = new JSONArray();
		
		try {
			for (T item : marItems) {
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
		// Appends to any existing items; decode() never clears the list.
		marItems.ensureCapacity(nItemCount);
		for (int i = 0; i < nItemCount; i++) {
			JSONObject jsonItem = jsonItems.getJSONObject(i);
			try {
				// Create new msg item and decode into this set as a child
				T item = mcls.newInstance();
				item.decode(jsonItem, msgContainer); // If decode fails, abort and report below
				
				marItems.add(item);
			} catch (Exception ex) {
				// The failing item is skipped. A non-object entry instead throws from
				// getJSONObject() and ends decoding.
				ex.printStackTrace();
			}
		}
	}
	
	public ArrayList<T> getItems() {
		return marItems;
	}
}
