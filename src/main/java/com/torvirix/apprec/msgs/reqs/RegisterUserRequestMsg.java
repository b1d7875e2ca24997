/*
 * Registers a new user at a fixed path without a user id. encode nests the encoded profile element
 * under "user" and adds the install referrer when one is present, and the reply is read as a
 * RegisterUserResponseMsg. The upload listener is carried along unused by encode and is returned
 * by its getter.
 */
package com.torvirix.apprec.msgs.reqs;

import android.text.TextUtils;

import com.torvirix.apprec.model.UserMe;
import com.torvirix.apprec.msgs.elements.UserProfileUploadMsgElement;
import com.torvirix.apprec.msgs.resps.RegisterUserResponseMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterUserRequestMsg extends BaseRemoteRequestMsg {
	private static final String SERVER_PARAM_USER_PROFILE = "user";
	private static final String SERVER_PARAM_URL_INSTALL_REFERRER = "referrer";
	
	private UserProfileUploadMsgElement mupume;
	private String mstrUrlInstallReferrer;
	
	/**
	 * Not sent; kept only for getOnUserProfileUploadedListener.
	 */
	private UserMe.OnUserProfileUploadedListener mOnUserProfileUploaded;
	
	public RegisterUserRequestMsg(UserProfileUploadMsgElement upume, String strUrlInstallReferrer, UserMe.OnUserProfileUploadedListener onUserProfileUploaded) {
		super("/m/user/newuser", null);
		
		mupume = upume;
		mstrUrlInstallReferrer = strUrlInstallReferrer;
		mOnUserProfileUploaded = onUserProfileUploaded;
	}

	@Override
	public Object encode() throws JSONException { 
		JSONObject request = (JSONObject)super.encode();
		
		try {
			// The profile element's own encode may throw JSONException; that is caught below like
			// the puts, so any failure yields null.
			JSONObject jsonUrme = mupume.encode();
			request.put(SERVER_PARAM_USER_PROFILE, jsonUrme);
			
			// TextUtils.isEmpty is true for both null and "", so the referrer key is left out in
			// either case.
			if(!TextUtils.isEmpty(mstrUrlInstallReferrer))
				request.put(SERVER_PARAM_URL_INSTALL_REFERRER, mstrUrlInstallReferrer);
		}catch(JSONException ex) {
			ex.printStackTrace();
			request = null;
		}
		
		return request;
	}
	
	@Override
	public BaseRemoteResponseMsg newResponseMsg() {
		return new RegisterUserResponseMsg();
	}
	
	/*
	 * Public methods
	 */
	public UserMe.OnUserProfileUploadedListener getOnUserProfileUploadedListener() {
		return mOnUserProfileUploaded;
	}
}
