package com.torvirix.common.http;

import org.json.JSONObject;

/**
 * Receives the outcome of HttpPostHelper.post(): setResult() is called on the pool thread with the
 * reply (null when no attempt gave a JSON object), then processResult() on the UI thread when the
 * post had a parent activity, else on the pool thread.
 */
public abstract class HttpPostCallback {
	protected JSONObject mRes;
	
	public void setResult(JSONObject res) {
		mRes = res;
	}
	
	public abstract void processResult();
}
