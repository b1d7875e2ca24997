package com.torvirix.appreclib;

import android.app.Activity;

/*
 * All integers less than RESULT_FIRST_USER
 * (currently Activity.RESULT_FIRST_USER=1) are reserved
 * for internal use.
 */
public class ActivityResult {
	/**
	 * Offsetting from RESULT_FIRST_USER keeps these clear of RESULT_OK (-1) and RESULT_CANCELED
	 * (0), e.g. 1 + 600 = 601.
	 */
	public static final int GO_TO_FEED_SCREEN 		= Activity.RESULT_FIRST_USER +  600;
	public static final int GO_TO_MY_PROFILE_SCREEN = Activity.RESULT_FIRST_USER +  601;
	
	/**
	 * A separate range from the navigation codes, 1 + 700 = 701.
	 */
	public static final int DATA_CHANGED = Activity.RESULT_FIRST_USER + 700;
}
