/*
 * Caches a single web panorama response fetched from the server. loadResponse marks the slot as
 * requested and sends a request built from the display metrics, device settings, endpoint and
 * server context given to the constructor, plus the current user's id. The fetch callback stores
 * either the response or an error in the same slot. Every response counts as complete, nothing is
 * copied between responses, and a stored response never expires.
 */
package com.torvirix.apprec.model;

import android.util.Log;

import com.torvirix.apprec.msgs.elements.DisplayMetricsMsgElement;
import com.torvirix.apprec.msgs.elements.SettingsDeviceMsgElement;
import com.torvirix.apprec.msgs.reqs.GetWebPanoramaRequestMsg;
import com.torvirix.apprec.msgs.resps.GetWebPanoramaResponseMsg;
import com.torvirix.common.GenericController;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.TiLog;

public class WebPanoramaResponseCache extends ServerResponseCache {

	/**
	 * Used only as the log tag.
	 */
	private static final String MODULE_NAME = "WebPanoramaActivityResponseCache";
	private static final int MAX_CACHED_RESPONSES = 1;

	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

	// Identifiers to distinguish between the responses in the cache:
	//
	public static final int ID_RESPONSE_GET_WEB_PANORAMA = 0;


	private DisplayMetricsMsgElement mdmme;
	private SettingsDeviceMsgElement msdme;
	private String mstrRequestEndpoint;
	private String mstrServerContext;
	
	public WebPanoramaResponseCache(DisplayMetricsMsgElement dmme,
			SettingsDeviceMsgElement sdme, String strRequestEndpoint,
			String strServerContext) {
		super(MAX_CACHED_RESPONSES);

		mdmme = dmme;
		msdme = sdme;
		mstrRequestEndpoint = strRequestEndpoint;
		mstrServerContext = strServerContext;
		
	}

	@Override
	protected void clearErroneousResponse(BaseRemoteMsg response) {
		// Nothing to do here.

	}

	@Override
	protected void loadResponse(int nId) {
		TiLog.p(LOG_BITMASK, Log.VERBOSE, MODULE_NAME, "loadResponse() with nId=%d", nId);

		CachedResponse cr = marCachedResponses[nId];
		// The slot is marked as requested before the fetch starts. The callbacks later replace
		// this state via updateResponse or updateResponseError.
		cr.setState(State.STATE_RESPONSE_REQUESTED);

		// Initiate a load of the required response.
		//
		switch (nId) {
			// This is the only id handled. Any other id is left in the requested state with no
			// fetch sent.
			case ID_RESPONSE_GET_WEB_PANORAMA:
				requestGetWebPanorama();
				break;
		}


	}
	
	/**
	 * The user id is read from mUserMe each time a request is built, not when the cache is
	 * constructed.
	 */
	private void requestGetWebPanorama() {
		
		// Create a request message to feed to the server.
		String strUserId = mUserMe.getUserId();
		GetWebPanoramaRequestMsg msgRequest
						= new GetWebPanoramaRequestMsg(mstrRequestEndpoint,
									strUserId, mdmme, msdme, mstrServerContext);

		// We wish the special number of retries and timeout
		msgRequest.setTimeout(45000);
		// Together with the 45000 timeout above, this replaces the request's default timeout and
		// retry count.
		msgRequest.setRetryCount(1);

		// The result arrives asynchronously through mOnGetWebPanoramaResponse, not as a return
		// value.
		GenericController.fetch(mContext, null, null, msgRequest, mOnGetWebPanoramaResponse);
	}

	@Override
	protected boolean getIsResponseComplete(int nId, BaseRemoteMsg response) {
		// Any response is considered complete.

		return true;
	}

	@Override
	protected void copyValuesFromPreviousResponse(BaseRemoteMsg responseOld,
			BaseRemoteMsg responseNew) {
		// Nothing to do

	}

	/**
	 * This matches the Long.MAX_VALUE that the response callback passes to updateResponse.
	 */
	@Override
	protected long getExpiresInMillis(int nId, BaseRemoteMsg response) {
		// We grant very long time for expiration.

		return Long.MAX_VALUE;
	}

    private GenericController.OnFetchResponse mOnGetWebPanoramaResponse
    	= new GenericController.OnFetchResponse() {

		@Override
		public void onResponse(BaseRemoteResponseMsg msgResponse,
				BaseRemoteRequestMsg msgRequest) {

			// The cast relies on the fetch for a GetWebPanoramaRequestMsg delivering a
			// GetWebPanoramaResponseMsg.
			final GetWebPanoramaResponseMsg response
				= (GetWebPanoramaResponseMsg) msgResponse;

			updateResponse(ID_RESPONSE_GET_WEB_PANORAMA, response, Long.MAX_VALUE);

		}

		@Override
		public void onError(BaseRemoteResponseMsg msgResponse,
				BaseRemoteRequestMsg msgRequest) {

			// The failed response is not stored; null is passed in its place.
			updateResponseError(ID_RESPONSE_GET_WEB_PANORAMA, null);

		}

	};

}
