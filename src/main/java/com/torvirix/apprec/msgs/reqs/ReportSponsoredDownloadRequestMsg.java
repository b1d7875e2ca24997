/*
 * Reports the result of a sponsored download to a fixed path. encode adds the server context,
 * package name, hop count and duration, then the original and last redirect URLs when they are
 * non-empty, and finally the status. The reply is a StatusResponseMsg.
 */
package com.torvirix.apprec.msgs.reqs;

import android.text.TextUtils;

import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.msgs.resps.StatusResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportSponsoredDownloadRequestMsg extends BaseRemoteRequestMsg {
	/**
	 * Codes passed in as nStatus and sent unchanged under "status"; encode does not check that the
	 * value is one of these.
	 */
	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_TIMEOUT = 1;
	public static final int STATUS_INVALID_URL = 2;
	
	private static final String SERVER_PARAM_PACKAGE_NAME = "package_name";
	private static final String SERVER_PARAM_HOP_COUNT = "hops";
	private static final String SERVER_PARAM_DURATION = "duration";
	private static final String SERVER_PARAM_URL_ORIGINAL = "original_url";
	private static final String SERVER_PARAM_URL_LAST_REDIRECT = "last_redirect_url";
	private static final String SERVER_PARAM_URL_STATUS = "status";
	
	private String mstrServerContext;
	private String mstrPackageName;
	/**
	 * Sent as given, including zero.
	 */
	private int mnHopCount;
	private long mnDuration;
	private String mstrUrlOriginal;
	private String mstrUrlLastRedirect;
	private int mnStatus;
	
	public ReportSponsoredDownloadRequestMsg(
			String strUserId, 
			String strServerContext,
			String strPackageName,
			int nHopCount,
			long nDuration,
			String strUrlOriginal,
			String strUrlLastRedirect,
			int nStatus) {
		super("/m/stats/report_sponsored", strUserId);
		
		mstrServerContext = strServerContext;
		mstrPackageName = strPackageName;
		mnHopCount = nHopCount;
		mnDuration = nDuration;
		mstrUrlOriginal = strUrlOriginal;
		mstrUrlLastRedirect = strUrlLastRedirect;
		mnStatus = nStatus;
	}

	@Override
	public JSONObject encode() throws JSONException { 
		JSONObject request = (JSONObject)super.encode();
		
		try {
			// The context goes in first; a failure here or in any later put skips the remaining
			// keys and encode returns null.
			putServerContext(request, mstrServerContext);
			request.put(SERVER_PARAM_PACKAGE_NAME, mstrPackageName);
			request.put(SERVER_PARAM_HOP_COUNT, mnHopCount);
			request.put(SERVER_PARAM_DURATION, mnDuration);
		
			// A null or empty URL leaves its key out; for example, a null last redirect gives a
			// body with no last_redirect_url.
			if(!TextUtils.isEmpty(mstrUrlOriginal))
				request.put(SERVER_PARAM_URL_ORIGINAL, mstrUrlOriginal);

			if(!TextUtils.isEmpty(mstrUrlLastRedirect))
				request.put(SERVER_PARAM_URL_LAST_REDIRECT, mstrUrlLastRedirect);

			// Status is always written, after the optional URLs.
			request.put(SERVER_PARAM_URL_STATUS, mnStatus);
		}catch(JSONException ex) {
			ex.printStackTrace();
			request = null;
		}
		
		return request;
	}

	@Override
	public BaseRemoteResponseMsg newResponseMsg() {
		return new StatusResponseMsg();
	}
}
