package com.google.analytics.tracking.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for com.google.analytics.tracking.android.CampaignTrackingReceiver of Google Analytics for
 * Android v2 (libGoogleAnalyticsV2.jar, not to be had). The library keeps the install referrer for
 * its campaign hits; the stand-in sends no hits, so it takes the broadcast and does nothing.
 */
public class CampaignTrackingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
