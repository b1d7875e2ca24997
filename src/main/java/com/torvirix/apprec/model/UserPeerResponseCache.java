package com.torvirix.apprec.model;

import android.util.Log;

import com.torvirix.apprec.msgs.reqs.PeerInfoRequestMsg;
import com.torvirix.apprec.msgs.resps.PeerInfoResponseMsg;
import com.torvirix.common.GenericController;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.TiLog;

public class UserPeerResponseCache extends ServerResponseCache {

	private static final String MODULE_NAME = "UserPeerResponseCache";
	private static final int MAX_CACHED_RESPONSES = 1;

	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

	// Identifiers to distinguish between the responses in the cache:
	//
	public static final int ID_RESPONSE_PEER_INFO = 0;


	private String mstrPeerUserId;
	private String mstrServerContext;
	
	public UserPeerResponseCache(String strPeerUserId, String strServerContext) {
		super(MAX_CACHED_RESPONSES);
		
		mstrPeerUserId = strPeerUserId;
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
		cr.setState(State.STATE_RESPONSE_REQUESTED);

		// Initiate a load of the required response.
		//
		switch (nId) {
			case ID_RESPONSE_PEER_INFO:
				requestPeerInfo();
				break;
		}

	}
	
	private void requestPeerInfo()
	{
		// Create a request message to get the peer's information
		String strUserId = mUserMe.getUserId();
		PeerInfoRequestMsg request = new PeerInfoRequestMsg(strUserId,
											mstrPeerUserId, mstrServerContext);
		GenericController.fetch(mContext, null, null, request, mOnPeerInfoResponse);
	}

	@Override
	protected boolean getIsResponseComplete(int nId, BaseRemoteMsg response) {
		// Any response is considered complete.

		return true;
	}

	@Override
	protected void copyValuesFromPreviousResponse(BaseRemoteMsg responseOld,
			BaseRemoteMsg responseNew) {
		// There are no previous values to copy to the new response.
		// The old value is overwritten entirely when we get a new value.

	}

	@Override
	protected long getExpiresInMillis(int nId, BaseRemoteMsg response) {
		// We don't expire the response.
		// We store just one copy of the response.

		return Long.MAX_VALUE;
	}

    private GenericController.OnFetchResponse mOnPeerInfoResponse
    	= new GenericController.OnFetchResponse() {

		@Override
		public void onResponse(BaseRemoteResponseMsg msgResponse,
				BaseRemoteRequestMsg msgRequest) {

			final PeerInfoResponseMsg response
				= (PeerInfoResponseMsg) msgResponse;

			updateResponse(ID_RESPONSE_PEER_INFO, response, Long.MAX_VALUE);

		}

		@Override
		public void onError(BaseRemoteResponseMsg msgResponse,
				BaseRemoteRequestMsg msgRequest) {

			updateResponseError(ID_RESPONSE_PEER_INFO, null);

		}

	};

	
}
