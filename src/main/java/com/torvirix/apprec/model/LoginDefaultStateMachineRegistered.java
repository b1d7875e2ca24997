/*
 * Steps a registered user's login by running the current state's handler in a loop until one
 * reports done. Start, configuration with a non-blocking app sync, the Hello wait, main-activity
 * launch and the server-down path are all routed through handlers and callbacks of the base class.
 */
package com.torvirix.apprec.model;

import android.content.Context;

import com.torvirix.apprec.activities.SplashActivity;
import com.torvirix.apprec.msgs.controller.PingController;
import com.torvirix.common.util.TiLog;

/**
 * Login state machine for a user that is already registered.
 */
public class LoginDefaultStateMachineRegistered extends LoginDefaultStateMachine {
	private static final String MODULE_NAME = "LoginDefaultStateMachineRegistered";	
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

	@Override
	public void stepInternal(InputCode inputCode) {
		boolean bIsDone = false;
		// The input is ignored unless the current activity is a SplashActivity.
		SplashActivity activity = getCurrentSplashActivity();
		if (activity == null) {
			return;
		}
		Context context = activity;
		
		// States that only send a request leave bIsDone true, so the loop exits until a callback
		// steps the machine again.
		while (!bIsDone) {
			bIsDone = true;
			switch (mState) {
				case STATE_START:
					bIsDone = handleStateStart(context);
					break;
					
				case STATE_START_REGISTERED:
					// mlockAppsSync is never set on this path, so the Hello response steps the
					// machine directly.
					onSyncAppsDatabase(true, true, false, false);
					LoginAndInitializationManager.sendConfiguration(context, mUserMe, mOnHelloResponse);					
					break;
					
				case STATE_WAIT_FOR_HELLO_RESPONSE:
					bIsDone = handleStateWaitForHelloResponse(activity, inputCode);
					break;
					
				case STATE_LAUNCH_MAIN_ACTIVITY:
					bIsDone = handleStateLaunchMainActivity(activity);
					break;
					
				case STATE_FETCH_SERVER_DOWN_MSG:
					PingController.getServerDownMessage(context, null, mOnServerDownResponse);
					break;

				case STATE_DISPLAY_SERVER_DOWN_MSG:
					bIsDone = handleStateDisplayServerDownMessage(activity);
					break;
					
				case STATE_WAIT_FOR_SERVER_DOWN_DIALOG:
					bIsDone = handleWaitForServerDownDialog(inputCode);
					break;					
					
				case STATE_STOP:
					// Do nothing
					break;
					
				// Any unlisted state is logged and ends the loop.
				default:
					TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "Invalid state=%s for this state machine", mState);
					break;
			}
		}
	}	
}
