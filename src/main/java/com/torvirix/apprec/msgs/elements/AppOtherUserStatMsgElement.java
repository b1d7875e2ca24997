/*
 * Reads how many thanks a user received from a nested "thanks_received" object in a server reply.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;

import org.json.JSONException;
import org.json.JSONObject;

public class AppOtherUserStatMsgElement extends BaseRemoteMsgElement{

	public static final int INVALID_RANGE_VALUE = -1;


	private static final String SERVER_PARAM_THANKS_RECEIVED = "thanks_received";

	private static final String SERVER_PARAM_VALUE = "value";

	private int	mnThanksReceived;

	@Override
	public void decode(Object objectData, BaseRemoteMsg msg) throws JSONException {
		JSONObject jsonFields = (JSONObject)objectData;

		JSONObject jsonObjthanksReceived = jsonFields.optJSONObject(SERVER_PARAM_THANKS_RECEIVED);
		// If the nested object is absent, the count keeps its previous value (0 on a fresh
		// instance); if the object lacks "value", the count becomes -1.
		if(jsonObjthanksReceived != null)
		mnThanksReceived = jsonObjthanksReceived.optInt(SERVER_PARAM_VALUE, INVALID_RANGE_VALUE);
	}

	public int getThanksReceived()
	{
		return mnThanksReceived;
	}


}
