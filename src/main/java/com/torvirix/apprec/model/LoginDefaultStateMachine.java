/*
 * Runs the shared part of the startup and login sequence as states driven by server callbacks.
 * handleStateStart records the start time, clears the sync latch, prepares the database and alarm,
 * and branches on registration. The Hello callback stores invite and profile URLs, default
 * settings and Facebook parameters, then steps STATE_WAIT_FOR_HELLO_RESPONSE. When mlockAppsSync
 * is set, that step waits on a background thread until startFirstAppSync counts the latch down.
 * handleStateWaitForHelloResponse then goes to Facebook re-signup, to the main activity
 * (optionally fetching active friends first), or to the server-down message path.
 */
package com.torvirix.apprec.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Window;

import com.facebook.Session;
import com.facebook.android.Facebook;
import com.facebook.android.TiFacebookState;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.activities.SplashActivity;
import com.torvirix.apprec.msgs.controller.PingController;
import com.torvirix.apprec.msgs.elements.DefaultSettingsMsgElement;
import com.torvirix.apprec.msgs.elements.FacebookParameters;
import com.torvirix.apprec.msgs.resps.HelloResponseMsg;
import com.torvirix.apprec.service.ElephantAdaptiveAlarm;
import com.torvirix.apprec.service.ServiceAPI;
import com.torvirix.apprec.service.ServiceAPIImpl;
import com.torvirix.common.GenericController;
import com.torvirix.common.TiBaseActivity;
import com.torvirix.common.TiMemoryDatabase;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.TiLog;
import com.torvirix.common.util.Versioning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Base state machine for the login and initialization sequence.
 */
public abstract class LoginDefaultStateMachine extends BaseLoginStateMachine {
	private static final String MODULE_NAME = "LoginDefaultStateMachine";	
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	
	public static final String BUNDLE_KEY_MESSAGE = "message";
	public static final String BUNDLE_KEY_START_TIME = "start_time";
	
