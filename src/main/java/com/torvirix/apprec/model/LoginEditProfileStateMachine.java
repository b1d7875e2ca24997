package com.torvirix.apprec.model;

import android.app.Activity;
import android.content.Context;

import com.torvirix.apprec.activities.SplashActivity;
import com.torvirix.apprec.service.PersistentLogUploaderService;
import com.torvirix.common.util.TiLog;

/**
 * State machine for the case when the user starts up in Edit Profile mode.
 */
public class LoginEditProfileStateMachine extends BaseLoginStateMachine {
    // Constants.
    private static final String MODULE_NAME = "LoginEditProfileStateMachine";
    private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

    @Override
    public void stepInternal(InputCode nInputCode)
    {
        // The input is ignored unless the current activity is a SplashActivity.
        SplashActivity activity = getCurrentSplashActivity();
        if (activity == null) {
            return;
        }

        Context context = activity;
        boolean bIsDone = false;
        // Repeats while a step asks for the new state to run in the same call.
        while (!bIsDone)
        {
            bIsDone = true;
            switch (mState)
            {
                case STATE_START:
                    {
                        // 150 seconds to the next upload
                        PersistentLogUploaderService.startUploadTimer(context, 150000L);

                        // If we are not yet registered, we are NOT allowed to proceed.
                        // If already registered, simply put the user into the edit profile
                        if (!mUserMe.getIsRegistered()) {
                            // Exit without proceeding.
                            activity.finishNoAnimation();
                        }
                        else {
                            // Show the standard signup screen for editing the profile
                            activity.startSignupStandard();
                            // The loop stops here. The edited profile comes back as the next
                            // input.
                            stepImmediately(State.STATE_WAIT_FOR_SIGNUP_RESULT);
                        }
                    }
                    break;

                case STATE_LAUNCH_MAIN_ACTIVITY:
                    {
                        // Return "OK" to the caller
                        activity.setResult(Activity.RESULT_OK);

                        activity.finishNoAnimation();
                    }
                    break;

                case STATE_WAIT_FOR_SIGNUP_RESULT:
                    {
                        // Non-success inputs keep this state waiting for another signup result.
                        if (nInputCode == InputCode.INPUT_SUCCESS) {
                            // Pull up the splash again & update user data
                            activity.startSplash();
                            // An existing user is updated, not regenerated. The outcome arrives
                            // through mOnUserProfileUploaded.
                            mUserMe.updateUserProfile(context, mOnUserProfileUploaded);
                        }
                    }
                    break;

                case STATE_WAIT_FOR_REGISTER_USER_RESULT:
                    {
                        // Only success returns to the caller. Cancel, communication errors and
                        // other inputs go back to the signup screen so the user can try again.
                        if (nInputCode == InputCode.INPUT_SUCCESS) {
                            bIsDone = stepImmediately(State.STATE_LAUNCH_MAIN_ACTIVITY);
                        }
                        else {
                            activity.startSignupStandard();
                            stepImmediately(State.STATE_WAIT_FOR_SIGNUP_RESULT);
                        }
                    }
                    break;

                default:
                    {
                        TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME,
                                "Invalid state=%s for this state machine", mState);
                    }
                    break;
            }
        }
    }
}
