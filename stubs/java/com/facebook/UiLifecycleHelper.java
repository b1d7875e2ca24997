package com.facebook;

import android.app.Activity;

/**
 * Stand-in for com.facebook.UiLifecycleHelper of the Facebook Android SDK 3.x (no jar of it can be
 * had), with only the members the app calls: while the activity is resumed (onResume to onPause)
 * its StatusCallback hears of every state change of the active Session, which is how the SDK
 * reports a sign-in to the activity.
 */
public class UiLifecycleHelper {

	private final Session.StatusCallback mCallback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		mCallback = callback;
	}

	public void onResume() {
		Session.addActiveSessionCallback(mCallback);
	}

	public void onPause() {
		Session.removeActiveSessionCallback(mCallback);
	}
}