	/**
	 * Uptime in milliseconds from SystemClock.elapsedRealtime, taken in handleStateStart and
	 * carried across instance-state save and restore.
	 */
	protected long mnStartTime;
	/**
	 * A null value means Hello callbacks step the machine at once. A non-null value makes them
	 * wait for startFirstAppSync to count it down, so it must be assigned before either method
	 * runs.
	 */
	protected CountDownLatch mlockAppsSync;
	/**
	 * Last Hello response, or null after a network error; read later by
	 * handleStateWaitForHelloResponse.
	 */
	protected HelloResponseMsg mmsgHelloResponse;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// These keys must match the ones read back in onRestoreInstanceState.
		outState.putString(BUNDLE_KEY_MESSAGE, mstrMessage);
		outState.putLong(BUNDLE_KEY_START_TIME, mnStartTime);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		mstrMessage = savedInstanceState.getString(BUNDLE_KEY_MESSAGE);
		// Bundle.getLong yields 0 when the key is absent.
		mnStartTime = savedInstanceState.getLong(BUNDLE_KEY_START_TIME);
	}

	
	/** Saves FacebookParameters sent from the server.
     *  @param fp The FacebookParameters sent from the server
     */
	public static void saveFacebookParameters(FacebookParameters fp) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "saveFacebookParameters(): ENTER");
		int nFacebookAuthType = fp.getFacebookAuthType();
		ArrayList<String> arPermissions = fp.getFacebookPermissions();
		boolean bShouldFetchActiveFriends = fp.getShouldFetchActiveFriends();

		// 0 is the unknown auth type
		if (nFacebookAuthType != 0) {
			TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "saveFacebookParameters(): Saving FB parameters, since nFacebookAuthType != TiFacebookState.FACEBOOK_AUTH_TYPE_UNKNOWN");
			TiFacebookState fs = (TiFacebookState) TiMemoryDatabase.getItemInstance(MemoryDatabase.ID_FACEBOOK_STATE, TiFacebookState.class);
			// One editor carries both updates, so the single commit below writes them together.
			SharedPreferences.Editor editor = fs.getSharedPreferencesEditor();
			fs.updatePermissions(nFacebookAuthType, arPermissions, editor);
			fs.updateShouldFetchActiveFriends(bShouldFetchActiveFriends, editor);
			editor.commit();
		} else {
			TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "saveFacebookParameters(): NOT SAVING FB parameters, since nFacebookAuthType == TiFacebookState.FACEBOOK_AUTH_TYPE_UNKNOWN");			
		}
	}
	
    /** Saves DefaultSettingsMsgElement sent from the server down to the MemoryDatabase. 
     *  @param sdme The DefaultSettingsMsgElement parsed from the JSON
     */
	public static void saveDefaultSettings(DefaultSettingsMsgElement sdme) {
		HashMap<String, Boolean> mapKeyToBoolean = sdme.getKeyToBoolean();
		HashMap<String, Integer> mapKeyToInteger = sdme.getKeyToInteger();
		HashMap<String, Long> mapKeyToLong = sdme.getKeyToLong();
		HashMap<String, Double> mapKeyToDouble = sdme.getKeyToDouble();
		HashMap<String, String> mapKeyToString = sdme.getKeyToString();
			
		// Typed maps merge in a fixed order, so a key that appears in several maps keeps the last
		// one. For example, "k" as Integer 1 and as String "a" ends up as "a". Null maps are
		// skipped, so an element with no maps yields an empty update.
		HashMap<String, Object> mapKeyToValue = new HashMap<String, Object>();
		if (mapKeyToBoolean != null) {
			mapKeyToValue.putAll(mapKeyToBoolean);
		}
		if (mapKeyToInteger != null) {
			mapKeyToValue.putAll(mapKeyToInteger);
		}
		if (mapKeyToLong != null) {
			mapKeyToValue.putAll(mapKeyToLong);
		}
		if (mapKeyToDouble != null) {
			mapKeyToValue.putAll(mapKeyToDouble);
		}
		if (mapKeyToString != null) {
			mapKeyToValue.putAll(mapKeyToString);
		}

		SettingsServer ss = (SettingsServer) MemoryDatabase.getItemInstance(MemoryDatabase.ID_SETTINGS_SERVER, SettingsServer.class);
		ss.updateMultipleValues(mapKeyToValue, null);
	}

	protected GenericController.OnFetchResponse mOnHelloResponse = new GenericController.OnFetchResponse() {
		
		@Override
		public void onResponse(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
			// Handle successful comm with server
			TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onResponse(): Received HelloResponseMsg");
			// The current activity is used here only as the context for ServiceAPIImpl when a full
			// sync is requested.
			Context context = TiBaseActivity.getCurrentActivity();			
			
			mmsgHelloResponse = (HelloResponseMsg) msgResponse;
			if (mmsgHelloResponse!= null) {
				// Store any important information in persistent storage and MemoryDatabase
				String strUrlInviteEmail = mmsgHelloResponse.getInviteUrlEmail();
				String strUrlInviteSms = mmsgHelloResponse.getInviteUrlSms();
				
				String strUrlProfilePic = mmsgHelloResponse.getUrlProfilePic();
				
				// Save information to UserMe
				mUserMe.updateInviteUrls(strUrlInviteEmail, strUrlInviteSms, null);
				if (strUrlProfilePic != null) {
					mUserMe.updateBasicInformation(null, null, strUrlProfilePic, null);
				}
				
				DefaultSettingsMsgElement dsme = mmsgHelloResponse.getDefaultSettings();
				if (dsme != null) {
					saveDefaultSettings(dsme);
				}
				
				// If the server told us to, kick off an apps db update & sync
				if (mmsgHelloResponse.getShouldFullSync()) {
				    ServiceAPI sapi = new ServiceAPIImpl(context);
				    sapi.updateAppsDbAndSync(3, false, false, true, null, false);
				}
				
				FacebookParameters fp = mmsgHelloResponse.getFacebookParameters();
				if (fp != null) {
				    saveFacebookParameters(fp);
				}
			}

			// A null response still counts as success here; handleStateWaitForHelloResponse then
			// reads both server flags as false.
			if (mlockAppsSync == null) {
				// Move to the next state
				step(State.STATE_WAIT_FOR_HELLO_RESPONSE, InputCode.INPUT_SUCCESS);
			} else {
				waitForAppsSyncAndHello(State.STATE_WAIT_FOR_HELLO_RESPONSE, InputCode.INPUT_SUCCESS);
			}
		}
		
		@Override
		public void onError(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
			// Handle HTTP/network error
			TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onError(): Did NOT receive HelloResponseMsg");
			// Cleared so a response from an earlier attempt cannot be read after this failure.
			mmsgHelloResponse = null;
			
			if (mlockAppsSync == null) {
				step(State.STATE_WAIT_FOR_HELLO_RESPONSE, InputCode.INPUT_FAIL);
			} else {
				waitForAppsSyncAndHello(State.STATE_WAIT_FOR_HELLO_RESPONSE, InputCode.INPUT_FAIL);				
			}
		}
	};	
	
	protected PingController.OnPingResponse mOnPingResponse = new PingController.OnPingResponse() {
		
		@Override
		public void onSuccess() {
			TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onSuccess(): Ping succeeded");
			// Ping results drive STATE_WAIT_FOR_SERVER_COMM_CHECK, not the Hello state.
			step(State.STATE_WAIT_FOR_SERVER_COMM_CHECK, InputCode.INPUT_SUCCESS);
		}
		
		@Override
		public void onError() {
			TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onError(): Ping failed");
			step(State.STATE_WAIT_FOR_SERVER_COMM_CHECK, InputCode.INPUT_FAIL);
		}
	};
	
	/**
	 * Runs a blocking first sync on its own thread and then releases mlockAppsSync, which must be
	 * non-null. The count is released only after onSyncAppsDatabase returns normally.
	 */
	protected void startFirstAppSync() {
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "startFirstAppSync(): ENTER starting blocking sync in a different thread");

				onSyncAppsDatabase(false, true, true, true);

				// Release the lock
				mlockAppsSync.countDown();
				TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "startFirstAppSync(): EXIT sync done!");					
			}
		};
		
		Thread thread = new Thread(runnable);
		thread.start();
	}

	/** Blocks on the lock until it has been released from a different thread. Only then does
	 *  it handle the response that was received from the Hello command.
	 */
	protected void waitForAppsSyncAndHello(final State nNewState, final InputCode nInputCode) {
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				// Block until we get the lock, in a separate thread so the caller is not kept waiting
				try {
					TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "waitForAppsSyncAndHello(): Enter - checking if app sync is complete");
					mlockAppsSync.await();
				} catch (InterruptedException e) {
					// After an interrupt the step still runs, even if the sync has not finished.
					e.printStackTrace();
				}
				
				TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "waitForAppsSyncAndHello(): app sync complete! Handling Hello response");

				// Handle the Hello response now that the lock has been released
				step(nNewState, nInputCode);
			}
		};
		
		Thread thread = new Thread(runnable);
		thread.start();		
	}
	
	/**
	 * bSyncServer selects the mode passed to updateAppsDbAndSync. For example, startFirstAppSync's
	 * call (false, true, true, true) takes the else branch: mode 1, no database update, first
	 * sync, fourth argument false, blocking.
	 */
	protected void onSyncAppsDatabase(boolean bUpdateDatabase, boolean bSyncServer, boolean bIsFirstSync, boolean bIsBlocking) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onSyncAppsDatabase(): ENTER bUpdateDatabase=%b bSyncServer=%b bIsFirstSync=%b bIsBlocking=%b", bUpdateDatabase, bSyncServer, bIsFirstSync, bIsBlocking);

		Context context = TiBaseActivity.getCurrentActivity();
		
		ServiceAPI sapi = new ServiceAPIImpl(context);
		if (!bSyncServer) {
		    sapi.updateAppsDbAndSync(2, bUpdateDatabase, bIsFirstSync, true, null, bIsBlocking);
		} else {
		    sapi.updateAppsDbAndSync(1, bUpdateDatabase, bIsFirstSync, false, null, bIsBlocking);
		}
		
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onSyncAppsDatabase(): EXIT");
	}
	
	/**
	 * Set to true only by fetchActiveFriends; nothing in this class resets it.
	 * handleStateLaunchMainActivity passes it to startMainActivity.
	 */
	protected boolean mbDontFinishActivity;
	
	protected void fetchActiveFriends() {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "fetchActiveFriends(): ENTER");

		// Kick off the workflow for fetching active Facebook friends
		BaseActivity activity = (BaseActivity) TiBaseActivity.getCurrentActivity();
		Context context = activity;
		Facebook facebook = ShareController.getFacebookInstance(activity);
		if (facebook != null) {
			String strServerContext = activity.getServerClickContext("ID_FETCH_FRIENDS");
			final String strUserId = mUserMe.getUserId();
			Window window = activity.getWindow();
			ShareController.FetchActiveFriendsArgs args = new ShareController.FetchActiveFriendsArgs(context, facebook, window, strServerContext, strUserId);
		
			ShareController sc = new ShareController(activity);
			sc.fetchActiveFriendsAutomatically(strUserId, args);
			mbDontFinishActivity = true;
		}		
	}
	
	protected void clearFacebookAccessToken() {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "clearFacebookAccessToken(): ENTER");		
        // Clear access token in memory and persistent storage
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }

        TiFacebookState fs = (TiFacebookState) TiMemoryDatabase.getItemInstance(MemoryDatabase.ID_FACEBOOK_STATE, TiFacebookState.class);
        fs.clearAccessToken();
	}
	
	protected boolean handleStateStart(Context context) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "handleStateStart(): ENTER");

		// Record the start time of the startup process
		mnStartTime = SystemClock.elapsedRealtime();
		// Reset so a restarted sequence never waits on a latch from an earlier run.
		mlockAppsSync = null;

		LoginAndInitializationManager.initDatabase(context);
		ElephantAdaptiveAlarm.startRepeatingAlarm(context);

		// Determine whether we are registered, and branch off accordingly
		return stepImmediately((mUserMe.getIsRegistered()) ? State.STATE_START_REGISTERED : State.STATE_START_NOT_REGISTERED);			
	}
	
	protected boolean handleStateWaitForHelloResponse(SplashActivity activity, InputCode inputCode) {
		Context context = activity;
		boolean bIsDone = true;
		
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "handleStateWaitForHelloResponse(): ENTER inputCode=%s", inputCode);
		if (inputCode == InputCode.INPUT_SUCCESS) {
			boolean bShouldRegisterWithC2DM = false;
			boolean bIsFacebookReloginRequired = false;
			
			// Both flags default to false when the Hello response is null.
			if (mmsgHelloResponse != null) {
				bShouldRegisterWithC2DM = mmsgHelloResponse.getShouldRegisterWithC2DM();
				bIsFacebookReloginRequired = mmsgHelloResponse.getIsReloginRequired();
			}
			
			if (bShouldRegisterWithC2DM) {
                String strUserId = mUserMe.getUserId();				
                LoginAndInitializationManager.ensureRegisteredToC2DM(context, strUserId, bShouldRegisterWithC2DM);
			}

			// The relogin path discards stepImmediately's result, so bIsDone stays true. It then
			// clears the token and opens Facebook signup.
			if (bIsFacebookReloginRequired) {
				stepImmediately(State.STATE_LAUNCH_MAIN_ACTIVITY);
			    clearFacebookAccessToken();
			    activity.startSignupFacebook(true);
			} else {
				bIsDone = stepImmediately(State.STATE_LAUNCH_MAIN_ACTIVITY);

				// If the server indicated that we should fetch active Facebook friends, kick off the workflow for doing this
				TiFacebookState fs = (TiFacebookState) MemoryDatabase.getItemInstance(MemoryDatabase.ID_FACEBOOK_STATE, TiFacebookState.class);
				boolean bShouldFetchActiveFriends = fs.getShouldFetchActiveFriends();
				if (bShouldFetchActiveFriends) {
					fetchActiveFriends();
				}
			}
		} else {
			// Any input other than INPUT_SUCCESS leads to the server-down message path.
			bIsDone = stepImmediately(State.STATE_FETCH_SERVER_DOWN_MSG);
		}
		
		return bIsDone;
	}
	
	protected boolean handleStateLaunchMainActivity(SplashActivity activity) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "handleStateLaunchMainActivity(): ENTER");
		// The state moves to STOP before the main activity starts, so later inputs reach a state
		// with no work.
		stepImmediately(State.STATE_STOP);
		
		SettingsServer ss = (SettingsServer) MemoryDatabase.getItemInstance(MemoryDatabase.ID_SETTINGS_SERVER, SettingsServer.class);
        // Taken from the server defaults merged by saveDefaultSettings; it is null if the server
        // never sent it.
        String strUrlHome = (String) ss.getValue("_url_home");
        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "handleStateLaunchMainActivity(): strUrlHome=%s", Versioning.dumpString(strUrlHome));
		
        activity.startMainActivity(strUrlHome, mbDontFinishActivity);
        // Always true, which ends the caller's step loop.
        return true;
	}
}
