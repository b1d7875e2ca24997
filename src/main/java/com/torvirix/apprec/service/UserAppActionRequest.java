/*
 * Applies one user action to an app package, using arguments read from a Bundle. A like, hide or
 * comment is written through Database.updateAppUserActions, and a market report goes through
 * Database.putMarketApp. Unless the sync mode is 2, it then runs a server sync and blocks until
 * that sync ends, with a CountDownLatch as the signal and mSyncOk holding the outcome.
 */
package com.torvirix.apprec.service;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.torvirix.apprec.model.App;
import com.torvirix.apprec.model.ServerSyncAppsList;
import com.torvirix.appreclib.Database;
import com.torvirix.appreclib.DatabaseInstance;

import java.util.concurrent.CountDownLatch;

public class UserAppActionRequest extends Request {
	public static final int	REQID_USER_APP_ACTION	= 4;

	public static final String	IN_PARAM_PACAKGE_NAME	= "pname";
	public static final String	IN_PARAM_OPERATION		= "op";
	public static final String	IN_PARAM_BOOL_EXTRA		= "bool";
	public static final String	IN_PARAM_STR_EXTRA		= "str";
	public static final String	IN_PARAM_SYNC_MODE		= "sync_mode";

	public static final int		OP_LIKE					= 1;
	public static final int		OP_HIDE					= 2;
	public static final int		OP_COMMENT				= 3;
	public static final int		OP_REPORT_MARKET		= 4;

	private String	mstrPackageName;
	private int		mnOperationCode;
	private boolean	mBoolParam;
	private String	mStringParam;
	private int		mSyncMode;

	/**
	 * Set to false before each sync and set to true only by the done callback; handle() returns 0
	 * in both cases.
	 */
	protected boolean mSyncOk;

	static {
		RequestFactory.register(REQID_USER_APP_ACTION, new Creator());
	}

	public static class Creator implements RequestCreator {
		@Override
    public Request create(Context c, Intent i) {
			Request req = new UserAppActionRequest(c, i);
			return req;
		}
	}

	@Override
	protected void processInvocationArguments(Bundle bundleArguments) {
		mstrPackageName = bundleArguments.getString(IN_PARAM_PACAKGE_NAME);
		// A missing operation defaults to 0, which matches no case in handle(), so nothing is
		// written and only the sync step runs.
		mnOperationCode = bundleArguments.getInt(IN_PARAM_OPERATION, 0);
		mBoolParam = bundleArguments.getBoolean(IN_PARAM_BOOL_EXTRA, false);
		mStringParam = bundleArguments.getString(IN_PARAM_STR_EXTRA);
		// A missing sync mode defaults to 0, so the sync runs and receives false as its last
		// argument; only 2 skips the sync.
		mSyncMode = bundleArguments.getInt(IN_PARAM_SYNC_MODE, 0);
	}

	public UserAppActionRequest(Context c, Intent i) {
		super(c, i);
	}

	@Override
	public int handle() {
		SQLiteDatabase db = DatabaseInstance.getDB(mContext);

		App app = new App();
		app.packageName = mstrPackageName;
		switch (mnOperationCode) {
		case OP_LIKE:
			app.isFavorite = mBoolParam;
			app.needToUpdateServer |= 1;
			Database.updateAppUserActions(db, app, mnOperationCode);
			break;
		case OP_HIDE:
			app.isHidden = mBoolParam;
			app.needToUpdateServer |= 1;
			Database.updateAppUserActions(db, app, mnOperationCode);
			break;
		case OP_COMMENT:
			app.comment = mStringParam;
			// The comment case ORs in 3, while like and hide OR in 1, so it sets one more bit of
			// needToUpdateServer.
			app.needToUpdateServer |= 3;
			Database.updateAppUserActions(db, app, mnOperationCode);
			break;
		case OP_REPORT_MARKET:
			String strServerContext = mStringParam;
			Database.putMarketApp(db, strServerContext, mstrPackageName);
			break;
		}

		// only sync if the caller wants to sync
		if (mSyncMode != 2) {
			// wait for sync to finish
			final CountDownLatch lock = new CountDownLatch(1);
			mSyncOk = false;
			ServerSyncAppsList.SyncCallback syncCallback = new ServerSyncAppsList.SyncCallback() {
				@Override
        public void error(int what) {
					lock.countDown();
				}

				@Override
        public void done(int howManySynced) {
					mSyncOk = true;
					lock.countDown();
				}
			};

			try {
				String strUserId = mUserMe.getUserId();
				boolean isSynced = ServerSyncAppsList.sync(mContext, DatabaseInstance
				    .getDB(mContext), strUserId, false, syncCallback,
				    mSyncMode == 1);

				if (!isSynced) {
					// When sync returns false, the latch is released here so that await() cannot
					// hang; a second countDown on a latch already at zero has no effect.
					lock.countDown();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				lock.countDown();
			}

			// make sure sync finished
			try {
				// Blocks until an error, done, a false return or an exception has counted down; an
				// interrupt is printed and handle() still returns 0.
				lock.await();
			} catch (InterruptedException ex) {

				ex.printStackTrace();
			}
		}

		return 0;
	}

}
