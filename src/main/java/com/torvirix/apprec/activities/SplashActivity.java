/*
 * Hosts the sign-in flow shown before the main screen, with one container panel whose primary
 * fragment is swapped as a login state machine advances. The signup type, taken from invocation
 * arguments or the saved-state bundle, picks which state machine class is built, and each user
 * action, dialog event, delayed input or Facebook callback is turned into a step() on that
 * machine. The machine then calls back into the public start and launch methods to show the
 * splash, server picker, web login chooser or standard login fragment, or to run a Facebook login.
 * When the flow is done, startMainActivity opens the next screen and usually finishes this one.
 */
package com.torvirix.apprec.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.DialogError;
import com.facebook.android.TiFacebookState;
import com.torvirix.apprec.R;
import com.torvirix.apprec.dialogs.ServerDownDialog;
import com.torvirix.apprec.fragments.GenericWebFragment;
import com.torvirix.apprec.fragments.LoginStandardMethodFragment;
import com.torvirix.apprec.fragments.PickServerFragment;
import com.torvirix.apprec.fragments.SplashFragment;
import com.torvirix.apprec.model.AnalyticsIds;
import com.torvirix.apprec.model.ApprecFacebookLoginCore;
import com.torvirix.apprec.model.BaseLoginStateMachine;
import com.torvirix.apprec.model.LoginDefaultStateMachineRegistered;
import com.torvirix.apprec.model.LoginDefaultStateMachineUnregistered;
import com.torvirix.apprec.model.LoginEditProfileStateMachine;
import com.torvirix.apprec.model.LoginUpgradeStateMachine;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.SessionManager;
import com.torvirix.apprec.model.SettingsServer;
import com.torvirix.apprec.model.SettingsUser;
import com.torvirix.apprec.model.UserProfileForSignup;
import com.torvirix.apprec.view.BackKeyStack;
import com.torvirix.appreclib.ReferrerReceiver;
import com.torvirix.common.TiBaseFragment;
import com.torvirix.common.TiMemoryDatabase;
import com.torvirix.common.util.TiLog;
import com.torvirix.common.util.Versioning;

public class SplashActivity extends BaseActivity implements ApprecFacebookLoginCore.FacebookLoginResultListener {

    //=================================================================================================================
    // Debugging

    static private final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

    //=================================================================================================================
    // Constants

    public static final String MODULE_NAME = "SplashActivity";

    /**
     * Key for the signup type, read both from the launch intent's extras and from the saved-state
     * bundle.
     */
    public static final String BUNDLE_KEY_SIGNUP_TYPE = "signup_type";

    /**
     * Saved-state key so that mbHasFacebookFailed survives the activity being re-created.
     */
    public static final String BUNDLE_KEY_HAS_FACEBOOK_FAILED = "facebook_failed";

    public static final String BUNDLE_KEY_FRAGMENT = "fragment";

    //
    // Login types

    public static final int REQUEST_SIGNUP_DEFAULT = 550;

    /**
     * The REQUEST_SIGNUP_ values are used in this class as signup types held in mnSignupType, not
     * as startActivityForResult request codes.
     */
    public static final int REQUEST_SIGNUP_BASIC = 551;

    public static final int REQUEST_SIGNUP_BASIC_EDIT = 552;

    public static final int REQUEST_SIGNUP_FACEBOOK = 553;

    public static final int REQUEST_SIGNUP_FACEBOOK_UPGRADE = 554;

    public static final int REQUEST_SIGNUP_FACEBOOK_UPGRADE_NO_RESTART = 555;

    public static final int REQUEST_SIGNUP_FACEBOOK_RELOGIN = 556;

    //
    // IDs for back button actions

    private static final int ID_ACTION_FIRST = 0xbeef0000;

    /**
     * The splash and pick-server screens share this ID; both pass bAddToBackStack as false, so the
     * ID never reaches the back key stack for them.
     */
    private static final int ID_ACTION_SPLASH = ID_ACTION_FIRST;

    private static final int ID_ACTION_SIGNUP_CHOOSE = ID_ACTION_FIRST + 1;

    /**
     * Tags the back handler registered by startSignupFacebook.
     */
    private static final int ID_ACTION_SIGNUP_FACEBOOK = ID_ACTION_FIRST + 2;

    /**
     * Tags the back handler registered when the standard login fragment is shown.
     */
    private static final int ID_ACTION_SIGNUP_REGULAR = ID_ACTION_FIRST + 3;

