package com.facebook;

/**
 * Stand-in for com.facebook.SessionState of the Facebook Android SDK 3.x (no jar of it can be had).
 * Holds the states the stand-in Session passes through; the app switches on OPENED,
 * OPENED_TOKEN_UPDATED and CLOSED_LOGIN_FAILED and asks isOpened().
 */
public enum SessionState {
	CREATED,
	OPENING,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED || this == CLOSED;
	}
}
