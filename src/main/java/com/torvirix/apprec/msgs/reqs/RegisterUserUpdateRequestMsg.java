/*
 * Has the same shape as the new-user request but targets the update path. encode nests the encoded
 * profile under "user" with no referrer, and the reply is read as a RegisterUserUpdateResponseMsg.
 * Both the profile element and the listener can be read back through getters.
 */
package com.torvirix.apprec.msgs.reqs;

import com.torvirix.apprec.model.UserMe;
import com.torvirix.apprec.msgs.elements.UserProfileUploadMsgElement;
import com.torvirix.apprec.msgs.resps.RegisterUserUpdateResponseMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserUpdateRequestMsg extends BaseRemoteRequestMsg {
	private static final String SERVER_PARAM_USER_PROFILE = "user";
	
	private UserProfileUploadMsgElement mupume;
	private UserMe.OnUserProfileUploadedListener mOnUserProfileUploaded;
	
	public RegisterUserUpdateRequestMsg(UserProfileUploadMsgElement upume, UserMe.OnUserProfileUploadedListener onUserProfileUploaded) {
		// Passes a null user id to the base class, as the registration request does.
		super("/m/user/update", null);
		
		mupume = upume;
		mOnUserProfileUploaded = onUserProfileUploaded;
	}
	
	@Override
	public Object encode() throws JSONException { 
		JSONObject request = (JSONObject)super.encode();
		
		try {
			// A JSONException from the element's encode or from the put is caught below, and
			// encode then returns null.
			JSONObject jsonUrme = mupume.encode();
			request.put(SERVER_PARAM_USER_PROFILE, jsonUrme);
		}catch(JSONException ex) {
			ex.printStackTrace();
			request = null;
		}
		
		return request;
	}
	
	@Override
	public BaseRemoteResponseMsg newResponseMsg() {
		return new RegisterUserUpdateResponseMsg();
	}
	
	/*
	 * Public methods
	 */
	public UserProfileUploadMsgElement getUserProfileUpload() {
		// Returns the same element instance given to the constructor, not a copy.
		return mupume;
	}
	
	public UserMe.OnUserProfileUploadedListener getOnUserProfileUploadedListener() {
		return mOnUserProfileUploaded;
	}
}
