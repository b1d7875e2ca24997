/*
 * Decodes one permission entry from a server JSON object: a required id, and whether the user
 * should be alerted about it.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPermissionMsgElement extends BaseRemoteMsgElement {
	
	/** Serialization parameters **/
	
	private static final String SERVER_PARAM_PERMISSION_ID = "id";
	
	private static final String SERVER_PARAM_ALERT_USER = "alert_user";
	
	/** Member locals **/
	
	private String mstrPermissionId = null;
	private boolean mbShouldAlertUser = false;
	
	/** Serialization **/
	
	@Override
	public void decode(Object objectData, BaseRemoteMsg msg) throws JSONException {
		
		JSONObject jsonFields = (JSONObject)objectData;
		
		// A missing id makes getString throw JSONException before the alert flag is read.
		mstrPermissionId = jsonFields.getString(SERVER_PARAM_PERMISSION_ID);
		// A missing alert_user means alert, so decode sets true even though the field starts as
		// false.
		mbShouldAlertUser = jsonFields.optBoolean(SERVER_PARAM_ALERT_USER, true);
		
	}
	
	/** Member Accessors **/
	
	public String getPermissionId() {
		return mstrPermissionId;
	}
	
	public boolean getShouldAlertUser() {
		return mbShouldAlertUser;
	}

}
