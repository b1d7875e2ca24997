/*
 * Caches one server response with the current user's attributes, fetched for the user id held by
 * mUserMe and tagged with the server context given at construction. loadResponse marks the slot as
 * requested and starts the fetch. The callback then stores the response with no expiry or records
 * an error for the same id. Responses never expire, always count as complete, and need no copying
 * or cleanup between loads.
 */
package com.torvirix.apprec.model;

import com.torvirix.apprec.msgs.reqs.GetUserMeAttributesRequestMsg;
import com.torvirix.apprec.msgs.resps.GetUserMeAttributesResponseMsg;
import com.torvirix.common.GenericController;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.TiLog;

public class UserMeResponseCache extends ServerResponseCache
{
	public static final int ID_RESPONSE_USER_ME_ATTRIBUTES = 0;
	
	private static final String MODULE_NAME = "UserMeResponseCache";
	private static final int MAX_CACHED_RESPONSES = 1;
	
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	
	/**
	 * Sent with every attributes request made by requestUserMeAttributes.
	 */
	private String mstrServerContext;
	
	public UserMeResponseCache(String strServerContext)
	{
		super(MAX_CACHED_RESPONSES);
		
		mstrServerContext = strServerContext;
	}
	
	@Override
	protected long getExpiresInMillis(int nId, BaseRemoteMsg response)
	{
		// Long.MAX_VALUE means a cached response never expires.
		return Long.MAX_VALUE;
	}

	@Override
	protected void loadResponse(int nId)
	{
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
				"loadResponse() with nId=%d", nId);
		
		CachedResponse cr = marCachedResponses[nId];
		
		// The state is set before the fetch starts, so the slot reads as requested while the reply
		// is pending.
		cr.setState(State.STATE_RESPONSE_REQUESTED);
		
		switch (nId)
		{
		case ID_RESPONSE_USER_ME_ATTRIBUTES:
			requestUserMeAttributes();
			break;
			
		default:
			break;
		}
	}
	
	private void requestUserMeAttributes()
	{
		// The id is read at request time, so the request uses whatever user id is stored then.
		String strUserId = mUserMe.getUserId();
		
		GetUserMeAttributesRequestMsg msgRequest = new GetUserMeAttributesRequestMsg(strUserId, mstrServerContext);
		GenericController.fetch(
				mContext,
				null,
				null,
				msgRequest,
				mOnUserMeAttributes);
	}

	private GenericController.OnFetchResponse mOnUserMeAttributes = new GenericController.OnFetchResponse()
	{
		@Override
		public void onResponse(
				BaseRemoteResponseMsg msgResponse, 
				BaseRemoteRequestMsg msgRequest)
		{
			GetUserMeAttributesResponseMsg response = (GetUserMeAttributesResponseMsg) msgResponse;
			
			updateResponse(ID_RESPONSE_USER_ME_ATTRIBUTES, response, Long.MAX_VALUE);
		}

		@Override
		public void onError(
				BaseRemoteResponseMsg msgResponse, 
				BaseRemoteRequestMsg msgRequest)
		{
			// Records the failure for this id with a null response.
			updateResponseError(ID_RESPONSE_USER_ME_ATTRIBUTES, null);
		}
	};	

	@Override
	protected boolean getIsResponseComplete(int nId, BaseRemoteMsg response)
	{
		// Always complete
		return true;
	}

	@Override
	protected void copyValuesFromPreviousResponse(
			BaseRemoteMsg responseOld, 
			BaseRemoteMsg responseNew)
	{
		//	No-op
	}

	@Override
	protected void clearErroneousResponse(BaseRemoteMsg response)
	{
		//	No-op
	}
}
