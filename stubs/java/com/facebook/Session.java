package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for com.facebook.Session of the Facebook Android SDK 3.x (no jar of it can be had).
 * Facebook sign-in is not rebuilt: opening a session signs in at once with a locally generated
 * access token and expiry, and nothing is sent to Facebook. As in the SDK, each state change is
 * posted to the main looper and handed to the StatusCallbacks that follow the active session (an
 * activity registers its callback through UiLifecycleHelper while it is resumed). The token is
 * cached in preferences, as the SDK's token cache does, so a later start can open from it.
 */
public class Session {

	public interface StatusCallback {
		public void call(Session session, SessionState state, Exception exception);
	}

	private static final String PREF_FILENAME = "com.facebook.SharedPreferencesTokenCachingStrategy.DEFAULT_KEY";
	private static final String PREF_KEY_TOKEN = "com.facebook.TokenCachingStrategy.Token";
	private static final String PREF_KEY_EXPIRATION_DATE = "com.facebook.TokenCachingStrategy.ExpirationDate";

	/** A generated token lasts as long as a long-lived Facebook token: 60 days. */
	private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

	private static final Object sLock = new Object();
	private static Session sActiveSession;
	private static final List<StatusCallback> sarActiveSessionCallbacks = new ArrayList<StatusCallback>();

	private final Context mContext;
	private final Handler mHandler;
	private SessionState mState;
	private String mstrAccessToken;
	private Date mdateExpiration;

	Session(Context context) {
		mContext = context.getApplicationContext();
		mHandler = new Handler(Looper.getMainLooper());
		mState = SessionState.CREATED;
	}

	public static Session getActiveSession() {
		synchronized (sLock) {
			return sActiveSession;
		}
	}

	static void setActiveSession(Session session) {
		synchronized (sLock) {
			sActiveSession = session;
		}
	}

	static void addActiveSessionCallback(StatusCallback callback) {
		synchronized (sLock) {
			if (!sarActiveSessionCallbacks.contains(callback)) {
				sarActiveSessionCallbacks.add(callback);
			}
		}
	}

	static void removeActiveSessionCallback(StatusCallback callback) {
		synchronized (sLock) {
			sarActiveSessionCallbacks.remove(callback);
		}
	}

	/**
	 * Opens a session from the cached token and makes it the active one. Returns null, and leaves
	 * the active session alone, when no unexpired token is cached.
	 */
	static Session openActiveSessionFromCache(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		String strAccessToken = sp.getString(PREF_KEY_TOKEN, null);
		long nExpirationDate = sp.getLong(PREF_KEY_EXPIRATION_DATE, 0);
		if (TextUtils.isEmpty(strAccessToken) || nExpirationDate <= System.currentTimeMillis()) {
			return null;
		}

		Session session = new Session(context);
		session.mstrAccessToken = strAccessToken;
		session.mdateExpiration = new Date(nExpirationDate);
		setActiveSession(session);
		session.postStateChange(SessionState.OPENED, null);
		return session;
	}

	SessionState getState() {
		synchronized (sLock) {
			return mState;
		}
	}

	public String getAccessToken() {
		synchronized (sLock) {
			return mstrAccessToken;
		}
	}

	public Date getExpirationDate() {
		synchronized (sLock) {
			return mdateExpiration;
		}
	}

	/**
	 * Signs in at once. When bCancelled is true the sign-in ends as if the user had cancelled it:
	 * CLOSED_LOGIN_FAILED without an exception, the way the app reads a cancel.
	 */
	void open(boolean bCancelled) {
		if (bCancelled) {
			postStateChange(SessionState.CLOSED_LOGIN_FAILED, null);
			return;
		}

		synchronized (sLock) {
			mstrAccessToken = "standin." + UUID.randomUUID().toString().replace("-", "");
			mdateExpiration = new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS);
		}
		SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE).edit();
		editor.putString(PREF_KEY_TOKEN, mstrAccessToken);
		editor.putLong(PREF_KEY_EXPIRATION_DATE, mdateExpiration.getTime());
		editor.commit();
		postStateChange(SessionState.OPENED, null);
	}

	public void closeAndClearTokenInformation() {
		SharedPreferences.Editor editor = mContext.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();

		synchronized (sLock) {
			mstrAccessToken = null;
			mdateExpiration = null;
		}
		postStateChange(SessionState.CLOSED, null);
	}

	/**
	 * The state changes now; the callbacks registered when the main looper comes to it hear of it,
	 * as with the SDK, whose sign-in reports back once the activity that asked is resumed again.
	 */
	private void postStateChange(final SessionState state, final Exception exception) {
		synchronized (sLock) {
			mState = state;
		}

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				final List<StatusCallback> arCallbacks;
				synchronized (sLock) {
					arCallbacks = new ArrayList<StatusCallback>(sarActiveSessionCallbacks);
				}
				for (StatusCallback callback : arCallbacks) {
					callback.call(Session.this, state, exception);
				}
			}
		});
	}
}
