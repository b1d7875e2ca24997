/*
 * Base for the app's activities. On creation it loads the current user from the in-memory
 * database, registers itself as the topmost activity, reads the server context from the launching
 * intent and prepares local broadcasts; later lifecycle hooks pause and resume HTTP downloads and
 * start and stop analytics tracking. Static intent builders and launch methods put a "_menu_state"
 * (and usually "_scontext") into the extras and start activities with request codes that
 * onActivityResult dispatches on, including the 601 result that unwinds the chain back to
 * MainActivity. The back key goes first to the primary fragment, then to a stack of callbacks, and
 * only then finishes the activity. Settings edits flow from showSettingsActivity through
 * onActivityResult and notifyServerOfSettingsChange to mOnUpdateProfileComplete, which keeps or
 * reverts the default preferences.
 */
package com.torvirix.apprec.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.Facebook;
import com.facebook.android.TiFacebookState;
import com.google.analytics.tracking.android.TiEasyTracker;
import com.torvirix.apprec.R;
import com.torvirix.apprec.dialogs.GenericDialog;
import com.torvirix.apprec.dialogs.InviteChooseFriendsDialog;
import com.torvirix.apprec.dialogs.PleaseWaitDialog;
import com.torvirix.apprec.dialogs.RateUsRequestDialog;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.NativeBridgeWebViewClient;
import com.torvirix.apprec.model.SessionManager;
import com.torvirix.apprec.model.SettingsServer;
import com.torvirix.apprec.model.SettingsUser;
import com.torvirix.apprec.model.ShareController;
import com.torvirix.apprec.model.UserMe;
import com.torvirix.apprec.model.UserProfileForSignup;
import com.torvirix.apprec.msgs.reqs.AppRejectRequestMsg;
import com.torvirix.apprec.view.BackKeyStack;
import com.torvirix.appreclib.ActivitySingletonHelper;
import com.torvirix.appreclib.DatabaseInstance;
import com.torvirix.appreclib.HttpDownloadLifecycle;
import com.torvirix.common.GenericController;
import com.torvirix.common.TiBaseActivity;
import com.torvirix.common.TiBaseFragment;
import com.torvirix.common.TiMemoryDatabase;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.LocalBroadcasts;
import com.torvirix.common.util.TiLog;
import com.torvirix.common.util.Versioning;

import java.util.Date;

import org.acra.ACRA;

public abstract class BaseActivity extends TiBaseActivity implements GenericDialog.GenericDialogListener, LocalBroadcasts.LocalBroadcastListener {
	private static final String MODULE_NAME = "BaseActivity";
	/**
	 * Passed as the first argument of every TiLog.p call in this class.
	 */
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	public static final String ACTION_FACEBOOK_UPGRADED = "com.torvirix.apprec.FBUPGRADED";
	/**
	 * Group 1 captures the value of the "action" key in a string shaped like
	 * CONTEXT_CLICK_TEMPLATE output; for {"name":"ID_SCREEN_APP","action":"ID_MENU_CHARTS"} it
	 * yields ID_MENU_CHARTS. The leading and trailing ".*" make the pattern match the whole
	 * string.
	 */
	public static final String REGEX_EXTRACT_CONTEXT_ACTION = ".*\"action\"\\s*:\\s*\"([^\"]*)\".*";

	/* Server context names */
	protected static final String CONTEXT_NAME_SCREEN_APP = "ID_SCREEN_APP";
	/**
	 * Screen names; subclasses return one of these from getScreenNameForServerContext, and it
	 * becomes the "name" part of the click context.
	 */
	protected static final String CONTEXT_NAME_SCREEN_USER = "ID_SCREEN_USER";
	protected static final String CONTEXT_NAME_SCREEN_SEARCH = "ID_SCREEN_SEARCH";
	protected static final String CONTEXT_NAME_SCREEN_NEWS_FEED = "ID_SCREEN_NEWS_FEED";
	protected static final String CONTEXT_NAME_SCREEN_PROFILE = "ID_SCREEN_PROFILE";
	protected static final String CONTEXT_NAME_SCREEN_CHARTS = "ID_SCREEN_CHARTS";
	protected static final String CONTEXT_NAME_SCREEN_WEB_PANORAMA = "ID_SCREEN_WEB_PANORAMA";
	protected static final String CONTEXT_NAME_SCREEN_CART = "ID_SCREEN_CART";
	protected static final String CONTEXT_NAME_SCREEN_SETTINGS = "ID_SCREEN_SETTINGS";
	protected static final String CONTEXT_NAME_SCREEN_SPLASH = "ID_SCREEN_SPLASH";
	protected static final String CONTEXT_NAME_SCREEN_DEBUG = "ID_SCREEN_DEBUG";
	protected static final String CONTEXT_NAME_SCREEN_WEB = "ID_SCREEN_WEB";

	public static final String CONTEXT_NAME_WIDGET_SEARCH = "ID_WIDGET_SEARCH";
	public static final String CONTEXT_NAME_TAB_SEARCH = "ID_SEARCH";
	
	public static final String CONTEXT_NAME_TAB_SPLASH = "ID_SPLASH";
	public static final String CONTEXT_NAME_TAB_LOGIN_CHOOSE = "ID_LOGIN_CHOOSE";
	public static final String CONTEXT_NAME_TAB_LOGIN_AVATAR = "ID_LOGIN_AVATAR";
	public static final String CONTEXT_NAME_TAB_DOWNLOAD_SPONSORED = "ID_DOWNLOAD_SPONSORED";
	public static final String CONTEXT_NAME_TAB_WEB = "ID_WEB";
	public static final String CONTEXT_NAME_TAB_PICK_SERVER = "ID_PICK_SERVER";
	/**
	 * %1$s takes the screen or module name and %2$s the action, inserted verbatim without
	 * escaping; getServerClickContext("ID_SCREEN_APP", "ID_MENU_CART") gives
	 * {"name":"ID_SCREEN_APP","action":"ID_MENU_CART"}.
	 */
	private static final String CONTEXT_CLICK_TEMPLATE = "{\"name\":\"%1$s\",\"action\":\"%2$s\"}";
	public static final String CONTEXT_NAME_CART_NOTIFICATION = "ID_CART_NOTIFICATION";

