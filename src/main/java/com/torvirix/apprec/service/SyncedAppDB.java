package com.torvirix.apprec.service;

import android.content.Context;

import com.torvirix.apprec.model.ServerSyncAppsList;
import com.torvirix.apprec.model.UserMe;
import com.torvirix.appreclib.DatabaseInstance;
import com.torvirix.common.util.TiLog;

import java.util.concurrent.CountDownLatch;

/**
 * The App table, synced with the server through ServerSyncAppsList at most once an hour unless
 * forced. doSync() waits for the server's answer, so sync() returns only when the sync is over.
 */
public class SyncedAppDB extends BaseSyncedDatabase {
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

	private static final String MODULE_NAME = "SyncedAppDB";

	private static final String SYNCED_DB_NAME = "apps";
	private static final long SYNC_INTERVAL = 60 * 60 * 1000L;

	private UserMe mUserMe;
	private boolean mbIsFirstSync;
	private boolean mbSyncOK;

	public SyncedAppDB(Context context, UserMe userMe, boolean bIsFirstSync) {
		super(context, SYNCED_DB_NAME, SYNC_INTERVAL);
		mUserMe = userMe;
		mbIsFirstSync = bIsFirstSync;
	}

	@Override
	public boolean doPreSync() {
		return true;
	}

	@Override
	public boolean doSync() {
		// Counted down once by whichever path ends the sync, so the await below always returns.
		final CountDownLatch lock = new CountDownLatch(1);
		mbSyncOK = false;

		ServerSyncAppsList.SyncCallback syncCallback = new ServerSyncAppsList.SyncCallback() {
			@Override
			public void done(int nAppsModifiedCount) {
				mbSyncOK = true;
				lock.countDown();
			}

			@Override
			public void error(int nAppsModifiedCount) {
				lock.countDown();
			}
		};

		try {
			String strUserId = mUserMe.getUserId();
			ServerSyncAppsList.sync(mContext, DatabaseInstance.getDB(mContext), strUserId,
					mbIsFirstSync, syncCallback, true);
		} catch (Exception ex) {
			ex.printStackTrace();
			lock.countDown();
		}

		try {
			lock.await();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}

		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "doSync(): mbSyncOK=%b", mbSyncOK);
		return mbSyncOK;
	}

	@Override
	public boolean doPostSync() {
		return true;
	}
}
