package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Stand-in for the app's Facebook login core built on the Facebook Android SDK 3.x (the session
 * handling of the SDK's LoginButton without the button; no jar of it can be had). Sign-in is not
 * rebuilt: openNewSession signs in at once through the stand-in Session, which reports OPENED (or,
 * when a test has set sbCancelNextLogin, CLOSED_LOGIN_FAILED as a cancelled sign-in) to the
 * resumed activity's StatusCallback. No login activity is started and nothing is sent to Facebook.
 */
public class TiLoginCore2 {

	/**
	 * Test hook: when set, the next openNewSession ends as a sign-in the user cancelled. It is
	 * cleared by that call, so later sign-ins succeed again.
	 */
	public static volatile boolean sbCancelNextLogin = false;

	private List<String> marPermissions;
	private boolean mbIsPublish;
	private boolean mbFetchUserInfo;

	public void setReadPermissions(List<String> arPermissions) {
		marPermissions = arPermissions;
		mbIsPublish = false;
	}

	public void setPublishPermissions(List<String> arPermissions) {
		marPermissions = arPermissions;
		mbIsPublish = true;
	}

	/** The stand-in fetches no user info from Facebook; the choice is only kept. */
	public void setFetchUserInfo(boolean bFetchUserInfo) {
		mbFetchUserInfo = bFetchUserInfo;
	}

	/** Opens the active session from the cached token when there is no active session yet. */
	public void initializeActiveSessionWithCachedToken(Context context) {
		if (Session.getActiveSession() == null) {
			Session.openActiveSessionFromCache(context);
		}
	}

	/** The SDK's button set up its session tracking here; the stand-in follows the active session directly. */
	public void finishInit(Context context) {
	}

	public void onAttachedToWindow() {
	}

	public void onDetachedFromWindow() {
	}

	/** The active session when it is open, else null. */
	public Session getOpenSession() {
		Session session = Session.getActiveSession();
		if (session != null && session.getState().isOpened()) {
			return session;
		}
		return null;
	}

	/**
	 * A closed or missing active session is replaced by a new one, which is then opened unless it
	 * is open already.
	 */
	public void openNewSession(Context context) {
		Session session = Session.getActiveSession();
		if (session == null || session.getState().isClosed()) {
			session = new Session(context);
			Session.setActiveSession(session);
		}

		if (!session.getState().isOpened()) {
			boolean bCancel = sbCancelNextLogin;
			sbCancelNextLogin = false;
			session.open(bCancel);
		}
	}

	/** The stand-in starts no login activity, so there is no result of its own to take. */
	public void onActivityResult(Activity activity, int nRequestCode, int nResultCode, Intent data) {
	}
}
