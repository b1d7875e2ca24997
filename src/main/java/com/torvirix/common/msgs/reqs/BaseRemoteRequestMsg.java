package com.torvirix.common.msgs.reqs;

import android.text.TextUtils;

import com.torvirix.common.http.HttpPostHelper;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request posted by GenericController to the server name plus getRequestUrl(). encode() gives the
 * base fields: "uid" when a user id was given. HttpPostHelper adds "ver" and, on a retry, "retry".
 * Timeout, backoff and retry count start at HttpPostHelper's defaults.
 */
public abstract class BaseRemoteRequestMsg extends BaseRemoteMsg {
	
	private static final String SERVER_PARAM_USER_ID = "uid";
	private static final String SERVER_PARAM_SERVER_CONTEXT = "context";
	
	private String mstrRequestUrl;
	private String mstrUserId;
	
	private int mnTimeout = HttpPostHelper.DEFAULT_TIMEOUT;
	private int mnBackoffTimeout = HttpPostHelper.DEFAULT_BACKOFF;
	private int mnRetryCount = HttpPostHelper.DEFAULT_RETRY_COUNT;
	
	public BaseRemoteRequestMsg(String strRequestUrl, String strUserId) {
		mstrRequestUrl = strRequestUrl;
		mstrUserId = strUserId;
	}
	
	@Override
	public Object encode() throws JSONException {
		JSONObject request = new JSONObject();
		
		if (mstrUserId != null)
			request.put(SERVER_PARAM_USER_ID, mstrUserId);
		
		return request;
	}
	
	// A request is only sent, never read back.
	@Override
	public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {}
	
	/**
	 * Returns the reply to decode this request's answer into, or null when none is read.
	 */
	public abstract BaseRemoteResponseMsg newResponseMsg();
	
	/**
	 * Puts the server context (the click context a screen or page gave) under "context"; a null or
	 * empty context is left out.
	 */
	public void putServerContext(JSONObject request, String strServerContext) throws JSONException {
		if (!TextUtils.isEmpty(strServerContext))
			request.put(SERVER_PARAM_SERVER_CONTEXT, strServerContext);
	}
	
	public String getRequestUrl() {
		return mstrRequestUrl;
	}
	
	public int getTimeout() {
		return mnTimeout;
	}
	
	public void setTimeout(int nTimeout) {
		mnTimeout = nTimeout;
	}
	
	public int getBackoffTimeout() {
		return mnBackoffTimeout;
	}
	
	public int getRetryCount() {
		return mnRetryCount;
	}
	
	public void setRetryCount(int nRetryCount) {
		mnRetryCount = nRetryCount;
	}
}
