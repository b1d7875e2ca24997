package com.torvirix.common.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "next" step of a remote state machine, kept as the server sent it.
 */
public class RsmNextMsgElement
		extends BaseRemoteMsgElement {
	// ========== INSTANCE DATA =========
	private JSONObject mjsonNext;
	
	@Override
	public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {
		mjsonNext = (JSONObject) jsonRaw;
	}
}
