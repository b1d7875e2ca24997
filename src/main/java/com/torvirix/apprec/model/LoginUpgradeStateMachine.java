/*
 * Drives the upgrade of the current user to a Facebook sign-up from the splash screen. It starts a
 * Facebook sign-up, registers a new user once that succeeds, then broadcasts an upgrade intent and
 * finishes the activity with RESULT_OK. A failed sign-up shows a toast and finishes with
 * RESULT_CANCELED. A failed registration moves on to fetching and displaying a server-down
 * message. Progress is kept in the inherited mState, and results arrive as InputCode values passed
 * to stepInternal.
 */
package com.torvirix.apprec.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.SplashActivity;
import com.torvirix.apprec.msgs.controller.PingController;
import com.torvirix.apprec.service.PersistentLogUploaderService;
import com.torvirix.common.util.TiLog;

public class LoginUpgradeStateMachine extends BaseLoginStateMachine {

   private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
   private static final String MODULE_NAME = "LoginUpgradeStateMachine";

   @Override
   public void stepInternal(InputCode input) {
      // The input is ignored unless the current activity is a SplashActivity, so this machine only
      // runs from that screen.
      SplashActivity activity = getCurrentSplashActivity();
      if (activity == null) {
         return;
      }
      Context context = activity;
      boolean done = false;
      // Each pass resets done to true, so the switch runs again only when stepImmediately or the
      // server-down handler returns false.
      while(!done) {
         done = true;
         switch(mState) {
            case STATE_START: {
               PersistentLogUploaderService.startUploadTimer(context, 150000L);
               activity.startSignupFacebook(false);
               // The return value is ignored here, so the loop ends after this pass whatever
               // stepImmediately reports.
               stepImmediately(State.STATE_WAIT_FOR_SIGNUP_RESULT);
               break;
            }
            case STATE_FETCH_SERVER_DOWN_MSG: {
               // Passes mOnServerDownResponse as the handler for the reply; done stays true, so
               // the loop ends after this pass.
               PingController.getServerDownMessage(context, null, mOnServerDownResponse);
               break;
            }
            case STATE_DISPLAY_SERVER_DOWN_MSG:
               done = handleStateDisplayServerDownMessage(activity);
               break;
            case STATE_WAIT_FOR_SIGNUP_RESULT:
               if(input == InputCode.INPUT_SUCCESS) {
                  done = stepImmediately(State.STATE_REGISTER_USER);
               } else {
                  Toast toast = Toast.makeText(context, R.string.error_upgrading_to_facebook, Toast.LENGTH_LONG);
                  toast.show();
                  activity.setResult(Activity.RESULT_CANCELED);
                  activity.finishNoAnimation();
               }
               break;
            case STATE_REGISTER_USER: {
               // done is left true, so the loop stops here, and mOnUserProfileUploaded is handed
               // to generateNewUser as the callback for the upload result.
               mUserMe.generateNewUser(context, mOnUserProfileUploaded);
               break;
            }
            case STATE_WAIT_FOR_REGISTER_USER_RESULT:
               if(input == InputCode.INPUT_SUCCESS) { // login success
                  LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
                  localBroadcastManager.sendBroadcast(new Intent("com.torvirix.apprec.FBUPGRADED"));
                  activity.setResult(Activity.RESULT_OK);
                  activity.finishNoAnimation();
               } else if(input == InputCode.INPUT_CANCEL
                     || input == InputCode.INPUT_COMM_ERROR
                     || input == InputCode.INPUT_FAIL) {
                  // Any other input code leaves mState unchanged and takes no action.
                  done = stepImmediately(State.STATE_FETCH_SERVER_DOWN_MSG);
               }
               break;
            default:
               // A state without a case here is only logged, and the loop still ends after this
               // pass.
               TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME,
                     "Invalid state=%s for this state machine", mState);
               break;
         } // end switch(mState)
      } // end while(!done)
   } // end stepInternal(InputCode)
}
