/*
 * Shows the splash screen and passes lifecycle events to the login state machine owned by
 * SplashActivity. setupWidgets starts a spinning progress image with the screen held on, and fades
 * in a black frame. loadData and onActivityResult both fetch the state machine from the activity
 * if it is not yet stored and step it while keeping the current state. onPause pauses the feed
 * scroll view's thread.
 */
package com.torvirix.apprec.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.SplashActivity;
import com.torvirix.apprec.model.BaseLoginStateMachine;
import com.torvirix.apprec.view.FeedScrollView;

/**
 * Top level splash fragment for splash/login.
 */
public class SplashFragment extends BaseFragment
{
   public static final String MODULE_NAME = "SplashFragment";
   protected static final String SHARED_PREF = "SplashActivity";
   protected static final String PREF_FIRST_LAUNCH = "IsFirst";

   private FeedScrollView mFeedScrollView;
   private BaseLoginStateMachine msmLogin;

   /**
    * Only the module id goes into the arguments; the state machine comes from the hosting
    * activity, which has to be a SplashActivity for the casts below to succeed.
    */
   public static SplashFragment newInstance(String strModuleId)
   {
      SplashFragment fragment = new SplashFragment();
      Bundle bundleArguments = new Bundle();
      bundleArguments.putString("_module_id", strModuleId);
      fragment.setArguments(bundleArguments);

      return fragment;
   }

   @Override
   public View onCreateView(LayoutInflater inflater,
                            ViewGroup container,
                            Bundle savedInstanceState)
   {
      View view = null;
      if(container != null)
      {
         // Inflate the layout for this fragment
         view = inflater.inflate(R.layout.nui_splash, container, false);
      }
      // Returns null when there is no container, so no layout is inflated.
      return view;
   }

   @Override
   protected void setupWidgets(Bundle savedInstanceState)
   {
      mFeedScrollView = (FeedScrollView) findViewById(R.id.feed_scroll);

      View splashProgress = findViewById(R.id.iv_pbar);
      // Keeping the screen on while the spinner view is shown stops the device from sleeping
      // during the splash and login steps.
      splashProgress.setKeepScreenOn(true);
      final Animation rotation = AnimationUtils.loadAnimation(mContext, R.anim.pbar_anim);
      splashProgress.startAnimation(rotation);

      View bf = findViewById(R.id.black_frame);
      // The black frame fades from fully transparent to opaque over 800 ms.
      Animation animation = new AlphaAnimation(0.0f, 1.0f);
      animation.setDuration(800);
      bf.startAnimation(animation);
   }

   @Override
   public void loadData()
   {
      if (msmLogin == null)
      {
         // Fetched lazily because loadData() may run before processInvocationArguments() has
         // stored the machine.
         msmLogin = ((SplashActivity) mActivity).getLoginStateMachine();
      }

      // The machine is only stepped while it reports that it is starting, with no input and the
      // current state kept; otherwise loadData() does nothing.
      if (msmLogin.getIsStarting())
      {
         msmLogin.step (
            BaseLoginStateMachine.State.STATE_KEEP_CURRENT, 
            BaseLoginStateMachine.InputCode.INPUT_NONE);
      }
   }

   @Override
   protected void processInvocationArguments(Bundle bundleArguments)
   {
      super.processInvocationArguments(bundleArguments);
      msmLogin = ((SplashActivity) mActivity).getLoginStateMachine();
   }

   @Override
   public void onPause()
   {
      super.onPause ();
      // The scroll view and its thread are checked for null because the pause can come before
      // setupWidgets() has run or before the view has a thread.
      if (mFeedScrollView != null)
      {
         FeedScrollView.GameThread thread = mFeedScrollView.getThread();
         if (thread != null)
         {
            thread.pause();
         }
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);
      if (msmLogin == null)
      {
         msmLogin = ((SplashActivity) mActivity).getLoginStateMachine();
      }

      switch (requestCode)
      {
         // Only request code 556 is acted on, and it always feeds INPUT_SUCCESS into the machine
         // whatever resultCode holds; all other codes are ignored.
         case 556:
         {
            msmLogin.step(
               BaseLoginStateMachine.State.STATE_KEEP_CURRENT, 
               BaseLoginStateMachine.InputCode.INPUT_SUCCESS);

            break;
         }

         default:
         {
            break;
         }
      }
   }
}
