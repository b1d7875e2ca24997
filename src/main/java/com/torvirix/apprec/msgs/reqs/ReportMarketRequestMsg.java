/*
 * Reports a market visit for one package to a fixed path. encode adds the package name, the server
 * context and, when it is not negative, the time spent to the base encoding, and the reply is a
 * StatusResponseMsg.
 */
package com.torvirix.apprec.msgs.reqs;

import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.msgs.resps.StatusResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportMarketRequestMsg extends BaseRemoteRequestMsg {
	private static final String SERVER_PARAM_PNAME = "package_name";
	private static final String SERVER_PARAM_TIME_SPENT = "time_in_market";
	
	private String mstrServerContext;
	private String mstrPackageName;
	/**
	 * A negative value means no time is sent.
	 */
	private long mnTimeSpent;
	
	public ReportMarketRequestMsg(String strUserId, String strPackageName, String strServerContext, long nTimeSpent) {
		super("/m/appinfo/report_market", strUserId);
		
		mstrServerContext = strServerContext;
		mstrPackageName = strPackageName;
		mnTimeSpent = nTimeSpent;
	}

	@Override
	public JSONObject encode() throws JSONException { 
		JSONObject request = (JSONObject)super.encode();
		
		try {
			request.put(SERVER_PARAM_PNAME, mstrPackageName);
			putServerContext(request, mstrServerContext);
			
			// Zero is still sent; only values below zero, such as -1, leave time_in_market out.
			if(mnTimeSpent >= 0)
				request.put(SERVER_PARAM_TIME_SPENT, mnTimeSpent);
		}catch(JSONException ex) {
			ex.printStackTrace();
			// On JSONException the trace is printed and null is returned.
			request = null;
		}
		
		return request;
	}
	
	@Override
	public BaseRemoteResponseMsg newResponseMsg() {
		return new StatusResponseMsg();
	}
}
