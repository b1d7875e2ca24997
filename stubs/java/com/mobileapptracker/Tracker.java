package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for com.mobileapptracker.Tracker of the MobileAppTracker SDK (not to be had), with only
 * the install-referrer receiver the app hands broadcasts to. The SDK reports the referrer to its
 * servers; the stand-in sends nothing anywhere, so it takes the broadcast and does nothing.
 */
public class Tracker extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