    //=================================================================================================================
    // Our data

    private int mnSignupType = REQUEST_SIGNUP_DEFAULT;
    /**
     * Set by loginFacebook before the login runs, so that the auth callbacks can tell a relogin
     * apart from a first signup.
     */
    private boolean mbIsRelogin;
    private ApprecFacebookLoginCore mLoginCore = new ApprecFacebookLoginCore(false);
    /**
     * Set to true by each cancel or error callback and never reset to false in this class; it is
     * kept across re-creation through the saved-state bundle.
     */
    private boolean mbHasFacebookFailed;
    /**
     * Guards handleOnAttachToWindow so that the login core is attached once, whichever of
     * onCreateSafe and onAttachedToWindow runs first.
     */
    private boolean mbOnAttachCalled = false;
    /**
     * Can stay null when mnSignupType matches no case in newLoginStateMachine, which is why
     * several callers check it before stepping.
     */
    private BaseLoginStateMachine msmLogin;

    //=================================================================================================================
    // Our functionality

    public SplashActivity() {
        super( MODULE_NAME );
    }

    @Override
    protected void onCreateSafe(Bundle savedInstanceState) {
        super.onCreateSafe( savedInstanceState );

        // The layout must be set before any fragment is added to R.id.panel_content below.
        setContentView( R.layout.nui_fragment_container_activity );

        // The login core is attached here as well as in onAttachedToWindow, so that it is ready
        // before any onActivityResult can arrive.
        if ( !mbOnAttachCalled ) {
            handleOnAttachToWindow();
            mbOnAttachCalled = true;
        }

        FragmentManager fm = getSupportFragmentManager();
        if ( savedInstanceState != null ) {
            // The signup type has to be restored before newLoginStateMachine runs, so that the
            // same machine class is built and can read back the state it saved.
            mnSignupType = savedInstanceState.getInt( BUNDLE_KEY_SIGNUP_TYPE, REQUEST_SIGNUP_DEFAULT );
            mbHasFacebookFailed = savedInstanceState.getBoolean( BUNDLE_KEY_HAS_FACEBOOK_FAILED, false );

            // Assigns msmLogin
            newLoginStateMachine();
            // No fragment is added on this path, because the fragment manager re-creates the
            // fragments it saved.
            msmLogin.onRestoreInstanceState( savedInstanceState );
        }
        else {
            // On a fresh start mnSignupType is REQUEST_SIGNUP_DEFAULT unless
            // processInvocationArguments has already stored a type from the intent extras.
            newLoginStateMachine();

            boolean bUseDefaultFragment;
            switch ( mnSignupType ) {
                case REQUEST_SIGNUP_BASIC_EDIT:
                case REQUEST_SIGNUP_FACEBOOK_UPGRADE:
                case REQUEST_SIGNUP_FACEBOOK_UPGRADE_NO_RESTART:
                case REQUEST_SIGNUP_FACEBOOK_RELOGIN: {
                    // The login state machine drives the flow from its current state
                    bUseDefaultFragment = false;
                    // With INPUT_NONE and STATE_KEEP_CURRENT the machine runs from its initial
                    // state; any screen it needs is shown through the start methods of this class.
                    msmLogin.step(BaseLoginStateMachine.State.STATE_KEEP_CURRENT, BaseLoginStateMachine.InputCode.INPUT_NONE);
                    break;
                }
                default: {
                    // REQUEST_SIGNUP_DEFAULT, BASIC and FACEBOOK, and any unknown value, open on
                    // the splash fragment.
                    bUseDefaultFragment = true;
                    break;
                }
            }

            if ( bUseDefaultFragment ) {
                Fragment fragment = SplashFragment.newInstance( "ID_SPLASH" );
                FragmentTransaction transaction = fm.beginTransaction();
                // The "primary_fragment" tag and the container match those used by
                // replaceActiveFragment, so later screens replace this one rather than stacking on
                // it.
                transaction.add( R.id.panel_content, fragment, "primary_fragment" );
                transaction.commit();
            }
        }
    }