	public static final String CONTEXT_ACTION_FETCH_FRIENDS = "ID_FETCH_FRIENDS"; 

	public static final String CONTEXT_ACTION_CLICK_WIDGET = "ID_CLICK_WIDGET"; 
	public static final String CONTEXT_ACTION_CLICK_NOTIFICATION = "ID_CLICK_NOTIFICATION"; 
	protected static final String CONTEXT_ACTION_MENU_NEWS_FEED = "ID_MENU_NEWS_FEED"; 
	protected static final String CONTEXT_ACTION_MENU_PROFILE = "ID_MENU_PROFILE";
	protected static final String CONTEXT_ACTION_MENU_CHARTS = "ID_MENU_CHARTS";
	protected static final String CONTEXT_ACTION_MENU_CART = "ID_MENU_CART";
	protected static final String CONTEXT_ACTION_MENU_SEARCH = "ID_MENU_SEARCH";
	protected static final String CONTEXT_ACTION_MENU_INVITE = "ID_MENU_INVITE";

	/* Intent arguments */
	protected String mstrServerContext;
	
	/* Shared preferences */
	protected SharedPreferences sp;
	/**
	 * Per-subclass preferences file name, set in the constructor as the module name plus "Prefs"
	 * (a module name "X" gives "XPrefs"); it is separate from the default preferences that hold
	 * the user settings.
	 */
	private String SHARED_PREF;
	/**
	 * Request endpoint that launchWebChartsPanorama hands to the web panorama activity.
	 */
	private static final String DEFAULT_ENDPOINT_CHARTS = "/m/charts/index";
	
	/* Stack of handlers run when the back key is pressed. */
	protected BackKeyStack mBackStack;
	/**
	 * Set in onCreateSafe; every method that reads the user id relies on onCreateSafe having run
	 * first.
	 */
	protected UserMe mUserMe;

	/* Helper for this application's Local Broadcasts */
	protected LocalBroadcasts mLocalBroadcasts;
	
	/* Menu state passed to the launched activities. */
	protected static final int MENU_STATE_HIDDEN = 0;
	/**
	 * Values written into the "_menu_state" extra of the intents built below;
	 * launchWebPanoramaActivity takes one of them as nMenuBarSelection.
	 */
	protected static final int MENU_STATE_NONE_SELECTED = 1;
	protected static final int MENU_STATE_NEWS_FEED = 2;
	protected static final int MENU_STATE_CHARTS = 3;
	protected static final int MENU_STATE_PROFILE = 4;
	protected static final int MENU_STATE_SEARCH = 5;
	protected static final int MENU_STATE_CART = 6;
	protected static final int MENU_STATE_INVITE = 7;

	/* Tags for fragments */
	protected static final String TAG_CURRENT_PRIMARY_FRAGMENT = "primary_fragment";

	/* Used to remember if invitation has already been shown. */
	protected static boolean sFacebookInvitationShown = false;
	
	/* Fetch callback that ignores the response. */
	public static GenericController.OnFetchResponse sEmptyOnFetchResponse = new GenericController.OnFetchResponse() {
		// Ignores both success and error, so requests fetched with this callback, such as the app
		// reject in onDialogEvent, are fire-and-forget.
		@Override
		public void onResponse(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
			/* Empty method */
		}
		
		@Override
		public void onError(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
			/* Empty method */
		}

	};

