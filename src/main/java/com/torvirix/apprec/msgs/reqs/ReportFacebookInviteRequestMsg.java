/*
 * Reports invited contacts to a fixed path. encode adds the ids as a JSON array under "friends"
 * and the action token under "client_token" to the base encoding, and the reply is a
 * StatusResponseMsg.
 */
package com.torvirix.apprec.msgs.reqs;

import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.msgs.resps.StatusResponseMsg;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportFacebookInviteRequestMsg extends BaseRemoteRequestMsg {
	private static final String SERVER_PARAM_INVITEES = "friends";
	private static final String SERVER_PARAM_ACTION_TOKEN = "client_token";
	
	/**
	 * Held by reference, so changes the caller makes to this collection before encode runs show up
	 * in what is sent.
	 */
	private Collection<String> mclctInviteeFacebookIds;
	private String mstrActionToken;
	
	public ReportFacebookInviteRequestMsg(String strUserId, Collection<String> clctInviteeFacebookIds, String strActionToken) {
		super("/m/fb/invited", strUserId);
		
		mclctInviteeFacebookIds = clctInviteeFacebookIds;
		mstrActionToken = strActionToken;
	}

	@Override
	public JSONObject encode() throws JSONException { 
		JSONObject request = (JSONObject)super.encode();
		
		try {
			// Each element of the collection becomes one array entry, in the collection's
			// iteration order.
			JSONArray jsonInvitees = new JSONArray(mclctInviteeFacebookIds);
			request.put(SERVER_PARAM_INVITEES, jsonInvitees);
			request.put(SERVER_PARAM_ACTION_TOKEN, mstrActionToken);
		}catch(JSONException ex) {
			// On JSONException the trace is printed and null is returned.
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
