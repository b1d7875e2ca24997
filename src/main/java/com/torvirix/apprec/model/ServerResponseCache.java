/*
 * Keeps a fixed number of server responses in slots indexed by id, each with a state and an
 * absolute expiry time, and decides when a subclass must fetch again. Readers call getResponse,
 * which either returns a fresh, complete response or returns null after asking the subclass to
 * loadResponse. The subclass reports back through updateResponse or updateResponseError, which
 * store the result in the slot and then broadcast an update or an error through
 * GenericServerResponseCacheContainer. The force methods let callers reload, replace or expire a
 * slot directly.
 */
package com.torvirix.apprec.model;

import android.content.Context;

import com.torvirix.common.TiBaseApplication;
import com.torvirix.common.TiMemoryDatabase;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.util.GenericServerResponseCacheContainer;
import com.torvirix.common.util.TiLog;
import com.torvirix.common.util.Versioning;

import java.util.Date;

public abstract class ServerResponseCache {

	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
    private static final String MODULE_NAME = "ServerResponseCache";

	protected enum State {
		STATE_RESPONSE_UNAVAILABLE,
		STATE_RESPONSE_REQUESTED,
		STATE_RESPONSE_AVAILABLE,
	}

	/**
	 * Expiry values are absolute epoch milliseconds; these two are sentinels that dumpExpiry
	 * prints by name instead of as a date.
	 */
	public static final long EXPIRY_EXPIRED = 0l;
	public static final long EXPIRY_NEVER_EXPIRES = Long.MAX_VALUE;

	public static final int INVALID_ID = -1;

	protected UserMe mUserMe;
	protected int mnMaxCachedResponsesCount;
	protected CachedResponse[] marCachedResponses;
	protected Context mContext;

    /**
     * Every method uses its id as an index into this array, so valid ids run from 0 to
     * nMaxCachedResponsesCount - 1 and any other id throws ArrayIndexOutOfBoundsException. Every
     * slot starts unavailable, so the first getResponse for each id triggers a load.
     */
    public ServerResponseCache(final int nMaxCachedResponsesCount) {
		mnMaxCachedResponsesCount = nMaxCachedResponsesCount;
    	mContext = TiBaseApplication.getInstance().getApplicationContext();
    	mUserMe = (UserMe) TiMemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class);
		marCachedResponses = new CachedResponse[nMaxCachedResponsesCount];

