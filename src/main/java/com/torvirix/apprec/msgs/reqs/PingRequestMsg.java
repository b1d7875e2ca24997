/*
 * Sends a bare request to the ping path with no user id; encode returns the base encoding
 * unchanged.
 */
package com.torvirix.apprec.msgs.reqs;

import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class PingRequestMsg extends BaseRemoteRequestMsg {
	public PingRequestMsg() {
		super("/m/ping", null);
	}

	@Override
	public JSONObject encode() throws JSONException { 
		JSONObject request = (JSONObject)super.encode();
		
		return request;
	}
	
	@Override
	public BaseRemoteResponseMsg newResponseMsg() {
		// No response object is created for a ping, so this returns null.
		return null;
	}
}
