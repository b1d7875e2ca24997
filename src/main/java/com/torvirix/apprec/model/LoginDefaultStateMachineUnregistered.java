/*
 * Runs the splash-screen login flow for a device whose user is not yet registered, moving through
 * the states in mState as input codes arrive. Each call of stepInternal loops so that a state can
 * hand off to the next one in the same call, and it stops once a case leaves bIsDone true. States
 * that start asynchronous work (ping, hello, server-down fetch, user registration) end the loop
 * and pass a listener field to that call, so the next step waits for a later input. The main path
 * is start, ping, a minimum splash time, then signup choice, signup, registration, first app sync
 * and sending configuration; communication failures lead to fetching and showing a server-down
 * message.
 */
package com.torvirix.apprec.model;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;

import com.torvirix.apprec.activities.MainActivity;
import com.torvirix.apprec.activities.SplashActivity;
import com.torvirix.apprec.dialogs.FacebookLoginRecoveryDialog;
import com.torvirix.apprec.fragments.LoginStandardMethodFragment;
import com.torvirix.apprec.msgs.controller.PingController;
import com.torvirix.apprec.msgs.elements.SettingsDeviceMsgElement;
import com.torvirix.apprec.service.PersistentLogUploaderService;
import com.torvirix.common.util.TiFacebookUtil;
import com.torvirix.common.util.TiLog;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Version of LoginDefaultStateMachine for a user that is unregistered
 */
public class LoginDefaultStateMachineUnregistered extends LoginDefaultStateMachine
{
    // Constants.
    private static final String MODULE_NAME = "LoginDefaultStateMachineUnregistered";
    /**
     * Persistence mask passed to every TiLog.p call in this class.
     */
    private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

    @Override
    public void stepInternal(InputCode nInputCode)
    {
        // With no SplashActivity current, the input is dropped and mState is left as it was.
        SplashActivity activity = getCurrentSplashActivity();
        if (activity == null) {
            return;
        }

        Context context = activity;
        boolean bIsDone = false;
        // Each pass assumes it is the last; a case clears bIsDone, directly or through
        // stepImmediately's return value, to run the new state at once with the same nInputCode.
        while (!bIsDone)
        {
            bIsDone = true;
            switch (mState)
            {
                case STATE_START:
                    {
                        // 150 seconds to the next upload
                        PersistentLogUploaderService.startUploadTimer(context, 150000L);

                        // Start the login sequence. First figure out what kind of device is being used
                        // and log that information.
                        SettingsDeviceMsgElement settingsDevice = LoginAndInitializationManager.getSettingsDeviceMsgElement(context);
                        // The device settings are encoded to JSON only so they can be logged here.
                        JSONObject jsonSettingsDevice = settingsDevice.encode();
                        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
                                "stepInternal(): sdme=%s", jsonSettingsDevice.toString());
                        // handleStateStart's result decides whether the loop stops or the next
                        // state runs in this call.
                        bIsDone = handleStateStart(context);
                    }
                    break;

                case STATE_START_NOT_REGISTERED:
                    {
                        // Sync to get all records
                        onSyncAppsDatabase(true, false, true, false);

                        // Ping the servers and determine if we should continue
                        PingController.ping2(context, mOnPingResponse);
                    }
                    break;

                case STATE_START_NEW_USER:
                    {
                        // Do first apps fetch.
                        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
                                "stepInternal(): Starting first app sync");
                        // A new one-count latch is created for each first sync; it is dropped
                        // again in STATE_WAIT_FOR_APP_SYNC once the configuration is about to be
                        // sent.
                        mlockAppsSync = new CountDownLatch(1);
                        startFirstAppSync();
                        waitForAppsSyncAndHello(State.STATE_WAIT_FOR_APP_SYNC, InputCode.INPUT_SUCCESS);
                    }
                    break;

                case STATE_PICK_SERVER:
                    {
                        // When a connected event is received
                        // while we are looking for server, start the process.
                        if (nInputCode == InputCode.INPUT_SUCCESS) {
                            // Inputs other than INPUT_SUCCESS leave the machine waiting in
                            // STATE_PICK_SERVER.
                            bIsDone = stepImmediately(State.STATE_START_NOT_REGISTERED);
                        }
                    }
                    break;

                case STATE_WAIT_FOR_APP_SYNC:
                    {
                        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
                                "stepInternal(): Sending hello");
                        // The sync has finished by the time this state runs, so the latch
                        // reference is released before the hello goes out.
                        mlockAppsSync = null;

                        // Send configuration to server.
                        LoginAndInitializationManager.sendConfiguration(context, mUserMe, mOnHelloResponse);
                    }
                    break;

