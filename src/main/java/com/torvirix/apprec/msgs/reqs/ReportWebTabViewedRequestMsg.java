/*
 * Reports a tab view to a fixed path, adding only the server context to the base encoding; the
 * reply is a StatusResponseMsg.
 */
package com.torvirix.apprec.msgs.reqs;

import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.msgs.resps.StatusResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportWebTabViewedRequestMsg extends BaseRemoteRequestMsg {
	private String mstrServerContext;
	
	public ReportWebTabViewedRequestMsg(String strUserId, String strContext) {
		super("/m/stats/tab_viewed", strUserId);
		
		mstrServerContext = strContext;
	}

	@Override
	public JSONObject encode() throws JSONException { 
		JSONObject request = (JSONObject)super.encode();
		
		try {
			putServerContext(request, mstrServerContext);
		}catch(JSONException ex) {
			// On JSONException the trace is printed and null is returned instead of the request.
			ex.printStackTrace();
			request = null;
		}
		
		return request;
	}
	
	@Override
	public BaseRemoteResponseMsg newResponseMsg() {
		return new StatusResponseMsg();
	}
}
