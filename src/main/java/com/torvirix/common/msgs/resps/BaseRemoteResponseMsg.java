/*
 * Turns a server reply object into three envelope values that callers read through getters, and is
 * the base that typed replies extend; StatusResponseMsg uses it unchanged. The decoded values stay
 * on the object until the next decode() call overwrites all three.
 */
package com.torvirix.common.msgs.resps;

import com.torvirix.common.msgs.BaseRemoteMsg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the reply envelope: "status" ("ok" gives 1, "error" gives 2, anything else or none 0),
 * "error" (the server's description) and "relogin" (true when the server asks for a new Facebook
 * login). Subclasses call super.decode() and then read "data" when mnRequestStatus is 1.
 */
public class BaseRemoteResponseMsg extends BaseRemoteMsg {
	
	protected static final String SERVER_PARAM_STATUS = "status";
	
	private static final String SERVER_STATUS_OK    = "ok";
	private static final String SERVER_STATUS_ERROR = "error";
	
	protected static final String SERVER_PARAM_ERROR = "error";
	protected static final String SERVER_PARAM_RELOGIN = "relogin";
	
	protected static final String SERVER_PARAM_DATA = "data";
	
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_OK = 1;
	public static final int STATUS_ERROR = 2;
	
	protected int mnRequestStatus = STATUS_UNKNOWN;
	protected String mstrRequestErrorDescription;
	protected boolean mbDoRelogin;
	
	@Override
	public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {
		JSONObject jsonFields = (JSONObject) jsonRaw;
		
		// Resetting first means a reused object never keeps the status of an earlier reply; a
		// reply with no "status" ends as STATUS_UNKNOWN.
		mnRequestStatus = STATUS_UNKNOWN;
		
		if (jsonFields.has(SERVER_PARAM_STATUS)) {
			String strStatus = jsonFields.getString(SERVER_PARAM_STATUS);
			
			// The match is case-sensitive, so for example "OK" or "Error" leaves the status at
			// STATUS_UNKNOWN.
			if (strStatus.equals(SERVER_STATUS_OK)) {
				mnRequestStatus = STATUS_OK;
			} else if (strStatus.equals(SERVER_STATUS_ERROR)) {
				mnRequestStatus = STATUS_ERROR;
			}
		}
		
		// The null fallback keeps the description null when the reply has no "error", so callers
		// can test for null rather than an empty string.
		mstrRequestErrorDescription = jsonFields.optString(SERVER_PARAM_ERROR, null);
		// A reply without "relogin" gives false.
		mbDoRelogin = jsonFields.optBoolean(SERVER_PARAM_RELOGIN, false);
	}
	
	public int getRequestStatus() {
		return mnRequestStatus;
	}
	
	public String getRequestStatusAsString() {
		// Maps the code back to the server's words; STATUS_UNKNOWN, or any other value, gives
		// "unknown".
		switch (mnRequestStatus) {
		case STATUS_OK:
			return SERVER_STATUS_OK;
		case STATUS_ERROR:
			return SERVER_STATUS_ERROR;
		default:
			return "unknown";
		}
	}
	
	public String getRequestErrorDescription() {
		return mstrRequestErrorDescription;
	}
	
	public boolean getDoRelogin() {
		return mbDoRelogin;
	}
}
