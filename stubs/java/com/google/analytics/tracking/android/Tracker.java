package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Stand-in for com.google.analytics.tracking.android.Tracker of Google Analytics for Android v2
 * (libGoogleAnalyticsV2.jar, not to be had), with only the hits the app sends. It sends nothing
 * anywhere: each hit is only written to the log.
 */
public class Tracker {

	private static final String TAG = "GAV2";

	private final String mstrTrackingId;

	Tracker(String strTrackingId) {
		mstrTrackingId = strTrackingId;
	}

	public void sendView(String strAppScreen) {
		Log.v(TAG, "sendView(" + mstrTrackingId + "): " + strAppScreen);
	}

	public void sendEvent(String strCategory, String strAction, String strLabel, Long nValue) {
		Log.v(TAG, "sendEvent(" + mstrTrackingId + "): " + strCategory + ", " + strAction + ", " + strLabel + ", " + nValue);
	}
}
