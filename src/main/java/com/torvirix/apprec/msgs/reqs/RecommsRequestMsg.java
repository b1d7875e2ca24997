/*
 * Asks a fixed path for recommendations, sending a count, the current time and the local zone
 * offset.
 */
package com.torvirix.apprec.msgs.reqs;

import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommsRequestMsg extends BaseRemoteRequestMsg {
	private static final String SERVER_PARAM_TIME = "time";
	private static final String SERVER_PARAM_TIMEZONE = "timezone";
	private static final String SERVER_PARAM_N = "n";
	
	private Date mtimeNow;
	
	public RecommsRequestMsg(String strUserId, Date timeNow) {
		super("/m/recom/get", strUserId);
		
		mtimeNow = timeNow;
	}

	@Override
	public JSONObject encode() { 
		// Starts from an empty JSONObject rather than the base encoding, so the body carries only
		// the three fields below.
		JSONObject request = new JSONObject();
		
		try {
			request.put(SERVER_PARAM_N, 20);
			// The time goes in milliseconds since the epoch; getTimezoneOffset gives minutes, for
			// example -60 for a zone one hour ahead of UTC.
			request.put(SERVER_PARAM_TIME, mtimeNow.getTime());
			request.put(SERVER_PARAM_TIMEZONE, mtimeNow.getTimezoneOffset());
		}catch(JSONException ex) {
			// On JSONException the trace is printed and null is returned.
			ex.printStackTrace();
			request = null;
		}
		
		return request;
	}

	@Override
	public BaseRemoteResponseMsg newResponseMsg() {
		// No response object is supplied for this request, so this returns null.
		return null;
	}
}