		for (int i = 0; i < nMaxCachedResponsesCount; i++) {
			marCachedResponses[i] = new CachedResponse();
		}
	}

	public int getMaxCachedResponsesCount() {
		return mnMaxCachedResponsesCount;
	}

	/**
	 * Returns null whenever the caller has to wait: the slot is unavailable, already requested,
	 * stale or incomplete. In all of these cases except requested, loadResponse is called first; a
	 * requested slot returns null without starting another load.
	 */
	public BaseRemoteMsg getResponse(final int nId) {
		BaseRemoteMsg response = null;

		CachedResponse cr = marCachedResponses[nId];
		State state = cr.getState(); 
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "getResponse(): ENTER nId=%d state=%s", nId, state);
		switch (state) {
		case STATE_RESPONSE_UNAVAILABLE:
			loadResponse(nId);
			break;
		case STATE_RESPONSE_AVAILABLE:
			Date d = new Date();
			long nCurrentTimeInGmt = d.getTime();
			long nExpiryInGmt = cr.getExpiryInGmt();
			long nTimeDelta = nCurrentTimeInGmt - nExpiryInGmt;
			// The expiry moment itself counts as stale: expiry 5000 and now 5000 give a delta of
			// 0. EXPIRY_NEVER_EXPIRES keeps the delta negative for any real clock.
			boolean bIsStale = (nTimeDelta >= 0);
			if (!bIsStale) {
				response = cr.getResponse();
				// An unexpired response can still be refused by the subclass, and is then dropped
				// and reloaded.
				boolean bIsComplete = getIsResponseComplete(nId, response);
				if (!bIsComplete) {
					response = null;
					loadResponse(nId);
				}
			} else {
				TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "getResponse(): IN nId=%d data STALE, requesting again, nTimeDelta=%d", nId, nTimeDelta);
				loadResponse(nId);
			}
			break;
		default:
			break;
		}
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "getResponse(): EXIT nId=%d state=%s", nId, state);

		return response;
	}

	/**
	 * Returns whatever the slot holds without checking state or expiry. After updateResponseError
	 * this can be the error response itself, and for an empty slot it is null.
	 */
	public BaseRemoteMsg getResponseNoReload(final int nId) {
		CachedResponse cr = marCachedResponses[nId];
		BaseRemoteMsg response = cr.getResponse();
		State state = cr.getState();
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "getResponseNoReload(): ENTER nId=%d state=%s response=%s", nId, state, Versioning.dumpObject(response));

		return response;
	}

	/**
	 * Skips the load when one is already requested, so repeated calls do not stack requests.
	 */
	public void forceResponseReload(final int nId) {
		CachedResponse cr = marCachedResponses[nId];
		State state = cr.getState();
		if (state != State.STATE_RESPONSE_REQUESTED) {
			TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "forceResponseReload(): ENTER nId=%d state=%s", nId, state);
			loadResponse(nId);
		} else {
			TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "forceResponseReload(): ENTER nId=%d state=%s - IGNORING", nId, state);
		}
	}

	/**
	 * A null response empties the slot and marks it unavailable, so the next getResponse calls
	 * loadResponse.
	 */
	public void forceResponseReplace(final int nId, long nExpiryInGmt, BaseRemoteMsg response) {
		CachedResponse cr = marCachedResponses[nId];
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "forceResponseReplace(): ENTER nId=%d, nExpiryInGmt=%s", nId, dumpExpiry(nExpiryInGmt));
		if (response != null) {
			cr.set(State.STATE_RESPONSE_AVAILABLE, nExpiryInGmt, response);
		} else {
			cr.set(State.STATE_RESPONSE_UNAVAILABLE, EXPIRY_EXPIRED, null);
		}
	}

	public void forceResponseExpire(final int nId) {
		forceResponseReplace(nId, EXPIRY_EXPIRED, null);
	}

    /**
     * copyValuesFromPreviousResponse receives the old response before the slot is overwritten. The
     * subclass expiry is relative: 60000 at nCurrentTimeInGmt 1000 stores 61000, while a result of
     * EXPIRY_EXPIRED or EXPIRY_NEVER_EXPIRES is stored as EXPIRY_NEVER_EXPIRES.
     */
    protected void updateResponse(final int nId, BaseRemoteMsg response, final long nCurrentTimeInGmt) {
		CachedResponse cr = marCachedResponses[nId];
		BaseRemoteMsg responseOld = cr.getResponse();
    	if (responseOld != null) {
        	copyValuesFromPreviousResponse(responseOld, response);
        }

        State state = State.STATE_RESPONSE_AVAILABLE;
        long nExpiryInGmt = getExpiresInMillis(nId, response);
        if ((nExpiryInGmt != EXPIRY_EXPIRED) && (nExpiryInGmt != EXPIRY_NEVER_EXPIRES)) {
        	nExpiryInGmt += nCurrentTimeInGmt;
        } else {
        	nExpiryInGmt = EXPIRY_NEVER_EXPIRES;
        }
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "updateResponse(): IN nId=%d, nExpiryInGmt=%s", nId, dumpExpiry(nExpiryInGmt));
        cr.set(state, nExpiryInGmt, response);

        // The broadcast comes after the slot is set, so receivers reading the slot see the new
        // response.
        onResponseUpdated(nId, response);
    }

    protected void updateResponseError(final int nId, BaseRemoteMsg response) {
		CachedResponse cr = marCachedResponses[nId];
		BaseRemoteMsg responseOld = cr.getResponse();
    	if (responseOld != null) {
    		clearErroneousResponse(responseOld);
       	}

		// The error response is kept, but the slot is marked unavailable and expired. As a result
		// getResponse reloads on its next call, while getResponseNoReload still returns this error
		// response.
		cr.set(State.STATE_RESPONSE_UNAVAILABLE, EXPIRY_EXPIRED, response);

		onResponseError(nId, response);
    }

    protected abstract long getExpiresInMillis(final int nId, BaseRemoteMsg response);
	protected abstract boolean getIsResponseComplete(final int nId, BaseRemoteMsg response);
	protected abstract void copyValuesFromPreviousResponse(BaseRemoteMsg responseOld, BaseRemoteMsg response);
	protected abstract void clearErroneousResponse(BaseRemoteMsg response);
	protected abstract void loadResponse(final int nId);

	private void onResponseUpdated(final int nResponseId, BaseRemoteMsg response) {
		GenericServerResponseCacheContainer.broadcastResponseUpdated(mContext, this, nResponseId);
	}

	private void onResponseError(final int nResponseId, BaseRemoteMsg response) {
		GenericServerResponseCacheContainer.broadcastResponseError(mContext, this, nResponseId);
	}

	protected static String dumpExpiry(long nExpiryInGmt) {
		String s;

		if (nExpiryInGmt == EXPIRY_EXPIRED) {
			s = "EXPIRED";
		} else if (nExpiryInGmt == EXPIRY_NEVER_EXPIRES) {
			s = "NEVER_EXPIRES";
		} else {
			Date d = new Date(nExpiryInGmt);
			s = d.toGMTString();
		}

		return s;
	}

	/**
	 * One cache slot. set changes state, expiry and response together under the slot's lock, and
	 * each accessor takes that same lock on its own.
	 */
	protected class CachedResponse {
		private State mState;
		private long mnExpiryInGmt;
		private BaseRemoteMsg mResponse;

		public CachedResponse() {
			mState = State.STATE_RESPONSE_UNAVAILABLE;
		}

		public synchronized void set(State state, long nExpiryInGmt, BaseRemoteMsg response) {
			mState = state;
			mnExpiryInGmt = nExpiryInGmt;
			mResponse = response;
		}
		
		public synchronized void setState(State state) {
			mState = state;
		}

		public synchronized State getState() {
			return mState;
		}

		public synchronized long getExpiryInGmt() {
			return mnExpiryInGmt;
		}

		public synchronized BaseRemoteMsg getResponse() {
			return mResponse;
		}
	}
}