                case STATE_WAIT_FOR_SERVER_COMM_CHECK:
                    {
                        // Keep the splash screen up for at least 3 seconds so the user gets to see it
                        long nElapsedTime = SystemClock.elapsedRealtime() - mnStartTime;
                        // Example: if this state runs 1200 ms after mnStartTime, the same input is
                        // re-sent after 1800 ms with mState unchanged, so this case runs again
                        // with at least 3000 ms elapsed and takes the else branch.
                        long nMinTimespan = 3000;
                        if (nElapsedTime < nMinTimespan) {
                            TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
                                    "stepInternal(): Sleeping to let user appreciate splash animation");
                            activity.sendInputCodeDelayed(nMinTimespan - nElapsedTime, nInputCode);
                        }
                        else {
                            if (nInputCode == InputCode.INPUT_SUCCESS) {
                                // The flag is only logged; the signup chooser is shown either way.
                                boolean bIsFacebookAvailable = TiFacebookUtil.getIsNativeFacebookInstalled(context);
                                TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
                                        "stepInternal(): Native Facebook app bIsFacebookAvailable=%b", bIsFacebookAvailable);
                                activity.startSignupChoose();
                                // The return value is ignored, so the loop ends and the machine
                                // waits for the user's signup choice.
                                stepImmediately(State.STATE_WAIT_FOR_CHOOSE_SIGNUP_METHOD);
                            }
                            else {
                                // Any non-success input, once the minimum splash time has passed,
                                // is treated as the server being unreachable.
                                bIsDone = stepImmediately(State.STATE_FETCH_SERVER_DOWN_MSG);
                            }
                        }
                    }
                    break;

                case STATE_WAIT_FOR_HELLO_RESPONSE:
                    // Delegated handlers return whether the loop should stop, like the inline
                    // cases.
                    bIsDone = handleStateWaitForHelloResponse(activity, nInputCode);
                    break;

                case STATE_LAUNCH_MAIN_ACTIVITY:
                    bIsDone = handleStateLaunchMainActivity(activity);
                    break;

                case STATE_FETCH_SERVER_DOWN_MSG:
                    {
                        PingController.getServerDownMessage(context, null, mOnServerDownResponse);
                    }
                    break;

                case STATE_DISPLAY_SERVER_DOWN_MSG:
                    bIsDone = handleStateDisplayServerDownMessage(activity);
                    break;

                case STATE_WAIT_FOR_SERVER_DOWN_DIALOG:
                    bIsDone = handleWaitForServerDownDialog(nInputCode);
                    break;

                case STATE_WAIT_FOR_CHOOSE_SIGNUP_METHOD:
                    {
                        // User can select how to sign up
                        if (nInputCode == InputCode.INPUT_SIGNUP_BASIC) {
                            // Only the two signup inputs change anything; any other input leaves
                            // the chooser up and the state unchanged.
                            activity.startSignupStandard();
                            stepImmediately(State.STATE_WAIT_FOR_SIGNUP_RESULT);
                        }
                        else if (nInputCode == InputCode.INPUT_SIGNUP_FACEBOOK) {
                            activity.startSignupFacebook(false);
                            stepImmediately(State.STATE_WAIT_FOR_SIGNUP_RESULT);
                        }
                    }
                    break;

                case STATE_WAIT_FOR_SIGNUP_RESULT:
                    {
                        if (nInputCode == InputCode.INPUT_SUCCESS) {
                            bIsDone = stepImmediately(State.STATE_REGISTER_USER);
                        }
                        else {
                            // On a failed signup, a Facebook failure falls back to an anonymous
                            // profile, and any other failure returns to the signup chooser.
                            boolean bHasFacebookFailed = activity.getHasFacebookFailed();
                            TiLog.p(LOG_BITMASK, TiLog.W, MODULE_NAME,
                                    "stepInternal(): Signup result not successful, restarting. bHasFacebookFailed=%b", bHasFacebookFailed);
                            if (bHasFacebookFailed) {
                                // If Facebook failed, sign up anonymously, mark What's New as viewed,
                                // show the recovery dialog and run this state again as a success.
                                FragmentManager fm = activity.getSupportFragmentManager();
                                // Builds the signup profile locally with the name "Anonymous" so
                                // that registration can go ahead without Facebook data.
                                LoginStandardMethodFragment.generateProfileForSignup(context, "Anonymous", 0, null);
                                // Rewriting the input and clearing bIsDone re-runs this same state
                                // as a success, which then moves on to STATE_REGISTER_USER within
                                // this call.
                                nInputCode = InputCode.INPUT_SUCCESS;
                                bIsDone = false;
                                MainActivity.forceMarkWhatsNewAsViewed(context);
                                FacebookLoginRecoveryDialog facebookLoginRecoveryDialog = FacebookLoginRecoveryDialog.newInstance();
                                // The recovery dialog is shown before the loop continues, so
                                // registration starts while the dialog is up.
                                facebookLoginRecoveryDialog.showPopup(fm, "FacebookLoginRecoveryDialog");
                            }
                            else {
                                activity.startSignupChoose();
                                // The loop stops here and waits for a new signup choice.
                                stepImmediately(State.STATE_WAIT_FOR_CHOOSE_SIGNUP_METHOD);
                            }
                        }
                    }
                    break;

                case STATE_REGISTER_USER:
                    {
                        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
                                "stepInternal(): Restarting splash and generating new user");
                        // The splash is shown again while the new user is being registered.
                        activity.startSplash();     // Restart the splash

                        // Register the new user.
                        mUserMe.generateNewUser(context, mOnUserProfileUploaded);
                    }
                    break;

                case STATE_WAIT_FOR_REGISTER_USER_RESULT:
                    {
                        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
                                "stepInternal(): Back from registering new user - inputCode=%s", nInputCode);
                        // Success goes straight to the first app sync; INPUT_CANCEL and unlisted
                        // inputs leave the state unchanged, and only INPUT_COMM_ERROR leads to the
                        // server-down message.
                        if (nInputCode == InputCode.INPUT_SUCCESS) {
                            bIsDone = stepImmediately(State.STATE_START_NEW_USER);
                        }
                        else if (nInputCode == InputCode.INPUT_CANCEL) {
                        }
                        else if (nInputCode == InputCode.INPUT_COMM_ERROR) {
                            bIsDone = stepImmediately(State.STATE_FETCH_SERVER_DOWN_MSG);
                        }
                        else {
                        }
                    }
                    break;

                // In the stopped state every input is ignored.
                case STATE_STOP:
                    {
                    }
                    break;

                default:
                    {
                        // States this subclass does not handle are only logged, and the loop ends
                        // without changing mState.
                        TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME,
                                "Invalid state=%s for this state machine", mState);
                    }
                    break;
            }
        }
    }
}
