package com.torvirix.apprec;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

/** Helpers of the sign-up and sign-in runs: what this install stored, and time for the app to settle. */
public abstract class LoginRun extends AppRun {

	/** Lets the app's threads and the main looper run for a while (about two seconds). */
	protected static void settle() {
		long nEnd = System.currentTimeMillis() + 2000;
		waitFor("the app to settle", () -> System.currentTimeMillis() > nEnd);
	}

	protected static SharedPreferences prefs(String strName) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(strName, Context.MODE_PRIVATE);
	}

	protected static String installId() {
		return prefs("PushPopup").getString("install_id", null);
	}
}
