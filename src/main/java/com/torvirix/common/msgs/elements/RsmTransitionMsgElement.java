package com.torvirix.common.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One transition of a remote state machine (an item of its "rbs" array): a name and the regular
 * expression that selects it, the same pair RsmReturnOutcomeMsgElement sends back.
 */
public class RsmTransitionMsgElement
		extends BaseRemoteMsgElement {
	// ========== SERVER JSON =========
	private static final String SERVER_PARAM_KEY = "k";
	private static final String SERVER_PARAM_VALUE = "re"; // Regular expression
	
	// ========== INSTANCE DATA =========
	private String mstrKey;
	private String mstrRegularExpression;
	
	@Override
	public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {
		JSONObject jsonFields = (JSONObject) jsonRaw;
		
		mstrKey = jsonFields.getString(SERVER_PARAM_KEY);
		mstrRegularExpression = jsonFields.getString(SERVER_PARAM_VALUE);
	}
}