    @Override
    protected void processInvocationArguments(String strAction, Bundle bundleArguments) {
        super.processInvocationArguments( strAction, bundleArguments );

        // Only launches with ACTION_MAIN are counted; other intents skip the launch counter.
        if ( Intent.ACTION_MAIN.equals( strAction ) ) {
            // Count launches from the launcher
            SessionManager sm = (SessionManager) MemoryDatabase.getItemInstance( MemoryDatabase.ID_SESSION_MANAGER, SessionManager.class );
            sm.incrementLaunchCount();
        }

        if ( bundleArguments != null ) {
            // An explicit signup type in the extras overrides the default; the same key is later
            // checked by the back handler in replaceActiveFragment.
            if ( bundleArguments.containsKey( BUNDLE_KEY_SIGNUP_TYPE ) ) {
                mnSignupType = bundleArguments.getInt( BUNDLE_KEY_SIGNUP_TYPE );
            }
        }
    }

    @Override
    public void addBroadcastFilters(IntentFilter filter) {
        // Empty
    }

    @Override
    public void onReceiveBroadcast(Context context, Intent intent, String strAction, Bundle bundleExtras) {
        // Empty
    }

    @Override
    public void onStartSafe() {
        super.onStartSafe();

        AnalyticsIds.sendScreenView( this, null );
    }

