package com.torvirix.apprec.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.torvirix.appreclib.Database;
import com.torvirix.appreclib.DatabaseInstance;
import com.torvirix.common.util.TiLog;

import java.util.List;

/**
 * Started by ElephantAdaptiveAlarm on each tick. While the screen is on it looks at the app in the
 * foreground and, when that app changed since the last tick, counts one run of it into the App
 * table (sent to the server with the next sync as its run count delta). A change of foreground
 * app is high activity; the alarm interval is then adjusted to the screen state and activity.
 */
public class ElephantService extends TiIntentService {
	private static final int LOG_BITMASK = TiLog.BITMASK_ALL_OFF;

	private static final String MODULE_NAME = "ElephantService";

	private static final String IN_PARAM_STATE = "_state";

	/**
	 * The foreground package seen on the previous tick; null after a tick with the screen off, so
	 * the same app counts again once the screen is back on.
	 */
	private static String sstrLastForegroundPackage;

	public ElephantService() {
		// Arguments to super class constructor: debugging stuff
		super("ElephantService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);

		int nState = intent.getIntExtra(IN_PARAM_STATE, ElephantAdaptiveAlarm.STATE_START);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean bHighActivity = false;

		if (pm.isScreenOn()) {
			String strPackageName = getForegroundPackageName();
			if ((strPackageName != null) && !strPackageName.equals(sstrLastForegroundPackage)) {
				TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onHandleIntent(): counting a run of %s", strPackageName);
				Database.updatePackageRunCount(DatabaseInstance.getDB(this), strPackageName, 1);
				bHighActivity = true;
			}
			sstrLastForegroundPackage = strPackageName;
		}
		else {
			sstrLastForegroundPackage = null;
		}

		ElephantAdaptiveAlarm.adjustRepeatingAlarmInterval(this, nState, bHighActivity);
	}

	/**
	 * Returns the package of the top activity of the most recent task, or null when there is none.
	 */
	private String getForegroundPackageName() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> lstTasks = am.getRunningTasks(1);

		if ((lstTasks == null) || lstTasks.isEmpty() || (lstTasks.get(0).topActivity == null)) {
			return null;
		}

		return lstTasks.get(0).topActivity.getPackageName();
	}
}
