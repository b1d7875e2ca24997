/*
 * Reports the outcome of an action to a fixed path. Beside the action type and token, encode
 * builds a nested "fb_response" object. Its "status" comes from getResponseTypeAsString and its
 * "params" from getResponseParametersAsJson, and each key is left out when its helper returns
 * null. When no exception occurs the nested object is always added, even if it ends up empty. The
 * reply is a StatusResponseMsg.
 */
package com.torvirix.apprec.msgs.reqs;

import android.os.Bundle;
import android.text.TextUtils;

import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.msgs.resps.StatusResponseMsg;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportFacebookResponseRequestMsg extends BaseRemoteRequestMsg {
	/**
	 * Codes 0, 1 and 2 that the constructor expects in nFacebookResponseType; each maps to one
	 * status string.
	 */
	public static final int TYPE_RESPONSE_SUCCESS = 0;
	public static final int TYPE_RESPONSE_CANCEL = TYPE_RESPONSE_SUCCESS + 1;
	public static final int TYPE_RESPONSE_ERROR = TYPE_RESPONSE_CANCEL + 1;
	
	private static final String SERVER_PARAM_ACTION_TYPE = "action_type";
	private static final String SERVER_PARAM_ACTION_TOKEN = "client_token";
	private static final String SERVER_PARAM_FACEBOOK_RESPONSE = "fb_response";
	private static final String SERVER_PARAM_FACEBOOK_RESPONSE_TYPE = "status";
	private static final String SERVER_PARAM_FACEBOOK_RESPONSE_PARAMS = "params";
	
	private String mstrActionType;
	private String mstrActionToken;
	/**
	 * Should be one of the TYPE_RESPONSE_ codes; any other value sends no status.
	 */
	private int mnFacebookResponseType;
	private Bundle mbundleFacebookResponseParameters;
	
	public ReportFacebookResponseRequestMsg(
			String strUserId, 
			String strActionType, 
			String strActionToken, 
			int nFacebookResponseType, 
			Bundle bundleFacebookResponseParameters) {
		super("/m/fb/report_fb_response", strUserId);
		
		mstrActionType = strActionType;
		mstrActionToken = strActionToken;
		mnFacebookResponseType = nFacebookResponseType;
		mbundleFacebookResponseParameters = bundleFacebookResponseParameters;
	}

	@Override
	public JSONObject encode() throws JSONException { 
		JSONObject request = (JSONObject)super.encode();
		
		try {
			request.put(SERVER_PARAM_ACTION_TYPE, mstrActionType);
			request.put(SERVER_PARAM_ACTION_TOKEN, mstrActionToken);
			
			JSONObject jsonResponse = new JSONObject();
			
			// For example, a value of 1 gives "cancel", while a value of 5 matches no case,
			// returns null, and no status key is written.
			String strResponseType = getResponseTypeAsString();
			if(!TextUtils.isEmpty(strResponseType))
				jsonResponse.put(SERVER_PARAM_FACEBOOK_RESPONSE_TYPE, strResponseType);

			// Null only when no Bundle was given, so no "params" key is sent; an empty Bundle
			// gives an empty params object.
			JSONObject jsonParameters = getResponseParametersAsJson();
			if(jsonParameters != null)
				jsonResponse.put(SERVER_PARAM_FACEBOOK_RESPONSE_PARAMS, jsonParameters);
			
			request.put(SERVER_PARAM_FACEBOOK_RESPONSE, jsonResponse);
		}catch(JSONException ex) {
			// A JSONException from either helper or any put is printed, and encode returns null.
			ex.printStackTrace();
			request = null;
		}
		
		return request;
	}
	
	/*
	 * Private methods
	 */
	private String getResponseTypeAsString() {
		String strResponseType = null;
		// Codes outside 0 to 2 match no case and leave the result null.
		switch(mnFacebookResponseType) {
		case TYPE_RESPONSE_SUCCESS:
			strResponseType = "success";
			break;
		case TYPE_RESPONSE_CANCEL:
			strResponseType = "cancel";
			break;
		case TYPE_RESPONSE_ERROR:
			strResponseType = "error";
			break;
		}
		
		return strResponseType;
	}
	
	private JSONObject getResponseParametersAsJson() throws JSONException {
		JSONObject jsonParameters = null;
		
		// Returns null only when the Bundle itself is null; otherwise each key is copied into a
		// new JSONObject.
		if(mbundleFacebookResponseParameters != null) {
			jsonParameters = new JSONObject();
			
			Set<String> setKeys = mbundleFacebookResponseParameters.keySet();
			for(String strKey : setKeys) {
				// getString yields null for a value that is not a String, and putting a null value
				// leaves the key out, so only string entries reach the server.
				String strValue = mbundleFacebookResponseParameters.getString(strKey);
				jsonParameters.put(strKey, strValue);
			}
		}
		
		return jsonParameters;
	}

	/*
	 * Overridden methods
	 */
	@Override
	public BaseRemoteResponseMsg newResponseMsg() {
		return new StatusResponseMsg();
	}
}
