/*
 * Builds an outgoing request by adding to the base element's JSON object an array under the
 * return-body key, holding one {key, regular expression} object per map entry; decode() does
 * nothing.
 */
package com.torvirix.common.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This is outgoing JSONObject (request) only and no decoding is provided.
public class RsmReturnOutcomeMsgElement
		extends BaseRemoteMsgElement {
	// ========== SERVER JSON =========
	private static final String SERVER_PARAM_RETURN_BODY = "rb"; // Return body
	private static final String SERVER_PARAM_KEY = "k";
	private static final String SERVER_PARAM_VALUE = "re"; // Regular expression
	
	// ========== INSTANCE DATA =========
	private HashMap<String, String> mmapNameToRegularExpression; // Name to regular expression
	
	/**
	 * The given map is stored, not copied, so changes made to it before encode() appear in the
	 * output.
	 */
	public RsmReturnOutcomeMsgElement(HashMap<String, String> mapNameToRegularExpression) {
		mmapNameToRegularExpression = mapNameToRegularExpression;
	}
	
	@Override
	public JSONObject encode() throws JSONException {
		// This call is outside the try, so its JSONException propagates, while one raised while
		// building pairs is caught and yields null.
		JSONObject request = (JSONObject) super.encode();
		
		try {
			JSONArray jsonBody = new JSONArray();
			
			// Pairs follow HashMap iteration order; an empty map sends an empty array.
			Set<Map.Entry<String, String>> setEntries = mmapNameToRegularExpression.entrySet();
			for (Map.Entry<String, String> entry : setEntries) {
				String strKey = entry.getKey();
				String strValue = entry.getValue();
				
				JSONObject jsonPair = new JSONObject();
				jsonPair.put(SERVER_PARAM_KEY, strKey);
				jsonPair.put(SERVER_PARAM_VALUE, strValue);
				jsonBody.put(jsonPair);
			}
			
			request.put(SERVER_PARAM_RETURN_BODY, jsonBody);
			
			return request;
			
		} catch (JSONException ex) {
			ex.printStackTrace();
			
			return null;
		}
	}
	
	@Override
	public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {}
}
