package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Stand-in for com.google.analytics.tracking.android.ParameterLoaderImpl of Google Analytics for
 * Android v2 (libGoogleAnalyticsV2.jar, not to be had), with only getString: like the library, it
 * answers a parameter with the app's string resource of that name, or null when there is none.
 */
public class ParameterLoaderImpl {

	private final Context mContext;

	public ParameterLoaderImpl(Context context) {
		mContext = context.getApplicationContext();
	}

	public String getString(String strName) {
		int nResId = mContext.getResources().getIdentifier(strName, "string", mContext.getPackageName());
		if (nResId == 0) {
			return null;
		}
		return mContext.getString(nResId);
	}
}
