/*
 * Runs one app-sync job described by intent extras. processInvocationArguments copies the extras
 * into fields, and handle then reads them in a fixed order: optionally refresh the local app
 * database, optionally flag every app for a server update, run a SyncedAppDB sync unless the mode
 * rules it out, and finally broadcast a status code if a broadcast action was supplied.
 */
package com.torvirix.apprec.service;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.torvirix.apprec.model.LocalInstalledAppsList;
import com.torvirix.appreclib.Database;
import com.torvirix.appreclib.DatabaseInstance;
import com.torvirix.common.util.TiLog;

public class AppSyncRequest extends Request {

	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	
	public static final int REQID_APP_SYNC = 2;
	
	public static final String IN_PARAM_UPDATE_DB_BEFORE_SYNC = "update_db";
	public static final String IN_PARAM_BROADCAST_EVENT = "broadcast_event";
	public static final String IN_PARAM_FIRST_TIME = "first_time";
	public static final String IN_PARAM_READ_NAMES = "read_names";
	public static final String IN_PARAM_SYNC_MODE = "sync_mode";
	
	public static final String OUT_PARAM_SYNC_STATUS = "sync_status";
	
	public static final int STATUS_SYNC_OK = 1;
	public static final int STATUS_SYNC_ERROR = 2;
	public static final int STATUS_SYNC_NOT_REQUESTED = 99;
	
	private static final String MODULE_NAME = "AppSyncRequest";
	
	/**
	 * Stays false unless a sync runs and returns true; in mode 2 no sync runs, and the broadcast
	 * reports STATUS_SYNC_NOT_REQUESTED instead of reading this field.
	 */
	protected boolean mbSyncOK;

	private boolean mbUpdateDatabaseBeforeSync;
	private String mstrBroadcastEvent;
	private boolean mbIsFirstSync;
	private boolean mbReadNames;
	/**
	 * handle treats the modes this way: 2 skips the server sync, 3 first marks all apps for server
	 * update, 1 and 3 pass true to sync, and 0 (the default) or any other value passes false.
	 */
	private int mnSyncMode;
	 
	public static class Creator implements RequestCreator {
		@Override
		public Request create(Context context, Intent intent) {
			return new AppSyncRequest(context, intent);
		}
	}
	
	public AppSyncRequest(Context context, Intent intent) {
		super(context, intent);
	}

	@Override
	protected void processInvocationArguments(Bundle bundleArguments) {
		mbUpdateDatabaseBeforeSync = bundleArguments.getBoolean(IN_PARAM_UPDATE_DB_BEFORE_SYNC, false);
		mstrBroadcastEvent = bundleArguments.getString(IN_PARAM_BROADCAST_EVENT);
		mbIsFirstSync = bundleArguments.getBoolean(IN_PARAM_FIRST_TIME, false);
		mbReadNames = bundleArguments.getBoolean(IN_PARAM_READ_NAMES, false);
		// Absent extras fall back to false, null and mode 0, so an intent with no extras only runs
		// sync(false): no database refresh and no broadcast.
		mnSyncMode = bundleArguments.getInt(IN_PARAM_SYNC_MODE, 0);
	}
	
	@Override
	public int handle() {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "Handling request");
		SyncedAppDB dbApps;
		if(mbUpdateDatabaseBeforeSync) {
			TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "Updating app database");
			SQLiteDatabase db = DatabaseInstance.getDB(mContext);
			// Constructing the list updates the app database
			new LocalInstalledAppsList(mContext, db, null, mbReadNames);
		}
		// Sync mode 3: full sync
		if(mnSyncMode == 3) {
			TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "IN SYNC_MODE_FULL_SYNC");
			SQLiteDatabase db = DatabaseInstance.getDB(mContext);
			Database.markUpdateServerOnAll(db);
		}
		// Sync mode 2: no sync with the server
		if(mnSyncMode != 2) {
			TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "Synchronizing app database with server");
			dbApps = new SyncedAppDB(mContext, mUserMe, mbIsFirstSync);
			mbSyncOK = dbApps.sync(mnSyncMode == 1 || mnSyncMode == 3);
			TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "mbSyncOK=%b", mbSyncOK);
		}
		
		if (mstrBroadcastEvent != null) {
			// Example: mode 2 always yields 99; any other mode yields 1 when the sync returned
			// true and 2 otherwise, including when it was not forced and did nothing.
			int nSyncStatus = STATUS_SYNC_NOT_REQUESTED;
			if (mnSyncMode != 2)
				nSyncStatus = mbSyncOK ? STATUS_SYNC_OK : STATUS_SYNC_ERROR;
			
			// The broadcast action is the caller's string, and the result travels as the int extra
			// OUT_PARAM_SYNC_STATUS.
			Intent intent = new Intent(mstrBroadcastEvent);
			intent.putExtra(OUT_PARAM_SYNC_STATUS, nSyncStatus);
			mContext.sendBroadcast(intent);
		}		
		
		return 0;
	}

}
