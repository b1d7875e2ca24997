/*
 * Asks a fixed path to remove a follower. encode adds the friend's id under "fuid" to the base
 * encoding, and the reply is read as a RemoveFollowerResponseMsg.
 */
package com.torvirix.apprec.msgs.reqs;

import com.torvirix.apprec.msgs.resps.RemoveFollowerResponseMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveFollowerRequestMsg extends BaseRemoteRequestMsg {
	private static final String SERVER_PARAM_FRIEND_UID = "fuid";
	
	private String mstrFriendUid;
	
	public RemoveFollowerRequestMsg(String strUserId, String strFriendUid) {
		super("/m/user/remove_follower", strUserId);
		
		mstrFriendUid = strFriendUid;
	}

	@Override
	public JSONObject encode() throws JSONException { 
		JSONObject request = (JSONObject)super.encode();
		
		try {
			request.put(SERVER_PARAM_FRIEND_UID, mstrFriendUid);
		}catch(JSONException ex) {
			// On JSONException the trace is printed and null is returned in place of the request.
			ex.printStackTrace();
			request = null;
		}
		
		return request;
	}
	
	@Override
	public BaseRemoteResponseMsg newResponseMsg() {
		return new RemoveFollowerResponseMsg();
	}
}
