package com.torvirix.apprec.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.SessionManager;
import com.torvirix.apprec.model.UserMe;
import com.torvirix.apprec.msgs.reqs.UploadPersistentLogRequestMsg;
import com.torvirix.common.GenericController;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.PersistentLogger;
import com.torvirix.common.util.TiLog;

import java.util.concurrent.CountDownLatch;

/**
 * Uploads the persistent log (files/tpl.txt) to the server when its timer fires, and starts a new
 * log once the server has it.
 */
public class PersistentLogUploaderService extends TiIntentService {
	// No Logs: a line written here would land in the log being uploaded
	private static final int LOG_BITMASK = TiLog.BITMASK_ALL_OFF;

	private static final String MODULE_NAME = "PersistentLogUploaderService";

	private static final String PREF_KEY_ENABLE_PERSISTENT_LOG = "enable_persistent_log";

	public PersistentLogUploaderService() {
		// Arguments to super class constructor: debugging stuff
		super("PersistentLogUploaderService");
	}

	/**
	 * Arms a one-shot alarm that starts this service nDelay ms from now. A later call replaces a
	 * timer not yet fired.
	 */
	public static void startUploadTimer(Context context, long nDelay) {
		Intent intent = new Intent(context, PersistentLogUploaderService.class);
		PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + nDelay, pi);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);

		// The user can turn the persistent log off in the settings; nothing is sent then
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_KEY_ENABLE_PERSISTENT_LOG, true)) {
			return;
		}

		String strLog = PersistentLogger.dump();
		if (TextUtils.isEmpty(strLog)) {
			TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onHandleIntent(): nothing to upload");
			return;
		}

		UserMe userMe = (UserMe) MemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class);
		SessionManager sm = (SessionManager) MemoryDatabase.getItemInstance(MemoryDatabase.ID_SESSION_MANAGER, SessionManager.class);

		UploadPersistentLogRequestMsg msgRequest =
			new UploadPersistentLogRequestMsg(userMe.getUserId(), sm.getInstallationId(), strLog);

		// Wait for the upload to finish, so the service ends with it
		final CountDownLatch lock = new CountDownLatch(1);
		GenericController.fetch(this, null, null, msgRequest, new GenericController.OnFetchResponse() {
			@Override
			public void onResponse(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
				// The server has the log: start a new one so the same lines are not sent again
				PersistentLogger.delete();
				lock.countDown();
			}

			@Override
			public void onError(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
				// The log is kept and goes with the next upload
				lock.countDown();
			}
		});

		try {
			lock.await();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}
}
