/*
 * Static entry points that turn account requests into actions on the current screen, each starting
 * with a debug log line. The two login calls need a SplashActivity, while the upgrade call works
 * from any BaseActivity.
 */
package com.torvirix.apprec.server;

import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.activities.SplashActivity;
import com.torvirix.common.util.TiLog;

//*************************************************************************************************
// AccountIfc (class)
//*************************************************************************************************
public class AccountIfc {
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	private static final String MODULE_NAME = "AccountIfc";

	public static void loginStandard(BaseActivity activity, String strContext) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"loginStandard()");
		// Only a SplashActivity can start the login flows; for any other screen the request is
		// logged and then dropped.
		if (activity instanceof SplashActivity) {
			SplashActivity activityActual = (SplashActivity) activity;
			activityActual.launchLoginStandard();
		}
	}

	public static void loginFacebook(BaseActivity activity, String strContext) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"loginFacebook()");
		if (activity instanceof SplashActivity) {
			SplashActivity activityActual = (SplashActivity) activity;
			activityActual.launchLoginFacebook();
		}
	}

	public static void upgradeToFacebook(BaseActivity activity,
			String strContext, boolean bRestart) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"upgradeToFacebook(): bRestart=%b", bRestart);
		// There is no type check here, so the upgrade is handed to BaseActivity with bRestart as
		// given, whatever screen made the call.
		BaseActivity.upgradeToFacebook(activity, bRestart);
	}

}
