/*
 * Fans one broadcast out to two handlers: after the base receiver runs, the same context and
 * intent go to a new ReferrerReceiver and then to a new mobileapptracker Tracker.
 */
package com.torvirix.appreclib;

import android.content.Context;
import android.content.Intent;

import com.mobileapptracker.Tracker;
import com.torvirix.common.util.TiBroadcastReceiver;

public class GeneralReferrerReceiver extends TiBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		
		super.onReceive(context, intent);
		
		ReferrerReceiver rr = new ReferrerReceiver();
		rr.onReceive(context, intent);
		
		Tracker rrMatTracker = new Tracker();
		rrMatTracker.onReceive(context, intent);
	}
}
