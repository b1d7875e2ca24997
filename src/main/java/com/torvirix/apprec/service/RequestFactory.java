package com.torvirix.apprec.service;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.torvirix.common.util.TiLog;

/**
 * Maps the request id an intent carries in its "req_id" extra to the creator registered for it.
 */
public class RequestFactory {
	private static final int LOG_BITMASK = TiLog.BITMASK_ALL_OFF;

	private static final String MODULE_NAME = "RequestFactory";

	static final String IN_PARAM_REQUEST_ID = "req_id";

	private static final SparseArray<RequestCreator> smapCreators = new SparseArray<RequestCreator>();

	/**
	 * A later registration under the same id replaces the earlier one.
	 */
	public static void register(int nRequestId, RequestCreator creator) {
		synchronized (smapCreators) {
			smapCreators.put(nRequestId, creator);
		}
	}

	/**
	 * Returns null when the intent carries no request id or no creator is registered for it.
	 */
	public static Request create(Context context, Intent intent) {
		int nRequestId = intent.getIntExtra(IN_PARAM_REQUEST_ID, -1);

		RequestCreator creator;
		synchronized (smapCreators) {
			creator = smapCreators.get(nRequestId);
		}

		if (creator == null) {
			TiLog.p(LOG_BITMASK, TiLog.W, MODULE_NAME, "create(): no creator for req_id=%d", nRequestId);
			return null;
		}

		return creator.create(context, intent);
	}
}