	/* Callback after the user settings change. */
	private UserMe.OnUserProfileUploadedListener mOnUpdateProfileComplete = new UserMe.OnUserProfileUploadedListener() {
		// Called after updateUserProfile finishes. On REASON_OK it copies the edited preference
		// values into SettingsUser and restarts the app; on any other reason code it writes the
		// SettingsUser values back into the preferences, so the settings screen again shows what
		// the server holds.
		@Override
		public void onUserProfileUploaded(boolean bSuccess, UserMe.OnUserProfileUploadedListener.ReasonCode enumReasonCode) {
			// SettingsUser holds the values last accepted by the server;
			// notifyServerOfSettingsChange compared against these same values.
			SettingsUser settingsUser = (SettingsUser) TiMemoryDatabase.getItemInstance(MemoryDatabase.ID_SETTINGS_USER, SettingsUser.class);
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BaseActivity.this);

			switch (enumReasonCode) {
			case REASON_OK:
				/* Store the new settings and restart the application. */
				boolean bIsSocialVisibleNew = sp.getBoolean("chk_visible_in_feeds", true);
				boolean bIsFacebookShareActivityNew = sp.getBoolean("chk_post_likes_to_wall", true);
				boolean bChartsAsHomescreenNew = sp.getBoolean("use_charts_as_homescreen", false);
				// The defaults (true, true, false) are the same ones notifyServerOfSettingsChange
				// used, so the stored values match what was uploaded.
				settingsUser.setIsVisibleInFeeds(bIsSocialVisibleNew);
				settingsUser.setIsFacebookShareActivity(bIsFacebookShareActivityNew);
				settingsUser.setUseChartsAsHomescreen(bChartsAsHomescreenNew);
				// The restart comes only after SettingsUser is updated, so the relaunched app
				// reads the new values.
				restartAppreciate(BaseActivity.this);
				break;
			default:
				/* Something is wrong on the backside. Restore the previous settings. */
				boolean bIsSocialVisibleOld = settingsUser.getIsSocialVisible();
				boolean bIsFacebookShareActivityOld = settingsUser.getIsFacebookShareActivity();
				boolean bChartsAsHomescreenOld = settingsUser.getUseChartsAsHomescreen();
				// Reverting the preferences keeps them equal to SettingsUser, so the next return
				// from settings does not upload the rejected change again.
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("chk_visible_in_feeds", bIsSocialVisibleOld);
				editor.putBoolean("chk_post_likes_to_wall", bIsFacebookShareActivityOld);
				editor.putBoolean("use_charts_as_homescreen", bChartsAsHomescreenOld);
				// commit writes synchronously, before the alert is queued.
				editor.commit();

				// runOnUiThread runs the alert on the UI thread, whichever thread delivers this
				// callback.
				runOnUiThread(new Runnable() {
				    public void run() {
						showSettingsNotSavedAlertDlg();
				    }
				});

				break;
			}
		}
	};

	/**
	 * Subclasses pass their module name, which also names the private preferences file. The
	 * LocalBroadcasts helper is created here, but its receiver is set up only in onCreateSafe and
	 * torn down in onDestroy.
	 */
	public BaseActivity(String strModuleName) {
		super(strModuleName);
		SHARED_PREF = strModuleName + "Prefs";
		mLocalBroadcasts = new LocalBroadcasts(this);
	}
	
	/**
	 * The order matters: mUserMe, sp and mBackStack all exist before processInvocationArguments
	 * runs, so subclass overrides of that method may use them.
	 */
	@Override
	protected void onCreateSafe(Bundle savedInstanceState) {
	    super.onCreateSafe(savedInstanceState);
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onCreateSafe(): ENTER %s", this.getClass().getSimpleName());
        // Paired with HttpDownloadLifecycle.onPause and onResume in the pause and resume hooks
        // below.
        HttpDownloadLifecycle.onCreate();

		mUserMe = (UserMe) TiMemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class);
		String strUserId = mUserMe.getUserId();
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onCreateSafe(): strUserId=%s", Versioning.dumpString(strUserId));

		// Private to this app and named per subclass through SHARED_PREF.
		sp = getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
		mBackStack = new BackKeyStack();

		/* Register this activity as a latest accessed. */
		ActivitySingletonHelper activitySingletonHelper = (ActivitySingletonHelper) ActivitySingletonHelper.getInstance(ActivitySingletonHelper.class);
		// Marks this activity as the most recently accessed one in the shared helper.
		activitySingletonHelper.registerTopmost(this);

	    /* Populate the intent arguments. */
		Intent intentInvocation = getIntent();
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onCreate(): IN %s", Versioning.dumpIntent(intentInvocation));
		// With no intent, processInvocationArguments is not called and mstrServerContext stays
		// null.
		if (intentInvocation != null) {
			String strAction = intentInvocation.getAction();
			Bundle bundleArguments = intentInvocation.getExtras();
			// Subclasses that override this normally call up so that "_scontext" is still read.
			this.processInvocationArguments(strAction, bundleArguments);
		}
		
		/* Prepare for Local Broadcasts. */
		mLocalBroadcasts.setupBroadcastReceiver(this);
	}

	/**
	 * mstrServerContext stays null when there are no extras or no "_scontext" key.
	 */
	@Override
	protected void processInvocationArguments(String strAction, Bundle bundleArguments) {
	    if (bundleArguments != null) {
	    	mstrServerContext = bundleArguments.getString("_scontext");
	    }
	}
	
	/************************************************************************************/
	/* Below are the handlers for Facebook Login and Logout                             */
	/************************************************************************************/

	@Override
	protected void onFacebookStatusChanged(Session session, SessionState state, Exception exception) {
		// Only opened states are handled; closing or failed sessions change nothing here.
		if (state.isOpened()) {
			TiFacebookState facebookState = (TiFacebookState) MemoryDatabase.getItemInstance(MemoryDatabase.ID_FACEBOOK_STATE, TiFacebookState.class);
			String strOldAccessToken = facebookState.getAccessToken();
			long nOldTokenExpiry = facebookState.getTokenExpiry();
			String strNewAccessToken = session.getAccessToken();
			Date dateExpiration = session.getExpirationDate();
			long tokenExpiry;
			
			// A missing expiration date counts as 0, so it is compared with the stored expiry like
			// any other value.
			if (dateExpiration != null) tokenExpiry = dateExpiration.getTime();
			else tokenExpiry = 0;
			
			// The stored token is refreshed when the session reports OPENED_TOKEN_UPDATED, when
			// the token string differs (TextUtils.equals treats two nulls as equal), or when the
			// expiry differs; for example, the same token with the expiry moved from 1000 to 2000
			// still triggers an update.
			if (state.equals(SessionState.OPENED_TOKEN_UPDATED) || 
					!TextUtils.equals(strNewAccessToken, strOldAccessToken) || tokenExpiry != nOldTokenExpiry) {
				facebookState.updateAccessToken(strNewAccessToken, tokenExpiry, null);
				String strUserId = mUserMe.getUserId();
				// With no registered user yet there is no profile to refresh, so only the stored
				// token is updated.
				if (!TextUtils.isEmpty(strUserId)) {
					SplashActivity.populateUserProfileForSignup(mContext, strUserId, true);
					mUserMe.generateNewUser(mContext, null);
				}
			}
		}
	}

	/**
	 * Written as true by onActivityResult just before restarting after a successful Facebook login
	 * flow.
	 */
	public static void setFacebookInvitationShown(boolean bFacebookInvitationShown) {
		sFacebookInvitationShown = bFacebookInvitationShown;
	}

	/************************************************************************************/
	/* Below are the back key stack and dialog event handlers.                          */
	/************************************************************************************/

	/** Adds the given action to the back stack. 
	 * @param runnable Runnable that handles the backkey event.
	 * @param nActionId ID by which this action can be identified.
	 */
	public void addToBackKeyStack(final BackKeyStack.Runnable runnable, final int nActionId) {
		// A positive id is skipped only when it is already on top, so pushing 5 twice leaves one
		// entry, while 5, 7, 5 leaves three. Ids of 0 or less are always pushed, so two pushes
		// with id 0 leave two entries.
		if (nActionId <= 0 || mBackStack.getTopActionId() != nActionId) {
			// Wraps the runnable so that go() returns its result; true means the back key was
			// consumed.
			mBackStack.push(new BackKeyStack.Callback() {
				@Override
				public boolean go() {
					return runnable.run();
				}
	
				@Override
				public int getActionId() {
					return nActionId;
				}
	
			});
		}
	}

	/**
	 * Lets a caller withdraw its handler by id, for example when the UI it guards goes away before
	 * the back key is pressed.
	 */
	public void removeFromBackKeyStack(int nActionId) {
		mBackStack.remove(nActionId);
	}

	/**
	 * Dispatches on the event code a dialog reports. Codes 0 and 9 read bundleArguments, so those
	 * callers must pass a bundle; handleFacebookFail sends code 4 with a null bundle, which is
	 * never read on that path.
	 */
	@Override
	public void onDialogEvent(int nEventCode, Bundle bundleArguments) {
		String strUserId = mUserMe.getUserId();
		
		switch (nEventCode) {
		case 0: {
			/* The user rejected an application. */
			String strPackageName = bundleArguments.getString("app_pname");
			int nReasonCode = bundleArguments.getInt("reason_code");

			AppRejectRequestMsg msgRequest = new AppRejectRequestMsg(strUserId, strPackageName, nReasonCode);
			// The reject is sent with sEmptyOnFetchResponse, so neither success nor failure is
			// shown to the user.
			GenericController.fetch(this, this, null, msgRequest, sEmptyOnFetchResponse);
			
			break;
		}
		case 3: {
			boolean bKillFacebook = true;
			// Code 3 goes through upgradeToFacebook with restart enabled, which launches the
			// new-user flow with request code 554.
			upgradeToFacebook(this, bKillFacebook);
			break;
		}
		case 4: {
			// The login type doubles as the request code, so the result returns to the 552–556
			// branch of onActivityResult; 556 also shows the relogin toast there.
			launchNewUserActivity(556);
			break;
		}
		case 5: {
			launchNewUserActivity(552);
			break;
		}
		case 9: {
			/* Invite the friends chosen in the dialog. */
			String strServerContext = getServerClickContext(CONTEXT_ACTION_MENU_INVITE);
			// The friend ids chosen in the invite dialog.
			String[] arInvitees = (String[]) bundleArguments.getStringArray("candidate_fb_ids");
			// Suggestions are off because the user picked the invitees explicitly.
			inviteToAppreciate(this, mUserMe, strServerContext, arInvitees, false);
			break;
		}
		default:
			break;
		}
	}
	
	/************************************************************************************/
	/* Below are the handlers for key events.                                           */
	/************************************************************************************/

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key events always report as handled, even when the activity finishes.
		boolean bResult = true;
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
	            TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onKeyDown(): dt=%dms ENTER %s intercepted KeyEvent.KEYCODE_BACK", getElapsedTimeSinceCreated(), this.getClass().getSimpleName());
	            boolean bFinish = true;
	
	            // The primary fragment gets the first chance; it is found by the
	            // TAG_CURRENT_PRIMARY_FRAGMENT tag.
	            TiBaseFragment fragment = getCurrentPrimaryFragment();
	            if (fragment != null) {
	                TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onKeyDown(): Current primary fragment is %s", fragment.getClass().getSimpleName());
	            	if (fragment.onBackKeyDown()) {
	            		// This break leaves the switch, so when the fragment consumes the key,
	            		// nothing is popped from mBackStack and the activity stays open.
	            		break;
	            	}
	            }
	
	            /* Remove the top-most callback, and run it. */
	            BackKeyStack.Callback callback = mBackStack.pop();
	            if (callback != null) {
	            	// bFinish becomes false only when the callback returns true; with an empty
	            	// stack it stays true.
	            	bFinish = !callback.go();
	            }
	
	            /* If no callback handled the key, terminate this activity. */
	            if (bFinish) {
	            	// Example: an empty stack, or a callback returning false, both finish the
	            	// activity without animation.
	            	finishNoAnimation();
	            }
		            break;
		        }
		        default: {
		            // Keys other than back keep the superclass behaviour and its return value.
		            bResult = super.onKeyDown(keyCode, event);
		            break;
		        }
		}
		
	    return bResult;
	}

	/************************************************************************************/
	/* Static launch methods                                                            */
	/************************************************************************************/

	/** Gets the intent that can be used to launch the splash activity flow. */
	public static Intent getLaunchSplashActivityIntent(Context context) {
	    // The splash flow runs with the menu hidden.
	    Bundle bundleExtras = new Bundle();
	    bundleExtras.putInt("_menu_state", BaseActivity.MENU_STATE_HIDDEN);

		Intent intent = new Intent(context, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtras(bundleExtras);
		return intent;
	}

	/** This function launches the splash activity. */
	public void launchSplashActivity() {
		Intent intent = getLaunchSplashActivityIntent(this);
		// Request code 440 has no case of its own in onActivityResult, so the default branch
		// handles it and reacts only to result 601.
		startActivityForResult(intent, 440);
	}

	/** Launches profile activity. */
	public void launchMyProfileActivity(String strServerContext) {
		// Opens the profile in normal mode rather than favourite selection.
		launchMyProfileActivity(strServerContext, false);
	}

	public void launchMyProfileActivity(String strServerContext, boolean bSelectFavoriteMode) {
	    Bundle bundleExtras = new Bundle();
	    bundleExtras.putInt("_menu_state", MENU_STATE_PROFILE);
	    bundleExtras.putString("_scontext", strServerContext);
	    bundleExtras.putBoolean("_select_favorites", bSelectFavoriteMode);

		Intent intent = new Intent(this, UserMeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtras(bundleExtras);
		// Codes 200–204 and 207 used by these launchers all land in the default branch of
		// onActivityResult, which only handles the 601 roll-back result.
		startActivityForResult(intent, 202);
	}

    /** Launches the search activity. */
	public void launchSearchActivity(String strServerContext) {
		this.launchSearchActivity(strServerContext, null);
	}
	
	/** Launches the search activity with a passed query. */
	public void launchSearchActivity(String strServerContext, String strQuery) {
		// The static builder is shared so that callers holding only a Context can build the same
		// intent.
		Intent intent = BaseActivity.getLaunchSearchActivityIntent(this, strServerContext, strQuery);
		startActivityForResult(intent, 203);
	}
	
	public static Intent getLaunchSearchActivityIntent(Context context, String strServerContext, String strQuery) {
	    Bundle bundleArguments = new Bundle();
	    bundleArguments.putInt("_menu_state", MENU_STATE_SEARCH);
	    bundleArguments.putString("_scontext", strServerContext);
	    // The query is stored even when null, which is what the one-argument overload passes.
	    bundleArguments.putString("query", strQuery);
 		
		Intent intent = new Intent(context, SearchActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtras(bundleArguments);
		return intent;
	}
	
	/** Launches the user peer activity. */
	public void launchUserActivity(String strServerContext, String strPeerUserId, String strPeerNickname, String strPeerUrlAvatar, boolean bPeerIsFacebook, String strInitialTabId) {
	    // Peer details are passed through as given; unlike getLaunchAppActivityIntent, empty
	    // values are stored too.
	    Bundle bundleExtras = new Bundle();
	    bundleExtras.putInt("_menu_state", BaseActivity.MENU_STATE_NONE_SELECTED);
	    bundleExtras.putString("_scontext", strServerContext);
	    bundleExtras.putString("_tab_id", strInitialTabId);

	    bundleExtras.putString("_peer_uid", strPeerUserId);
	    bundleExtras.putString("_peer_nickname", strPeerNickname);
	    bundleExtras.putString("_peer_url_avatar", strPeerUrlAvatar);
	    bundleExtras.putBoolean("_peer_is_fb_user", bPeerIsFacebook);

		Intent intent = new Intent(this, UserPeerActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtras(bundleExtras);
		// Request code 200 falls into the default branch of onActivityResult.
		startActivityForResult(intent, 200);
	}

    /** Launches the cart activity. */
	public static Intent getLaunchCartActivityIntent(Context context, String strServerContext) {
		Bundle bundleExtras = new Bundle();
		bundleExtras.putInt("_menu_state", MENU_STATE_CART);
		bundleExtras.putString("_scontext", strServerContext);
		
		Intent intent = new Intent(context, CartActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtras(bundleExtras);
		return intent;
	}
	
	public void launchCartActivity(String strServerContext) {
		Intent intent = BaseActivity.getLaunchCartActivityIntent(this, strServerContext);
		startActivityForResult(intent, 204);
	}

	/** Rolls to the news feed Activity, if we are not in it. */
	public void rollbackToFeedsActivity(Intent data) {
		// Result 601 drives the unwind: with MainActivity starting B and B starting C, C sets 601
		// and finishes; B receives 601 in onActivityResult, is not MainActivity, so it sets 601
		// and finishes as well; MainActivity ignores 601. When a root activity is reached instead,
		// it launches the feed itself.
		if (this.isRootActivity() ) {
			this.launchFeedsActivity();
	    } else {
	        this.setResult(601, data);
	    }
		// The current activity finishes in both branches.
		finishNoAnimation();
	}

	/** This function launches the news feeds activity. */
	public void launchFeedsActivity() {
		SettingsServer settingsServer = (SettingsServer) MemoryDatabase.getItemInstance(MemoryDatabase.ID_SETTINGS_SERVER, SettingsServer.class);
		// The home URL comes from the server settings held in memory and is logged before use.
		String strUrlHome = (String) settingsServer.getValue("_url_home");
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "launchFeedsActivity(): strUrlHome=%s", Versioning.dumpString(strUrlHome));

		boolean bClearTop = true;
		// Clearing the top lets an existing MainActivity in the task be reused instead of stacking
		// a new one.
		Intent intent = getLaunchNewsFeedActivityIntent(this, strUrlHome, bClearTop);
		startActivity(intent);
	}

	public static Intent getLaunchNewsFeedActivityIntent(Context context, String strUrlHome, boolean bClearTop) {
		/* Create and set arguments of the intent. */
	    Bundle bundleExtras = new Bundle();
	    bundleExtras.putInt("_menu_state", MENU_STATE_NEWS_FEED);
	    bundleExtras.putString("_url", strUrlHome);
	    // The feed opens with scrollbars off.
	    bundleExtras.putBoolean("_scrollbars_on", false);

		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		if (bClearTop) {
			// With CLEAR_TOP and SINGLE_TOP together, activities above an existing MainActivity
			// are closed and that instance receives the new intent instead of being recreated.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		intent.putExtras(bundleExtras);
		return intent;
	}

	/** Launches the Web Panorama activity. */
    public void launchWebPanoramaActivity(int nMenuBarSelection, String strRequestEndpoint, String strServerContext, int nProgressbarType) {
		/* Create and set arguments of the intent. */
	    Bundle bundleExtras = new Bundle();
	    // The caller picks the menu state, for example MENU_STATE_CHARTS from
	    // launchWebChartsPanorama.
	    bundleExtras.putInt("_menu_state", nMenuBarSelection);
	    bundleExtras.putString("_endpoint", strRequestEndpoint);
	    bundleExtras.putString("_scontext", strServerContext);
	    // Progress bar type code read by the web panorama activity.
	    bundleExtras.putInt("_progressbar_type", nProgressbarType);

		Intent intent = new Intent(this, WebPanoramaActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtras(bundleExtras);
		startActivityForResult(intent, 207);
	}
	
	/** Launches the application activity, and creates the intent as a static for re-use in e.g. 
	 * callback from ad hoc application searches. */
	public static Intent getLaunchAppActivityIntent(Context context, String strAppName, String strPackageName, String strIconName, String strPrice, String strPeerUserId, String strPeerNickname, String strPeerUrlAvatar, String strServerContext) {
		/* Create and set arguments of the intent. */
	    Bundle bundleExtras = new Bundle();
	    bundleExtras.putInt("_menu_state", MENU_STATE_NONE_SELECTED);
	    bundleExtras.putString("_scontext", strServerContext);
	    bundleExtras.putString("_app_name", strAppName);
	    bundleExtras.putString("_app_pname", strPackageName);
	    bundleExtras.putString("_app_url_icon", strIconName);
	    bundleExtras.putString("_app_price", strPrice);
	    
	    // Empty peer values are left out, so the application activity sees missing keys rather
	    // than empty strings.
	    if (!TextUtils.isEmpty(strPeerUserId)) bundleExtras.putString("_peer_uid", strPeerUserId);
	    if (!TextUtils.isEmpty(strPeerNickname)) bundleExtras.putString("_peer_nickname", strPeerNickname);
	    if (!TextUtils.isEmpty(strPeerUrlAvatar)) bundleExtras.putString("_peer_url_avatar", strPeerUrlAvatar);
		
		Intent intent = new Intent(context, ApplicationActivity.class);
		// No animation flag is set here; launchAppActivity adds FLAG_ACTIVITY_NO_ANIMATION, while
		// other users of this builder get the default animation.
		intent.putExtras(bundleExtras);
		return intent;
	}
	
	/** Launches the application activity. */
	public void launchAppActivity(String strAppName, String strPackageName, String strIconName, String strPrice, String strPeerUserId, String strPeerUserName, String strPeerIconUrl, String strServerContext) {
		/* Create and set arguments of the intent. */
		Intent intent = BaseActivity.getLaunchAppActivityIntent(this, strAppName, strPackageName, strIconName, strPrice, strPeerUserId, strPeerUserName, strPeerIconUrl, strServerContext);
		// Adds the no-animation flag that the static builder leaves out.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(intent, 201);
	}

	/** This function launches new user activity. */
	public void launchNewUserActivity(int nLoginType) {
	    Bundle bundleExtras = new Bundle();
	    bundleExtras.putInt("_menu_state", MENU_STATE_HIDDEN);
	    // The signup type and the request code are the same number, so onActivityResult can tell
	    // the flows apart by request code alone.
	    bundleExtras.putInt("signup_type", nLoginType);

	    Intent intent = new Intent(this, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtras(bundleExtras);
		startActivityForResult(intent, nLoginType);
	}

	/************************************************************************************/
	/* Server context handling                                                          */
	/************************************************************************************/

	public String getServerClickContext(String strAction) {
		// The screen name comes from the subclass, so the same action yields a different context
		// on each screen.
		String strScreenName = getScreenNameForServerContext();
		return getServerClickContext(strScreenName, strAction);
	}

	public static String getServerClickContext(String strModuleName, String strAction) {
		// For example, ("ID_SCREEN_CART", "ID_MENU_SEARCH") gives
		// {"name":"ID_SCREEN_CART","action":"ID_MENU_SEARCH"}.
		return String.format(BaseActivity.CONTEXT_CLICK_TEMPLATE, strModuleName, strAction);
	}

	protected String reportMenuClick(String strAction) {
		/* Report this click to the server. */
		String strUserId = mUserMe.getUserId();
		String strServerContext = getServerClickContext(strAction);
		String strScreenName = this.getScreenNameForServerContext();

		// Whatever reportClick returns is used as the server context by callers such as
		// launchWebChartsPanorama.
		return NativeBridgeWebViewClient.reportClick(this, strUserId, strServerContext, strScreenName, strAction);
	}

	/** Launches the My Charts activity. */
	protected void launchWebChartsPanorama(boolean bReportClick) {
		String strServerContext;
		
		// Both branches yield a server context string; only the first also reports the click.
		if (bReportClick) {
			strServerContext = reportMenuClick(CONTEXT_ACTION_MENU_CHARTS);
		} else {
			strServerContext = getServerClickContext(CONTEXT_ACTION_MENU_CHARTS);
		}
		// Opens the charts web panorama with the charts menu state and the fixed charts endpoint.
		launchWebPanoramaActivity(MENU_STATE_CHARTS, DEFAULT_ENDPOINT_CHARTS, strServerContext, 1);
	}

	/************************************************************************************/
	/* Below are the handlers for Activity  life cycle.                                 */
	/************************************************************************************/
	@Override
	protected void onStartSafe() {
	    /* Start report to Google Analytics. */
	    TiEasyTracker.getInstance().activityStart(this);
	    // Tracking starts before super.onStartSafe and stops after super.onStopSafe, so the whole
	    // started period is covered.
	    super.onStartSafe();
	}

	/** Stops the Google Analytics report for this activity. */
	@Override
	protected void onStopSafe() {
		super.onStopSafe();
	    // Mirrors activityStart in onStartSafe.
	    TiEasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onPauseSafe() {
		// Downloads are paused after the superclass has run its own pause logic.
		super.onPauseSafe();
		/* Pause the running downloads. */
        HttpDownloadLifecycle.onPause();
	}
	
	@Override
	protected void onResumeFragmentsSafe() {
		super.onResumeFragmentsSafe();
        // Downloads resume in the fragment-resume hook, which runs once fragments are resumed.
        HttpDownloadLifecycle.onResume();
	}

	/** Performs the required actions when the activity is destroyed. */
	@Override
	protected void onDestroy() {
		// This is the plain onDestroy rather than a "Safe" variant, so the teardown below runs
		// after super.onDestroy.
		super.onDestroy();
		
		/** Remove the Local Broadcast receiver. */
		mLocalBroadcasts.destroyBroadcastReceiver(this);
		// Per-activity database teardown, paired with this activity's creation.
		DatabaseInstance.onTerminate(this);
	}

	/** Called when the control returns from another activity. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // The superclass sees every result before the request-code dispatch below.
	    super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
			// Returning from settings (code 441) always checks for changes, whatever the result
			// code, since the settings write the default preferences directly.
			case 441:
				/* Returned from the settings activity. */
				notifyServerOfSettingsChange();
				break;
			// Results of the new-user and Facebook flows started by launchNewUserActivity.
			case 552:
			case 554:
			case 555:
			case 556: {
				// A non-OK result skips this block and falls through to the default branch.
				if (resultCode == Activity.RESULT_OK) {
					/* This is assumed to be successful. There is no response message. */
					if (requestCode == 556) {
						// Only the relogin flow (556) shows a success toast, built from the
						// "facebook" word string.
						Resources res = getResources();
						String strFacebook = res.getString(R.string.word_facebook);
						String strReloginSuccess = res.getString(R.string.facebook_relogin_success, strFacebook);
						Toast toast = Toast.makeText(this, strReloginSuccess, Toast.LENGTH_LONG);
						toast.show();
					}
					// For 555 the break below is not reached, so the code falls through to the
					// default branch instead of restarting.
					if (requestCode != 555) {
						/* Restart this activity unless it is the SplashActivity. */
						Class<? extends BaseActivity> cls = this.getClass();
						// SplashActivity is not restarted, since it is already running the signup
						// flow.
						if (!cls.equals(SplashActivity.class)) {
							// Set before the restart so the invitation is not shown again after
							// it.
							setFacebookInvitationShown(true);
							this.restartActivity();
						}
						// Ends the branch after a restart attempt for codes 552, 554 and 556 with
						// RESULT_OK.
						break;
					}
				}	
			}
			// Reached directly for all other request codes and by fall-through from the Facebook
			// branch.
			default:
				/* If we are on a non-root activity, roll up to it. */
				if (!(this instanceof MainActivity) && resultCode == 601) {
					rollbackToFeedsActivity(data);
				}
			break;
		}
	}

	/************************************************************************************/
	/* Settings and social network sharing                                              */
	/************************************************************************************/

	/** Launches the settings activity. */
	public void showSettingsActivity() {
	    // Settings open with the menu hidden.
	    Bundle bundleExtras = new Bundle();
	    bundleExtras.putInt("_menu_state", MENU_STATE_HIDDEN);

		Intent intent = new Intent(this, SettingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtras(bundleExtras);
	    // Code 441 makes onActivityResult call notifyServerOfSettingsChange on return.
	    startActivityForResult(intent, 441);	
	}
	
	/** Displays an alert that the user's newest settings changes could not be saved on the server. */
	private void showSettingsNotSavedAlertDlg() {
		// Shown only from the failure branch of mOnUpdateProfileComplete, after the preferences
		// have been reverted.
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.label_communication_error));
		dialog.setMessage(getString(R.string.label_settings_not_saved) + "\n" + getString(R.string.label_retry_later));
		dialog.setNeutralButton(R.string.word_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				return;
			}
		});
		dialog.show();
	}
	
	/**
	 * @return Number of times the application has been started.
	 */
	protected int getCurrentRunCount() {
		// The count is stored by SessionManager and incremented in showPopupsIfTime.
		SessionManager sm = (SessionManager) MemoryDatabase.getItemInstance(MemoryDatabase.ID_SESSION_MANAGER, SessionManager.class);
		return sm.getRunCount();
	}
	
	/**
	 * Shows the popups selected by the bitmask if the session manager decides it is time for them.
	 * @param nWhichPopupsBitmask
	 */
	protected void showPopupsIfTime(int nWhichPopupsBitmask) {
		// A zero mask does nothing at all, not even the run count increment.
		if (nWhichPopupsBitmask != 0) {
			FragmentManager fm = getSupportFragmentManager();
			SessionManager sm = (SessionManager)MemoryDatabase.getItemInstance(
					MemoryDatabase.ID_SESSION_MANAGER, SessionManager.class);
			
			/**
			 * We only run the counting at the home page ie. MainActivity.
			 */
			if (this instanceof MainActivity) {
				// Each call with a non-zero mask from MainActivity adds one run, so the count
				// depends on how often MainActivity calls this method.
				sm.incrementRunCount();
			}
				
			// 1. Rate popup
			if ((nWhichPopupsBitmask & 1) != 0 
					&& sm.getShouldShowPopupAndSet(1, null)) {
				// Bit 1 selects the rate dialog, and SessionManager decides whether it is time and
				// records that it was shown.
				RateUsRequestDialog.newInstance().showPopup(fm, "dlg_rate_us");
			}
		}
	}

	/**
	 * Compares the three settings last accepted by the server with the values now in the default
	 * preferences, and uploads the new values only when at least one differs.
	 */
	public void notifyServerOfSettingsChange() {
		SettingsUser settingsUser = (SettingsUser) TiMemoryDatabase.getItemInstance(MemoryDatabase.ID_SETTINGS_USER, SettingsUser.class);
		String strUserId = mUserMe.getUserId();

		/* Compare the settings changed by user with current ones. */
		boolean bIsSocialVisible = settingsUser.getIsSocialVisible();
		// The server-side values come from SettingsUser; the edited ones come from the default
		// preferences below.
		boolean bIsFacebookShareActivity = settingsUser.getIsFacebookShareActivity();
		boolean bChartsAsHomescreen = settingsUser.getUseChartsAsHomescreen();
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// These defaults match those used in mOnUpdateProfileComplete, so an unset key is treated
		// the same way in both places.
		boolean bIsSocialVisibleNew = sp.getBoolean("chk_visible_in_feeds", true);
		boolean bIsFacebookShareActivityNew = sp.getBoolean("chk_post_likes_to_wall", true);
		boolean bChartsAsHomescreenNew = sp.getBoolean("use_charts_as_homescreen", false);
		
		/* Send request to save if data changed. */
		if (bIsSocialVisible != bIsSocialVisibleNew || bIsFacebookShareActivity != bIsFacebookShareActivityNew || bChartsAsHomescreen != bChartsAsHomescreenNew) {
			// When nothing changed, no request is sent and the app is not restarted.
			UserProfileForSignup upfs = (UserProfileForSignup) TiMemoryDatabase.getItemInstance(MemoryDatabase.ID_PROFILE_FOR_SIGNUP, UserProfileForSignup.class); 
			upfs.setBasicProfile(strUserId, null, -2, null);
			upfs.setIsVisible(bIsSocialVisibleNew);
			upfs.setFacebookPublishActions(bIsFacebookShareActivityNew);
			upfs.setUseChartsAsHomescreen(bChartsAsHomescreenNew);

			// The outcome arrives in mOnUpdateProfileComplete, which either stores the new values
			// and restarts or reverts the preferences.
			mUserMe.updateUserProfile(this, mOnUpdateProfileComplete);
		}
	}

	protected boolean handleFacebookFail(BaseRemoteResponseMsg msgResponse, boolean bForceRelogin) {
		// A relogin happens when the caller forces it or the server response asks for it; a null
		// response counts only as the forced case.
		boolean bShouldRelogin = bForceRelogin;
		
		if (msgResponse != null && msgResponse.getDoRelogin()) bShouldRelogin = true;
		if (bShouldRelogin) {
			// The activity finishes and then starts the relogin flow through event code 4, which
			// launches the new-user activity with request code 556.
			finishNoAnimation();
			onDialogEvent(4, null);
		}
		
		return bShouldRelogin;
	}

	public static void restartAppreciate(Context context) {
		PackageManager pm = context.getPackageManager();
		String strPackageName = context.getPackageName();
		Intent intent = pm.getLaunchIntentForPackage(strPackageName);
    	// NEW_TASK is added because the context passed in may not be an activity; CLEAR_TOP drops
    	// activities above the launcher activity.
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	/**
	 * With bRestart the flow uses request code 554, which onActivityResult follows with a restart;
	 * otherwise it uses 555, which does not restart.
	 */
	public static void upgradeToFacebook(BaseActivity activity, boolean bRestart) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "upgradeToFacebook(): Enter - strClassName=%s, bRestart=%b", activity.getClass().getSimpleName(), bRestart);
		if (bRestart) {
			activity.launchNewUserActivity(554);
		} else {
			activity.launchNewUserActivity(555);
		}
	}

	public static void inviteToAppreciate(TiBaseActivity activity, UserMe userMe, String strServerContext, String[] arInvitedFriends, boolean bUseSuggestions) {
		/* Set the wait cursor. */
	    FragmentManager fm = activity.getSupportFragmentManager();
	    PleaseWaitDialog dialog = PleaseWaitDialog.newInstance();
	    // The wait dialog is handed to ShareController inside InviteArgs.
	    dialog.showPopup(fm, "PleaseWaitDialog");

		/* Invite a friend automatically. */
		Context context = activity;
		Facebook facebook = ShareController.getFacebookInstance(activity);
		String strUserId = userMe.getUserId();
		// A fresh action token is generated for each invite call.
		String strActionToken = ShareController.generateUniqueActionToken();
		Window window = activity.getWindow();
		// Only the message is set; title and data stay null.
		String strTitle = null;
		String strMessage = context.getString(R.string.label_invite_msg);
		String strData = null;
		
		ShareController.InviteArgs args = new ShareController.InviteArgs(context, facebook, window, dialog, strServerContext, strUserId, strActionToken, arInvitedFriends, bUseSuggestions, strTitle, strMessage, strData);
		ShareController sc = new ShareController(activity);
		sc.inviteAutomatically(strUserId, args);
	}

	public static void postToWall(TiBaseActivity activity, UserMe userMe, String strServerContext, String strTo, String strStatus, String strUrlHyperlink) {
		/* Set the wait cursor. */
	    FragmentManager fm = activity.getSupportFragmentManager();
	    PleaseWaitDialog dialog = PleaseWaitDialog.newInstance();
	    dialog.showPopup(fm, "PleaseWaitDialog");

		/* Post to wall. */
		Context context = activity;
		Facebook facebook = ShareController.getFacebookInstance(activity);
		String strUserId = userMe.getUserId();
		String strActionToken = ShareController.generateUniqueActionToken();
		Window window = activity.getWindow();
		String strName = null;
		String strCaption = null;
		String strDescription = null;
		String strUrlPicture = null;
		
		// Without a Facebook instance nothing is posted; the case is logged and reported silently
		// through ACRA.
		if (facebook != null) {
			ShareController.PostToWallArgs args = new ShareController.PostToWallArgs(context, facebook, window, dialog, strServerContext, strUserId, strActionToken, strTo, strStatus, strUrlHyperlink, strName, strCaption, strDescription, strUrlPicture);
			ShareController sc = new ShareController(activity);
			sc.shareAutomatically(strUserId, args);
		} else {
			TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "postWall(): facebook is NULL");
			// handleSilentException reports without crashing the app.
			ACRA.getErrorReporter().handleSilentException(new NullPointerException());
		}
	}

	public static void showInviteChooseFriendsDialog(TiBaseActivity activity, boolean bPreselectAll) {
		FragmentManager fm = activity.getSupportFragmentManager();
		// When bPreselectAll is true, the dialog starts with all friends selected.
		InviteChooseFriendsDialog.newInstance(bPreselectAll).showPopup(fm, "dlg_invt_friends");
	}

	public TiBaseFragment getCurrentPrimaryFragment() {
		// Returns null when no fragment carries the tag; subclasses must add their primary
		// fragment under TAG_CURRENT_PRIMARY_FRAGMENT for onKeyDown to route the back key to it.
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CURRENT_PRIMARY_FRAGMENT);
		return (TiBaseFragment) fragment;
	}
	
	public boolean popFragmentBackStack() {
		boolean bResult = false;
		FragmentManager fm = getSupportFragmentManager();
		int nBackStackEntryCount = fm.getBackStackEntryCount();
		
		if (nBackStackEntryCount > 0) {
			// popBackStack is asynchronous, so true means a pop was queued, not that it has
			// already happened.
			fm.popBackStack();
			bResult = true;
		}
		
		return bResult;
	}
	
	protected boolean isRootActivity() {
		// Counts as root when it is the task root, or when SplashActivity started it for a result;
		// getCallingActivity is null for activities not started for a result.
		boolean bIsTaskRoot = isTaskRoot();
		
		if (!bIsTaskRoot) {
			ComponentName componentName = getCallingActivity();
			if (componentName != null) {
				// Compared by class name against SplashActivity.
				bIsTaskRoot = SplashActivity.class.getName().equals(componentName.getClassName());
			}
		}
		
		return bIsTaskRoot;
	}
	
	/**
	 * This function should be implemented locally by each specific activity type.
	 * @return Screen name used in the server context.
	 */
	public abstract String getScreenNameForServerContext();
	
	/**
	 * Subclasses add the broadcast actions they want to receive.
	 */
	@Override
	public abstract void addBroadcastFilters(IntentFilter intentFilter);

	/**
	 * Subclasses handle each received local broadcast; the action and extras are passed in
	 * separately.
	 */
	@Override
	public abstract void onReceiveBroadcast(Context context, Intent intent, String action, Bundle bundleExtras);
}
