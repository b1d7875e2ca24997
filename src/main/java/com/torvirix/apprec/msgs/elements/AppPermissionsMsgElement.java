/*
 * Decodes the permissions of one package: its name plus a "permissions" array. Each array entry is
 * decoded as an AppPermissionMsgElement through a GenericSetMsgElement that getPermissions
 * returns.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;
import com.torvirix.common.msgs.elements.GenericSetMsgElement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppPermissionsMsgElement extends BaseRemoteMsgElement {
	/** Serialization parameters **/
	
	private static final String SERVER_PARAM_PACKAGE_NAME = "package_name";
	private static final String SERVER_PARAM_PERMISSIONS = "permissions";
	
	/** Member locals **/
	
	private String mstrPackageName = null;
	private GenericSetMsgElement<AppPermissionMsgElement> msetPermissions = null;

	/** Serialization **/
	
	@Override
	public void decode(Object objectData, BaseRemoteMsg msg) throws JSONException {
		
		JSONObject jsonFields = (JSONObject)objectData;
		
		// Both keys are required: getString and getJSONArray throw JSONException when a key is
		// missing, which leaves the set null on a fresh instance.
		mstrPackageName = jsonFields.getString(SERVER_PARAM_PACKAGE_NAME);
		
		JSONArray array = jsonFields.getJSONArray(SERVER_PARAM_PERMISSIONS);
		if (array != null) {
			// Each decode builds a new set, so decoding again replaces the earlier permissions
			// instead of adding to them.
			msetPermissions = new GenericSetMsgElement<AppPermissionMsgElement>(AppPermissionMsgElement.class);
			msetPermissions.decode(array, this);
		}
		
	}
	
	/** Member Accessors **/
	
	public String getPackageName() {
		return mstrPackageName;
	}
	
	public GenericSetMsgElement<AppPermissionMsgElement> getPermissions() {
		return msetPermissions;
	}
	
}
