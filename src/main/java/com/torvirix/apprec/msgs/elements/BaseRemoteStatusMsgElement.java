/*
 * Decodes the status word of a server reply into one of three integer codes, kept in a protected
 * field that subclasses can read.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRemoteStatusMsgElement extends BaseRemoteMsgElement {
	
	protected static final String SERVER_PARAM_STATUS = "status";
	
	private static final String SERVER_STATUS_OK    = "ok";
	private static final String SERVER_STATUS_ERROR = "error";
	
	protected static final String SERVER_PARAM_ERROR = "error";
	
	protected static final String SERVER_PARAM_DATA = "data";
	
	public static final int STATUS_UNKNOWN = 0;
	public static final int STATUS_OK = 1;
	public static final int STATUS_ERROR = 2;
	
	protected int mnRequestStatus = STATUS_UNKNOWN;

	@Override
	public void decode(Object objectData, BaseRemoteMsg msg) throws JSONException {
		JSONObject jsonFields = (JSONObject)objectData;
		
		// The code is reset first, so a reply without a recognized status never keeps the result
		// of an earlier decode.
		mnRequestStatus = STATUS_UNKNOWN;
		
		if (jsonFields.has(SERVER_PARAM_STATUS)) {
			String strStatus = jsonFields.getString(SERVER_PARAM_STATUS);
			
			// Matching is exact and case-sensitive: "ok" gives STATUS_OK and "error" gives
			// STATUS_ERROR, while "OK", any other string or a missing key leaves STATUS_UNKNOWN.
			if (strStatus.equals(SERVER_STATUS_OK)) { 
				mnRequestStatus = STATUS_OK;
			} else if (strStatus.equals(SERVER_STATUS_ERROR)) {
				mnRequestStatus = STATUS_ERROR;
			}
		}		
	}
	
}
