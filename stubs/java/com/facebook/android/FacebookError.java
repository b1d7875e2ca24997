package com.facebook.android;

/**
 * Stand-in for com.facebook.android.FacebookError of the Facebook Android SDK 3.x (no jar of it can
 * be had): the error type of Facebook.DialogListener. The stand-in dialog never fails, so nothing
 * raises it.
 */
public class FacebookError extends RuntimeException {

	private static final long serialVersionUID = 1L;
}
