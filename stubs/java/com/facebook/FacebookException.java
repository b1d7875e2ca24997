package com.facebook;

/**
 * Stand-in for com.facebook.FacebookException of the Facebook Android SDK 3.x (no jar of it can be
 * had): the unchecked exception the app reports Facebook sign-in errors with.
 */
public class FacebookException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FacebookException(Throwable throwable) {
		super(throwable);
	}
}
