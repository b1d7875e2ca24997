package com.torvirix.common.msgs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root of every message and message element sent to or read from the server. encode() gives the
 * JSON form, an empty object unless a subclass adds its fields; decode() reads a JSON form, where
 * msgContainer is the message that holds this one (null for a whole reply).
 */
public abstract class BaseRemoteMsg {
	
	public Object encode() throws JSONException {
		return new JSONObject();
	}
	
	public abstract void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException;
}
