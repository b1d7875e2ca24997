/*
 * Asks a fixed path for another user's info. encode adds the peer's id under "other_uid" and the
 * server context to the base encoding, and the reply is read as a PeerInfoResponseMsg.
 */
package com.torvirix.apprec.msgs.reqs;

import com.torvirix.apprec.msgs.resps.PeerInfoResponseMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerInfoRequestMsg extends BaseRemoteRequestMsg {
	private static final String SERVER_PARAM_PEER_UID = "other_uid";
	
	private String mstrPeerUserId, mstrServerContext;
	
	public PeerInfoRequestMsg(String strUserId, String strPeerUserId, String strServerContext) {
		super("/m/applist/otheruserinfo", strUserId);
		
		mstrPeerUserId = strPeerUserId;
		mstrServerContext = strServerContext;
	}

	@Override
	public JSONObject encode() throws JSONException { 
		JSONObject request = (JSONObject)super.encode();
		
		try {
			request.put(SERVER_PARAM_PEER_UID, mstrPeerUserId);
			putServerContext(request, mstrServerContext);
		}catch(JSONException ex) {
			ex.printStackTrace();
			request = null;
		}
		
		return request;
	}
	
	@Override
	public BaseRemoteResponseMsg newResponseMsg() {
		return new PeerInfoResponseMsg();
	}
}
