package com.torvirix.apprec.model;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.torvirix.apprec.activities.SplashActivity;
import com.torvirix.apprec.msgs.controller.PingController;
import com.torvirix.common.TiBaseActivity;
import com.torvirix.common.TiMemoryDatabase;
import com.torvirix.common.util.TiLog;

/**
 * Abstract login flow driven by input codes; subclasses implement stepInternal(). Transitions run
 * on the UI thread and are held back while the machine is paused.
 */
public abstract class BaseLoginStateMachine
{
    private final static String MODULE_NAME = "BaseLoginStateMachine";
    private final static int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
    public static final String BUNDLE_KEY_STATE = "login_state";

    public enum State
    {
        STATE_KEEP_CURRENT,
        STATE_START,
        STATE_START_NOT_REGISTERED,
        STATE_START_REGISTERED,
        STATE_START_NEW_USER,
        STATE_PICK_SERVER,
        STATE_WAIT_FOR_APP_SYNC,
        STATE_WAIT_FOR_SERVER_COMM_CHECK,
        STATE_WAIT_FOR_HELLO_RESPONSE,
        STATE_WAIT_FOR_SYNC_STATUS,
        STATE_LAUNCH_MAIN_ACTIVITY,
        STATE_FETCH_SERVER_DOWN_MSG,
        STATE_DISPLAY_SERVER_DOWN_MSG,
        STATE_WAIT_FOR_SERVER_DOWN_DIALOG,
        STATE_WAIT_FOR_CHOOSE_SIGNUP_METHOD,
        STATE_WAIT_FOR_SIGNUP_RESULT,
        STATE_REGISTER_USER,
        STATE_WAIT_FOR_REGISTER_USER_RESULT,
        STATE_WAIT_FOR_RELOGIN,
        STATE_STOP;
    }

    /** Input code attached to a transition */
    public enum InputCode
    {
        INPUT_NONE,
        INPUT_SUCCESS,
        INPUT_FAIL,
        INPUT_IGNORE,
        INPUT_CANCEL,
        INPUT_COMM_ERROR,
        INPUT_SIGNUP_BASIC,
        INPUT_SIGNUP_FACEBOOK
    }

    /**
     * getIsStarting() is true only while the machine is in this initial state.
     */
    protected State mState = State.STATE_START;
    /**
     * Holds only one postponed transition. A second step() while paused overwrites the first, so
     * only the latest one is replayed by onResume().
     */
    private State mSavedNewState;
    private InputCode mSavedInputCode;
    protected String mstrMessage;
    protected boolean mbIsActive;
    protected UserMe mUserMe;

    // The listener notified when uploading the user profile has finished
    protected UserMe.OnUserProfileUploadedListener mOnUserProfileUploaded =
        new UserMe.OnUserProfileUploadedListener()
        {
            @Override
            public void onUserProfileUploaded( boolean bSuccess, UserMe.OnUserProfileUploadedListener.ReasonCode enumReasonCode )
            {
                TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "onUserProfileUploaded(): ENTER bSuccess=%b nReasonCode=%s", bSuccess, enumReasonCode );
                if( bSuccess )
                {
                    // If this callback runs on the UI thread, runOnUiThread executes the
                    // transition before the broadcast below. From another thread, the broadcast
                    // may go out first.
                    step( BaseLoginStateMachine.State.STATE_WAIT_FOR_REGISTER_USER_RESULT, BaseLoginStateMachine.InputCode.INPUT_SUCCESS );
                    Context context = TiBaseActivity.getCurrentActivity();
                    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                    Intent profileIntent = new Intent("update_profile");
                    lbm.sendBroadcast(profileIntent);
                }
                else
                {
                    // Every failure reason, including ones not listed here, is reported as
                    // INPUT_COMM_ERROR.
                    switch( enumReasonCode )
                    {
                    case REASON_GENERAL_ERROR:
                    case REASON_SERVER_NOT_RESPONDING: // Fall-through
                    default:
                        step( BaseLoginStateMachine.State.STATE_WAIT_FOR_REGISTER_USER_RESULT, BaseLoginStateMachine.InputCode.INPUT_COMM_ERROR );
                        break;
                    }
                }
            }
        };


    protected PingController.OnServerDownResponse mOnServerDownResponse =
            new PingController.OnServerDownResponse()
            {
                @Override
                public void onServerDown( String strMessage )
                {
                    TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "onServerDown(): ENTER OnServerDownResponse" );
                    mstrMessage = strMessage;
                    step( State.STATE_DISPLAY_SERVER_DOWN_MSG, InputCode.INPUT_SUCCESS );
                }

                @Override
                public void onError( Runnable onIgnoreCommError )
                {
                    TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "onError(): ENTER OnServerDownResponse" );
                    // The ignore Runnable is not used; the subclass sees INPUT_FAIL in
                    // STATE_DISPLAY_SERVER_DOWN_MSG.
                    step( State.STATE_DISPLAY_SERVER_DOWN_MSG, InputCode.INPUT_FAIL );
                }
            };

