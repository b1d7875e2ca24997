/*
 * Shares a package with another user at a fixed path. encode adds the other user's id and the
 * package name to the base encoding, plus the context when one is given, and the reply is a
 * StatusResponseMsg.
 */
package com.torvirix.apprec.msgs.reqs;

import android.text.TextUtils;

import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.msgs.resps.StatusResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareAppWithPeerRequestMsg extends BaseRemoteRequestMsg {
	private static final String SERVER_PARAM_OTHER_USER_UID = "other_uid";
	private static final String SERVER_PARAM_PACKAGE_NAME = "package_name";
	
	private String mstrOtherUserId;
	private String mstrPackageName;
	/**
	 * Sent under a literal "context" key, not through putServerContext as the other requests do.
	 */
	private String mstrContext;
	
	public ShareAppWithPeerRequestMsg(String strUserId, String strOtherUserId, String strPackageName, String strContext) {
		super("/m/appinfo/share", strUserId);
		
		mstrOtherUserId = strOtherUserId;
		mstrPackageName = strPackageName;
		mstrContext = strContext;
	}

	@Override
	public JSONObject encode() throws JSONException { 
		JSONObject request = (JSONObject)super.encode();
		
		try {
			request.put(SERVER_PARAM_OTHER_USER_UID, mstrOtherUserId);
			request.put(SERVER_PARAM_PACKAGE_NAME, mstrPackageName);
			
			// A null or empty context leaves the key out entirely.
			if(!TextUtils.isEmpty(mstrContext))
				request.put("context", mstrContext);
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
