package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import com.torvirix.common.TiBaseApplication;

/**
 * One Google Analytics tracker for the whole app. Activities report their start and stop here;
 * the tracker is made on first use with the tracking ID that TiParameterLoaderImpl supplies.
 */
public class TiEasyTracker {

	private static final Object sLock = new Object();
	private static TiEasyTracker sInstance;

	private Tracker mTracker;

	private TiEasyTracker() {
	}

	public static TiEasyTracker getInstance() {
		synchronized (sLock) {
			if (sInstance == null) {
				sInstance = new TiEasyTracker();
			}
			return sInstance;
		}
	}

	/**
	 * Before any activity has started, the tracker is made with the application context.
	 */
	public static Tracker getTracker() {
		return getInstance().getTrackerInternal(TiBaseApplication.getApplicationContextStatic());
	}

	public void activityStart(Activity activity) {
		getTrackerInternal(activity);
	}

	/** Screen views are sent by the app itself, so a stop has nothing to report. */
	public void activityStop(Activity activity) {
	}

	private synchronized Tracker getTrackerInternal(Context context) {
		if (mTracker == null) {
			TiParameterLoaderImpl parameterLoader = new TiParameterLoaderImpl(context);
			String strTrackingId = parameterLoader.getString("ga_trackingId");
			mTracker = new Tracker(strTrackingId);
		}
		return mTracker;
	}
}
