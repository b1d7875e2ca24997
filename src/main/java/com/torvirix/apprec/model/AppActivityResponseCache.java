/*
 * Caches one app-info response in a single-slot ServerResponseCache. loadResponse marks the slot
 * as requested and sends an AppInfoRequestMsg. The request is built from the values captured at
 * construction plus the current user's id. The fetch callback then stores the response with no
 * expiry, or stores a null response on error.
 */
package com.torvirix.apprec.model;

import com.torvirix.apprec.msgs.reqs.AppInfoRequestMsg;
import com.torvirix.apprec.msgs.resps.AppInfoResponseMsg;
import com.torvirix.common.GenericController;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.TiLog;

public class AppActivityResponseCache extends ServerResponseCache {
	
	private static final String MODULE_NAME = "AppActivityResponseCache";
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	
	/**
	 * Cached application info response
	 */
	public static final int ID_RESPONSE_APPLICATION_INFO = 0;	
	
	/**
	 * Max number of cached responses
	 */
	private static final int MAX_CACHED_RESPONSES = 1;	
	
	private String mstrPackageName;
	private int mExtraFields;
	private boolean mbIsInstalled;
	private boolean mbIsLiked;
	private boolean mbIsHidden;
	private String mstrServerContext;
	
	public AppActivityResponseCache(
			String strPackageName, int nExtraFields, 
			boolean bIsInstalled, boolean bIsLiked, boolean bIsHidden,
			String strServerContext) {
		// The capacity is one slot, so ID_RESPONSE_APPLICATION_INFO (0) is the only id that
		// indexes it.
		super (MAX_CACHED_RESPONSES);
		mstrPackageName = strPackageName;
		mExtraFields = nExtraFields;
		mbIsInstalled = bIsInstalled;
		mbIsLiked = bIsLiked;
		mbIsHidden = bIsHidden;
		mstrServerContext = strServerContext;
	}
	
	@Override
	protected void loadResponse(int nId) {
		TiLog.p(LOG_BITMASK,TiLog.D,MODULE_NAME,
				"loadResponse() with nId=%d",nId);
		
		// nId indexes the slot array directly, so it must be below MAX_CACHED_RESPONSES.
		CachedResponse cr = marCachedResponses[nId];
		cr.setState(State.STATE_RESPONSE_REQUESTED);
		
		switch (nId) {
			case ID_RESPONSE_APPLICATION_INFO:
				requestApplicationInfo();
				break;
			default:
				break;
		}	
	}
	
	/**
	 * Every request uses the same package name, extra fields, flags and server context fixed in
	 * the constructor, so each reload asks the same question again.
	 */
	private void requestApplicationInfo() {
		String strUserId = mUserMe.getUserId();
		AppInfoRequestMsg msgRequest = new AppInfoRequestMsg(strUserId,mstrPackageName,mExtraFields,
				mbIsInstalled,mbIsLiked,mbIsHidden,mstrServerContext);
		
		/* Request to the server */
		GenericController.fetch(mContext,null,null,
				msgRequest, mOnAppInfoFetchResponse);	
	}
	
	/**
	 * Both paths report back into slot ID_RESPONSE_APPLICATION_INFO, which ends the requested
	 * state set in loadResponse.
	 */
	private GenericController.OnFetchResponse mOnAppInfoFetchResponse = new GenericController.OnFetchResponse() {
		
		@Override
		public void onResponse(
				BaseRemoteResponseMsg msgResponse,
				BaseRemoteRequestMsg msgRequest) {
			AppInfoResponseMsg response = (AppInfoResponseMsg)msgResponse; 
			
			// Long.MAX_VALUE matches getExpiresInMillis, so a stored response never expires.
			updateResponse(ID_RESPONSE_APPLICATION_INFO, response, Long.MAX_VALUE);			
		}

		@Override
		public void onError(BaseRemoteResponseMsg msgResponse,
				BaseRemoteRequestMsg msgRequest) {			
			updateResponseError(ID_RESPONSE_APPLICATION_INFO, null);
		}
	};
	
	@Override
	protected boolean getIsResponseComplete(int setId, BaseRemoteMsg response) {
		// Every response counts as complete, so one reply always fills the slot.
		return true;
	}	
	
	@Override
	protected long getExpiresInMillis(int setId, BaseRemoteMsg response) {
		/* No expiration needed */
		return Long.MAX_VALUE;
	}	
	
	/**
	 * Nothing is carried over from an earlier response to a new one.
	 */
	@Override
	protected void copyValuesFromPreviousResponse(BaseRemoteMsg responseOld,
			BaseRemoteMsg responseNew) {
		
	}	
	
	/**
	 * No cleanup is done on a response marked as erroneous.
	 */
	@Override
	protected void clearErroneousResponse(BaseRemoteMsg response) {
		
	}	
}
