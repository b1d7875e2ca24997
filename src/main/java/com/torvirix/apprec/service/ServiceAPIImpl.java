/*
 * Both methods pack their arguments as extras of one intent addressed to DogService, tagged with a
 * request id under RequestFactory.IN_PARAM_REQUEST_ID so that the receiving side knows which
 * request to build. updateAppMetadata always hands the intent to the service, while
 * updateAppsDbAndSync can instead build an AppSyncRequest from that very intent and handle it on
 * the spot. The only state is the context given at construction.
 */
package com.torvirix.apprec.service;

import android.content.Context;
import android.content.Intent;

import com.torvirix.common.util.TiLog;

/**
 * Turns ServiceAPI calls into request intents for DogService.
 */
public class ServiceAPIImpl implements ServiceAPI {
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

	private static final String MODULE_NAME = "ServiceAPIImpl";


	/**
	 * Serves both as the intent's package context and as the starter of the service.
	 */
	private Context mContext;

	public ServiceAPIImpl(Context context) {
		mContext = context;
	}

	@Override
	public void updateAppsDbAndSync(int nSyncMode, boolean bUpdateDatabase, boolean bIsFirstSync,
			boolean bReadNames, String strBroadcastEvent, boolean bIsBlocking) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "updateAppsDbAndSync(): nSyncMode=%d bUpdateDatabase=%b bIsFirstSync=%b bIsBlocking=%b",
				nSyncMode, bUpdateDatabase, bIsFirstSync, bIsBlocking);

		Intent intent = new Intent(mContext, DogService.class);
		// The request id rides with the intent so that the blocking and the service paths read
		// identical extras.
		intent.putExtra(RequestFactory.IN_PARAM_REQUEST_ID, AppSyncRequest.REQID_APP_SYNC);
		intent.putExtra(AppSyncRequest.IN_PARAM_SYNC_MODE, nSyncMode);
		intent.putExtra(AppSyncRequest.IN_PARAM_UPDATE_DB_BEFORE_SYNC, bUpdateDatabase);
		intent.putExtra(AppSyncRequest.IN_PARAM_FIRST_TIME, bIsFirstSync);
		intent.putExtra(AppSyncRequest.IN_PARAM_READ_NAMES, bReadNames);
		// A null event is stored as a null extra, which means no status broadcast.
		intent.putExtra(AppSyncRequest.IN_PARAM_BROADCAST_EVENT, strBroadcastEvent);

		if (bIsBlocking) {
			// Runs the same request DogService would run, on the caller's thread, and returns
			// only when it is done.
			Request request = new AppSyncRequest.Creator().create(mContext, intent);
			request.handle();
		} else {
			// Returns at once; the request runs later on the service's worker thread.
			mContext.startService(intent);
		}
	}

	@Override
	public void updateAppMetadata(String strPackageName, int nOperation, int nSyncMode,
			boolean bBoolParam, String strStringParam) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "updateAppMetadata(): strPackageName=%s nOperation=%d nSyncMode=%d",
				strPackageName, nOperation, nSyncMode);

		Intent intent = new Intent(mContext, DogService.class);
		intent.putExtra(RequestFactory.IN_PARAM_REQUEST_ID, UserAppActionRequest.REQID_USER_APP_ACTION);
		// The key constant is used under its declared spelling.
		intent.putExtra(UserAppActionRequest.IN_PARAM_PACAKGE_NAME, strPackageName);
		intent.putExtra(UserAppActionRequest.IN_PARAM_OPERATION, nOperation);
		intent.putExtra(UserAppActionRequest.IN_PARAM_SYNC_MODE, nSyncMode);
		intent.putExtra(UserAppActionRequest.IN_PARAM_BOOL_EXTRA, bBoolParam);
		intent.putExtra(UserAppActionRequest.IN_PARAM_STR_EXTRA, strStringParam);

		// No blocking option here, so the action is always queued to the service.
		mContext.startService(intent);
	}
}
