package com.facebook.android;

/**
 * Stand-in for com.facebook.android.DialogError of the Facebook Android SDK 3.x (no jar of it can be
 * had): the error type of the app's Facebook login listener. The stand-in sign-in shows no dialog, so
 * nothing raises it.
 */
public class DialogError extends Throwable {

	private static final long serialVersionUID = 1L;
}