    /**
     * Maps mnSignupType to a machine class; default, basic and Facebook signups also depend on
     * whether the current user is already registered, while the three Facebook upgrade and relogin
     * types share LoginUpgradeStateMachine. For any other value msmLogin is left as it was.
     */
    private void newLoginStateMachine() {
        switch ( mnSignupType ) {
            case REQUEST_SIGNUP_DEFAULT:
            case REQUEST_SIGNUP_BASIC:
            case REQUEST_SIGNUP_FACEBOOK: {
                if ( mUserMe.getIsRegistered() ) {
                    msmLogin = new LoginDefaultStateMachineRegistered();
                }
                else {
                    msmLogin = new LoginDefaultStateMachineUnregistered();
                }
                break;
            }
            case REQUEST_SIGNUP_BASIC_EDIT: {
                msmLogin = new LoginEditProfileStateMachine();
                break;
            }
            case REQUEST_SIGNUP_FACEBOOK_UPGRADE:
            case REQUEST_SIGNUP_FACEBOOK_UPGRADE_NO_RESTART:
            // A relogin is the same flow for a user who has Facebook already: sign in to Facebook
            // again and upload the profile with the new token.
            case REQUEST_SIGNUP_FACEBOOK_RELOGIN: {
                msmLogin = new LoginUpgradeStateMachine();
                break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "onSaveInstanceState(): ENTER");

        super.onSaveInstanceState( outState );

        // The machine writes its own state into this same bundle, and onCreateSafe reads it back
        // only after rebuilding the same machine class from the saved type.
        outState.putInt( BUNDLE_KEY_SIGNUP_TYPE, mnSignupType );
        outState.putBoolean( BUNDLE_KEY_HAS_FACEBOOK_FAILED, mbHasFacebookFailed );

        msmLogin.onSaveInstanceState( outState );
    }

    @Override
    protected void onResumeFragmentsSafe() {
        super.onResumeFragmentsSafe();

        // The machine is told of resume and pause only after fragments are resumed and while this
        // activity is paused, and only if one was built.
        if ( msmLogin != null ) {
            msmLogin.onResume();
        }
    }

    @Override
    protected void onPauseSafe() {
        super.onPauseSafe();

        if ( msmLogin != null ) {
            msmLogin.onPause();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if ( !mbOnAttachCalled ) {
            handleOnAttachToWindow();
            mbOnAttachCalled = true;
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Undoes the onAttach done in handleOnAttachToWindow.
        mLoginCore.onDetach();
    }

    private void handleOnAttachToWindow() {
        // Core layer is needed during onActivityResult
        mLoginCore.onAttach( this );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );

        // The login core sees each result first, so it can finish a Facebook login, and then the
        // current primary fragment gets the same result.
        mLoginCore.onActivityResult( this, requestCode, resultCode, data );

        TiBaseFragment fragment = getCurrentPrimaryFragment();
        if ( fragment != null ) {
            fragment.onActivityResult( requestCode, resultCode, data );
        }

        switch ( requestCode ) {
            // 208 is the request code startMainActivity uses, so when that screen returns, this
            // activity closes; 207 is handled the same way.
            case 207:
            case 208: {
                finishNoAnimation();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public String getScreenNameForServerContext() {
        return "ID_SCREEN_SPLASH";
    }

    /**
     * Exposes the machine so that fragments and the login core's callers can step it; it may be
     * null as noted on msmLogin.
     */
    public BaseLoginStateMachine getLoginStateMachine() {
        return msmLogin;
    }

    /**
     * Shows the server-down dialog on the UI thread.
     */
    public void showServerDownAndExit(final String strMessage, final boolean bAllowIgnore) {
        // Posted to the UI thread, so this can be called from any thread, for example a network
        // callback.
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "showServerDownAndExit(): ENTER" );

                FragmentManager fm = getSupportFragmentManager();
                // The dialog's answer comes back through onDialogEvent, which handles the ignore
                // and quit event codes.
                ServerDownDialog.newInstance( strMessage, bAllowIgnore ).show( fm, "ServerDownDialogFragment" );
            }
        } );
    }

    @Override
    public void onDialogEvent(int nEventCode, Bundle bundleArguments) {
        super.onDialogEvent( nEventCode, bundleArguments );

        switch ( nEventCode ) {
            // Ignore lets the machine carry on from its current state, while 8 below closes this
            // activity.
            case 7: {
                TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "onDialogEvent(): EventCodes.EVENT_SERVER_DOWN_IGNORE");

                msmLogin.step( BaseLoginStateMachine.State.STATE_KEEP_CURRENT, BaseLoginStateMachine.InputCode.INPUT_IGNORE );
                break;
            }
            case 8: {
                TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "onDialogEvent(): EventCodes.EVENT_SERVER_DOWN_QUIT");

                finish();
                break;
            }
        }
    }

    /**
     * Replaces this activity's primary fragment with the requested fragment, on the UI thread.
     */
    private void replaceActiveFragment(final Fragment fragment, final boolean bAddToBackStack, final int nActionId) {
        // Posted to the UI thread so that the state machine can switch screens from any thread;
        // the transaction is built and committed inside the runnable.
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                TiLog.p( LOG_BITMASK, TiLog.I, MODULE_NAME, "replaceActiveFragment(): Entering, replacing to fragment: %s", fragment.getClass().getSimpleName() );

                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                // Replacing under the same tag keeps exactly one fragment in the panel, which
                // getCurrentPrimaryFragment then returns.
                transaction.replace( R.id.panel_content, fragment, "primary_fragment" );
                transaction.commit();

                if ( bAddToBackStack ) {
                    // When asked, a back handler is pushed under nActionId; it returns true to
                    // consume the back key and false to let the default handling run.
                    addToBackKeyStack( new BackKeyStack.Runnable() {
                        @Override
                        public boolean run() {
                            // Backing out of the standard login screen restarts the flow, unless a signup type was requested explicitly
                            boolean bConsumeEvent;
                            // For example, back pressed on the standard login screen of an
                            // activity started with no signup type in its extras restarts the
                            // activity and consumes the key; with a signup type in the extras, or
                            // with no intent at all, the key is passed on.
                            if ( LoginStandardMethodFragment.class.equals( getCurrentPrimaryFragment().getClass() ) ) {
                                Intent intent = getIntent();
                                if ( intent == null ) {
                                    bConsumeEvent = false;
                                }
                                else {
                                    Bundle bundle = intent.getExtras();
                                    if ( bundle != null && bundle.containsKey( SplashActivity.BUNDLE_KEY_SIGNUP_TYPE ) ) {
                                        bConsumeEvent = false;
                                    }
                                    else {
                                        restartActivity();
                                        bConsumeEvent = true;
                                    }
                                }
                            }
                            else {
                                bConsumeEvent = false;
                            }
                            return bConsumeEvent;
                        }
                    }, nActionId );
                }
            }
        } );
    }

    public void startSplash() {
        TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "startSplash(): ENTER");

        Fragment fragment = SplashFragment.newInstance( "ID_SPLASH" );
        replaceActiveFragment( fragment, false, ID_ACTION_SPLASH );
    }

    public void startPickServer() {
        TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "startPickServer(): ENTER");

        Fragment fragment = PickServerFragment.newInstance( "ID_PICK_SERVER" );
        replaceActiveFragment( fragment, false, ID_ACTION_SPLASH );
    }

    public void startSignupChoose() {
        TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "startSignupChoose(): ENTER" );

        SettingsServer ss = (SettingsServer) MemoryDatabase.getItemInstance( MemoryDatabase.ID_SETTINGS_SERVER, SettingsServer.class );
        // The login chooser page URL comes from the server settings, and the chooser is shown as a
        // web fragment.
        String strUrlLogin = (String) ss.getValue( "_url_login" );
        TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "startSignupChoose(): strUrlLogin=%s", strUrlLogin );

        Object objValue = ss.getValue( "_login_screenshot" );
        // A missing _login_screenshot value counts as false; a stored value that is not a Boolean
        // would throw ClassCastException on the cast.
        Fragment fragment = GenericWebFragment.newInstance( "ID_LOGIN_CHOOSE", strUrlLogin, true, objValue != null ? (boolean) objValue : false );
        replaceActiveFragment( fragment, false, ID_ACTION_SIGNUP_CHOOSE );
    }

    public void startSignupStandard() {
        TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "startSignupStandard(): ENTER" );

        Fragment fragment = LoginStandardMethodFragment.newInstance( "ID_LOGIN_AVATAR" );
        // Only this screen is shown with bAddToBackStack true, so the back handler in
        // replaceActiveFragment applies only to it.
        replaceActiveFragment( fragment, true, ID_ACTION_SIGNUP_REGULAR );
    }

    public void startSignupFacebook(boolean bIsRelogin) {
        TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "startSignupFacebook(): ENTER bIsRelogin=%b", bIsRelogin );

        // The handler is registered before the login starts; back restarts the activity only when
        // the fragment manager's back stack has entries, and otherwise leaves the key to default
        // handling.
        addToBackKeyStack( new BackKeyStack.Runnable() {
            @Override
            public boolean run() {
                FragmentManager fm = getSupportFragmentManager();
                int nBackStackEntryCount = fm.getBackStackEntryCount();
                boolean bConsumeEvent;
                if ( nBackStackEntryCount > 0 ) {
                    restartActivity();
                    bConsumeEvent = true;
                }
                else {
                    bConsumeEvent = false;
                }
                return bConsumeEvent;
            }
        }, ID_ACTION_SIGNUP_FACEBOOK );

        loginFacebook( bIsRelogin );
    }

    public void startMainActivity(String strUrlHome, boolean bDontFinish) {
        TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "startMainActivity(): strUrlHome=%s bDontFinish=%b", strUrlHome, bDontFinish );

        // Check if we want to launch the mobile `charts` page as the home screen:
        boolean bChartsAsHomescreen = PreferenceManager.getDefaultSharedPreferences( SplashActivity.this ).getBoolean( "use_charts_as_homescreen", false );
        if ( !bChartsAsHomescreen ) {
            Intent intent = getLaunchNewsFeedActivityIntent( SplashActivity.this, strUrlHome, false );
            // Request code 208 ties this launch to the finish branch in onActivityResult.
            startActivityForResult( intent, 208 );
        }
        else {
            launchWebChartsPanorama( false );
        }

        // With bDontFinish true this activity stays alive and is later finished by
        // onActivityResult when the launched screen returns with 208.
        if ( !bDontFinish ) {
            finishNoAnimation();
        }
    }

    /**
     * Steps the machine after nDelayMillis on the main thread; msmLogin is read when the runnable
     * runs, not when it is posted, and nothing happens if it is null by then.
     */
    public void sendInputCodeDelayed( long nDelayMillis, final BaseLoginStateMachine.InputCode nInputCode ) {
        Looper looperMain = Looper.getMainLooper();
        Handler handler = new Handler( looperMain );
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if ( msmLogin != null ) {
                    msmLogin.step( BaseLoginStateMachine.State.STATE_KEEP_CURRENT, nInputCode );
                }
            }
        };

        handler.postDelayed( runnable, nDelayMillis );
    }

    /**
     * Feeds the standard signup input to the machine, which decides what screen, if any, to show
     * next.
     */
    public void launchLoginStandard() {
        if ( msmLogin != null ) {
            msmLogin.step( BaseLoginStateMachine.State.STATE_KEEP_CURRENT, BaseLoginStateMachine.InputCode.INPUT_SIGNUP_BASIC );
        }
    }

    /**
     * Feeds the Facebook signup input to the machine, which decides whether to start a Facebook
     * login.
     */
    public void launchLoginFacebook() {
        if ( msmLogin != null ) {
            msmLogin.step( BaseLoginStateMachine.State.STATE_KEEP_CURRENT, BaseLoginStateMachine.InputCode.INPUT_SIGNUP_FACEBOOK );
        }
    }

    private void loginFacebook(boolean bIsRelogin) {
        TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "loginFacebook(): bIsRelogin=%b", bIsRelogin );

        // Stored before the login is posted, so that the runnable and every later auth callback
        // read the same relogin flag.
        mbIsRelogin = bIsRelogin;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The core is told whether to fetch user info, based on the relogin flag, before
                // login is started on the UI thread.
                mLoginCore.setFetchUserInfo( mbIsRelogin );
                mLoginCore.login( mContext );
            }
        };
        runOnUiThread( runnable );
    }

    @Override
    public void onAuthComplete() {
        TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "onAuthComplete(): ENTER");

        // Populate the profile used for signup.
        String strUserId = mUserMe.getUserId();
        // The signup profile is filled before the machine is stepped, so the step that follows can
        // send it.
        populateUserProfileForSignup( this, strUserId, mbIsRelogin );

        // Tell the appropriate signup/relogin class that the user has successfully authenticated with Facebook:
        if ( msmLogin != null ) {
            BaseLoginStateMachine.State stateLogin = msmLogin.getCurrentState();
            // && binds tighter than ||, so success is passed on while waiting for a signup result,
            // or during a relogin whose machine has reached STATE_LAUNCH_MAIN_ACTIVITY; in any
            // other state the callback is dropped.
            if ( stateLogin == BaseLoginStateMachine.State.STATE_WAIT_FOR_SIGNUP_RESULT
                    || mbIsRelogin && stateLogin == BaseLoginStateMachine.State.STATE_LAUNCH_MAIN_ACTIVITY
                    ) {
                msmLogin.step( BaseLoginStateMachine.State.STATE_KEEP_CURRENT, BaseLoginStateMachine.InputCode.INPUT_SUCCESS );
            }
        }
    }

    @Override
    public void onAuthCancel() {
        TiLog.p( LOG_BITMASK, TiLog.I, MODULE_NAME, "onAuthCancel(): ENTER" );

        // Recorded even when the machine is in a state that ignores the cancel below.
        mbHasFacebookFailed = true;

        // Tell the appropriate signup/relogin class that the user has cancelled logging in.
        if ( msmLogin != null ) {
            BaseLoginStateMachine.State stateLogin = msmLogin.getCurrentState();
            // Same state test as onAuthComplete; for example, a cancel during a first signup while
            // in STATE_LAUNCH_MAIN_ACTIVITY is not passed on.
            if ( stateLogin == BaseLoginStateMachine.State.STATE_WAIT_FOR_SIGNUP_RESULT
                    || mbIsRelogin && stateLogin == BaseLoginStateMachine.State.STATE_LAUNCH_MAIN_ACTIVITY
                    ) {
                msmLogin.step( BaseLoginStateMachine.State.STATE_KEEP_CURRENT, BaseLoginStateMachine.InputCode.INPUT_CANCEL );
            }
        }
    }

    @Override
    public void onAuthError(DialogError error) {
        TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "onAuthError(): ENTER");

        // Recorded before the state test, so getHasFacebookFailed reports the failure even when
        // the machine ignores it.
        mbHasFacebookFailed = true;

        // Tell the appropriate signup/relogin class that a failure has occured during Facebook auth.
        if ( msmLogin != null ) {
            BaseLoginStateMachine.State stateLogin = msmLogin.getCurrentState();
            if ( stateLogin == BaseLoginStateMachine.State.STATE_WAIT_FOR_SIGNUP_RESULT
                    || mbIsRelogin && stateLogin == BaseLoginStateMachine.State.STATE_LAUNCH_MAIN_ACTIVITY
                    ) {
                // Both error callbacks feed INPUT_FAIL, so the machine cannot tell a dialog error
                // from a Facebook exception.
                msmLogin.step( BaseLoginStateMachine.State.STATE_KEEP_CURRENT, BaseLoginStateMachine.InputCode.INPUT_FAIL );
            }
        }
    }

    @Override
    public void onAuthFacebookError(FacebookException error) {
        TiLog.p( LOG_BITMASK, TiLog.E, MODULE_NAME, "onAuthFacebookError(): ENTER" );

        // Also reached from onFacebookStatusChanged for any exception carried by a session change.
        mbHasFacebookFailed = true;

        // Tell the appropriate signup/relogin class that a failure has occured during Facebook auth.
        if ( msmLogin != null ) {
            BaseLoginStateMachine.State stateLogin = msmLogin.getCurrentState();
            if ( stateLogin == BaseLoginStateMachine.State.STATE_WAIT_FOR_SIGNUP_RESULT
                    || mbIsRelogin && stateLogin == BaseLoginStateMachine.State.STATE_LAUNCH_MAIN_ACTIVITY
                    ) {
                msmLogin.step( BaseLoginStateMachine.State.STATE_KEEP_CURRENT, BaseLoginStateMachine.InputCode.INPUT_FAIL );
            }
        }
    }

    @Override
    protected void onFacebookStatusChanged(Session session, SessionState state, Exception ex) {
        super.onFacebookStatusChanged( session, state, ex );

        TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "onFacebookStatusChanged(): state=%s ex=%s", state, Versioning.dumpObject( ex ) );
        // An exception takes priority over the state; exceptions of other types are wrapped in a
        // FacebookException so one error path handles them all.
        if ( ex != null ) {
            if ( ex instanceof FacebookException ) {
                onAuthFacebookError( (FacebookException) ex );
            }
            else {
                onAuthFacebookError( new FacebookException( ex ) );
            }
        }
        else {
            // OPENED and OPENED_TOKEN_UPDATED count as success and CLOSED_LOGIN_FAILED as a
            // cancel; every other session state changes nothing here.
            switch ( state ) {
                case OPENED:
                case OPENED_TOKEN_UPDATED: {
                    onAuthComplete();
                    break;
                }
                case CLOSED_LOGIN_FAILED: {
                    onAuthCancel();
                    break;
                }
            }
        }
    }

    /**
     * Fills the shared signup profile from the stored Facebook token state, the user's settings
     * and the install referrer. Static so that it can run with only a Context, outside this
     * activity.
     */
    public static void populateUserProfileForSignup(Context context, String strUserId, boolean bIsRelogin) {
        TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "populateUserProfileForSignup(): strUserId=%s bIsRelogin=%b", Versioning.dumpString( strUserId ), bIsRelogin );

        TiFacebookState fs = (TiFacebookState) TiMemoryDatabase.getItemInstance( MemoryDatabase.ID_FACEBOOK_STATE, TiFacebookState.class );
        long nCurrentTimeMillis = System.currentTimeMillis();

        String strFacebookToken = fs.getAccessToken();

        long nFacebookTokenExpiresInSec = fs.getTokenExpiry();
        // The stored expiry is an absolute time in milliseconds and becomes seconds from now; for
        // example, an expiry 3,600,000 ms after now gives 3600. The values -1 and 0 are kept as
        // they are.
        if ( nFacebookTokenExpiresInSec != -1 && nFacebookTokenExpiresInSec != 0 ) {
            nFacebookTokenExpiresInSec = ( nFacebookTokenExpiresInSec - nCurrentTimeMillis ) / 1000;
        }

        long nFacebookLastUpdateInSec = fs.getTokenLastUpdate();
        // The same conversion gives a negative count for a past update; for example, an update
        // 60,000 ms ago gives -60. Only 0 is kept as it is.
        if ( nFacebookLastUpdateInSec != 0 ) {
            nFacebookLastUpdateInSec = ( nFacebookLastUpdateInSec - nCurrentTimeMillis ) / 1000;
        }

        SettingsUser settings = (SettingsUser) TiMemoryDatabase.getItemInstance( MemoryDatabase.ID_SETTINGS_USER, SettingsUser.class );
        // Reloaded so that the visibility and share flags reflect the current stored settings
        // rather than a cached copy.
        settings.forceReload();
        boolean bIsVisible = settings.getIsSocialVisible();
        boolean bFacebookPublishActions = settings.getIsFacebookShareActivity();

        String strInstallReferrer = ReferrerReceiver.getInstallReferrer( context );

        UserProfileForSignup upfs = (UserProfileForSignup) TiMemoryDatabase.getItemInstance( MemoryDatabase.ID_PROFILE_FOR_SIGNUP, UserProfileForSignup.class );
        // Only the user ID is set in the basic profile; the other fields are passed as null or -2
        // here.
        upfs.setBasicProfile( strUserId, null, -2, null );
        upfs.setFacebookProfile( strFacebookToken, nFacebookTokenExpiresInSec, nFacebookLastUpdateInSec );
        upfs.setIsVisible( bIsVisible );
        upfs.setFacebookPublishActions( bFacebookPublishActions );
        upfs.setIsRelogin( bIsRelogin );
        upfs.setUrlInstallReferrer( strInstallReferrer );
    }

    @SuppressWarnings("unused")
    public boolean getHasFacebookFailed() {
        return mbHasFacebookFailed;
    }
}
