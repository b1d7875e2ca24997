/*
 * Holds a server context and an opaque closure object for one request. encode adds the context to
 * the base encoding, and newResponseMsg pairs the request with a JsBaseResponseMsg.
 */
package com.torvirix.apprec.msgs.reqs;

import com.torvirix.apprec.msgs.resps.JsBaseResponseMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class JsBaseRequestMsg extends BaseRemoteRequestMsg {
	/**
	 * Public path constants that callers pass in as strRequstUrl; the class itself never picks
	 * one.
	 */
	public static final String JS_URL_GET_FRIENDS = "/m/fh/gf";
	public static final String JS_URL_SHARE = "/m/fh/s";
	public static final String JS_URL_INVITE_TO = "/m/fh/it";
	public static final String JS_URL_INVITE_SUGGEST = "/m/fh/is";
	
	private String mstrServerContext;
	/**
	 * Never sent; encode ignores it and only getClosure hands it back.
	 */
	private Object mobjClosure;
	
	public JsBaseRequestMsg(String strRequstUrl, String strUserId, String strServerContext, Object objClosure) {
		super(strRequstUrl, strUserId);
		
		mstrServerContext = strServerContext;
		mobjClosure = objClosure;
	}

	/*
	 * Overridden methods
	 */
	@Override
	public JSONObject encode() throws JSONException { 
		// Unlike the other request classes here, a JSONException from putServerContext is not
		// caught, so it reaches the caller instead of turning into a null result.
		JSONObject request = (JSONObject)super.encode();		
		putServerContext(request, mstrServerContext);
		
		return request;
	}

	@Override
	public BaseRemoteResponseMsg newResponseMsg() {
		return new JsBaseResponseMsg();
	}

	/*
	 * Public methods
	 */
	public Object getClosure() {
		return mobjClosure;
	}
}
