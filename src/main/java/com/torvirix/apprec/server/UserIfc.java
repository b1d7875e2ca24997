/*
 * Turns a remove-follower request into a blockFollower call on the current screen, but only when
 * that screen is a UserPeerActivity.
 */
package com.torvirix.apprec.server;

import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.activities.UserPeerActivity;
import com.torvirix.common.util.TiLog;

//****************************************************************************************************
// UserIfc (class)
//****************************************************************************************************
public class UserIfc {
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	private static final String MODULE_NAME = "UserIfc";
	
	public static void remove_follower(BaseActivity activity, String strContext) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"remove_follower()");
		// No follower id is passed in, so blockFollower works from what the UserPeerActivity
		// already holds; any other screen ignores the call.
		if (activity instanceof UserPeerActivity) {
			UserPeerActivity activityActual = (UserPeerActivity) activity;
			activityActual.blockFollower();
		}
	}
}