//-----------------------------------------------------------------------------
// Entering: Initialize a new state machine
//-----------------------------------------------------------------------------
    public BaseLoginStateMachine()
    {
        mUserMe = (UserMe)TiMemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class);
        // Active from construction, so steps issued before the first onResume() run at once
        // instead of being postponed.
        mbIsActive = true;
    }

    /**
     * To be called from Activity.onSaveInstanceState()
     * @param bundle the Bundle supplied in the call to onSaveInstanceState()
     */
    public void onSaveInstanceState(Bundle bundle)
    {
        TiLog.p( LOG_BITMASK, TiLog.I, MODULE_NAME, "onSaveInstanceState(): Entering, mnState=%s", mState );
        // Only mState goes into the bundle. A postponed transition and mstrMessage are not saved.
        bundle.putSerializable( BUNDLE_KEY_STATE, mState );
    }

    /**
     * Restore the state machine's state from a Bundle
     * @param savedInstanceState
     */
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // A bundle without this key yields null, which is handled below.
        mState = (BaseLoginStateMachine.State)savedInstanceState.getSerializable( BUNDLE_KEY_STATE );
        if( mState == null )
            mState = State.STATE_START; // Fall back to the initial state
        TiLog.p( LOG_BITMASK, TiLog.I, MODULE_NAME, "onRestoreInstanceState(): Leaving, mnState=%s", mState );
    }


    /**
     * Let us know that we are active and in a stable state to process events
     */
    public void onResume()
    {
        // Must be set before replaying, or step() would postpone the saved transition again.
        mbIsActive = true;
        // Perform the transition that was postponed while we were not active
        if( mSavedNewState != null )
        {
            TiLog.p( LOG_BITMASK, TiLog.I, MODULE_NAME, "onResume(): EXECUTING postponed transition to mnSavedNewState=%s, mnSavedInputCode=%s", mSavedNewState, mSavedInputCode );
            // On the UI thread runOnUiThread runs this synchronously, so the saved state is
            // consumed before it is cleared. mSavedInputCode is left as is and read only when
            // mSavedNewState is non-null.
            step(mSavedNewState, mSavedInputCode);
            mSavedNewState = null;
        }
    }

    /**
     * Let us know that we are suspended and should not change our UI widgets
     */
    public void onPause()
    {
        mbIsActive = false;
    }

    /**
     * Are we in an initial "starting" state
     * @return true if starting up
     */
    public boolean getIsStarting()
    {
        return mState == BaseLoginStateMachine.State.STATE_START;
    }

    /**
     * The current state of the machine
     * @return
     */
    public State getCurrentState()
    {
        return mState;
    }

//-----------------------------------------------------------------------------
// TRANSITIONING: State Transition Logic Executed on the Main Thread
//-----------------------------------------------------------------------------
    /** Perform a state transition which is postponed (saved) if we are not in an active state when it runs (e.g. after onPause()). */
    public final void step( final BaseLoginStateMachine.State stateNew, final BaseLoginStateMachine.InputCode inputCode )
    {
        // Needs a current activity. step() may be called from any thread because the work is
        // posted to the UI thread.
        TiBaseActivity activity = TiBaseActivity.getCurrentActivity();
        activity.runOnUiThread( new Runnable()
        {   // Execute the transition on the main UI thread, as state changes can influence UI elements.
            @Override
            public void run()
            {
                if( mbIsActive )
                {
                    // With STATE_KEEP_CURRENT the state is unchanged, but stepInternal() still
                    // handles the input in the current state.
                    if( stateNew != BaseLoginStateMachine.State.STATE_KEEP_CURRENT )
                    {
                        TiLog.p( LOG_BITMASK, TiLog.I, MODULE_NAME, "step(): TRANSITIONING stateOld=%s ==> stateNew=%s (nInputCode=%s)", mState, stateNew, inputCode );
                        mState = stateNew;
                    }
                    else
                    {
                        TiLog.p( LOG_BITMASK, TiLog.I, MODULE_NAME, "step(): STAYING in state=%s, nInputCode=%s", mState, inputCode );
                    }
                    stepInternal( inputCode );
                }
                else
                {
                    TiLog.p( LOG_BITMASK, TiLog.I, MODULE_NAME, "step(): POSTPONING transition stateOld=%s ==> stateNew=%s (nInputCode=%s) until active again!", mState, stateNew, inputCode );
                    mSavedNewState = stateNew;
                    mSavedInputCode = inputCode;
                }
            }
        });
    }

    /** Changes the state at once, without going through the UI thread or the active check */
    protected boolean stepImmediately(final BaseLoginStateMachine.State stateNew)
    {
        TiLog.p( LOG_BITMASK, TiLog.I, MODULE_NAME, "step(): TRANSITIONING immediately stateOld=%s ==> stateNew=%s", mState, stateNew );
        mState = stateNew;
        return false;
    }

    /** The current activity if it is the splash screen, else null; the machines act only on it. */
    protected static SplashActivity getCurrentSplashActivity()
    {
        TiBaseActivity activity = TiBaseActivity.getCurrentActivity();
        return (activity instanceof SplashActivity) ? (SplashActivity) activity : null;
    }

    /** Handles the input code in the current state; implemented by subclasses */
    public abstract void stepInternal( BaseLoginStateMachine.InputCode inputCode);

    /** Show the server-down dialog and exit */
    protected boolean handleStateDisplayServerDownMessage(SplashActivity activity)
    {
        TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "handleStateDisplayServerDownMessage(): ENTER" );
        // The state changes before the dialog is shown, so the dialog's result is handled in
        // STATE_WAIT_FOR_SERVER_DOWN_DIALOG.
        stepImmediately( BaseLoginStateMachine.State.STATE_WAIT_FOR_SERVER_DOWN_DIALOG );
        activity.showServerDownAndExit( mstrMessage, false );
        return true;
    }

    protected boolean handleWaitForServerDownDialog( BaseLoginStateMachine.InputCode inputCode )
    {
        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "handleWaitForServerDownDialog(): ENTER nInputCode=%s", inputCode);
        // Only INPUT_IGNORE leaves this state. Any other input keeps waiting, and the method still
        // returns true.
        if( inputCode == BaseLoginStateMachine.InputCode.INPUT_IGNORE )
        {
            stepImmediately( BaseLoginStateMachine.State.STATE_LAUNCH_MAIN_ACTIVITY );
        }
        return true;
    }
}
