package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torvirix.common.TiBaseApplication;
import com.torvirix.common.util.SharedPreferencesWrapper;

import java.util.List;

/**
 * The Facebook state the app keeps across runs: the access token with its expiry and last update,
 * and the login parameters the server sends (auth type, permissions, whether to fetch active
 * friends). It lives in MemoryDatabase slot 4 and is kept in the "FacebookState" preferences.
 * The update methods write into the given editor, which the caller commits; updateAccessToken
 * also takes a null editor and then commits at once.
 */
public class TiFacebookState {

	private static final int PREFS_VERSION = 1;

	private static final String PREF_FILENAME = "FacebookState";
	private static final String PREF_KEY_ACCESS_TOKEN = "access_token";
	private static final String PREF_KEY_TOKEN_EXPIRY = "token_expiry";
	private static final String PREF_KEY_TOKEN_LAST_UPDATE = "token_last_update";
	private static final String PREF_KEY_AUTH_TYPE = "auth_type";
	private static final String PREF_KEY_PERMISSIONS = "permissions";
	private static final String PREF_KEY_FETCH_ACTIVE_FRIENDS = "fetch_active_friends";

	/** Permissions are stored as one string, joined with this separator. */
	private static final String PERMISSIONS_SEPARATOR = ",";

	private String mstrAccessToken;
	private long mnTokenExpiry;
	private long mnTokenLastUpdate;
	private int mnAuthType;
	private String[] marPermissions;
	private boolean mbShouldFetchActiveFriends;

	public TiFacebookState() {
		restoreInstanceState();
	}

	private class FacebookStateSharedPreferences extends SharedPreferencesWrapper {

		public FacebookStateSharedPreferences(Context context) {
			super(context, PREF_FILENAME, Context.MODE_PRIVATE, PREFS_VERSION);
		}

		/**
		 * There is only the first version, so there is nothing to migrate.
		 */
		@Override
		public void onUpgrade(SharedPreferences.Editor editor, int oldVersion, int newVersion) {
		}
	}

	private synchronized void restoreInstanceState() {
		final SharedPreferences sp = getSharedPreferences();

		mstrAccessToken = sp.getString(PREF_KEY_ACCESS_TOKEN, null);
		mnTokenExpiry = sp.getLong(PREF_KEY_TOKEN_EXPIRY, 0);
		mnTokenLastUpdate = sp.getLong(PREF_KEY_TOKEN_LAST_UPDATE, 0);
		mnAuthType = sp.getInt(PREF_KEY_AUTH_TYPE, 0);
		// No stored permissions reads as null, which makes the login use its defaults.
		String strPermissions = sp.getString(PREF_KEY_PERMISSIONS, null);
		marPermissions = (strPermissions == null) ? null : TextUtils.split(strPermissions, PERMISSIONS_SEPARATOR);
		mbShouldFetchActiveFriends = sp.getBoolean(PREF_KEY_FETCH_ACTIVE_FRIENDS, false);
	}

	public synchronized String getAccessToken() {
		return mstrAccessToken;
	}

	/** The expiry in milliseconds since the epoch; 0 when unknown. */
	public synchronized long getTokenExpiry() {
		return mnTokenExpiry;
	}

	/** When the token was last stored, in milliseconds since the epoch; 0 when never. */
	public synchronized long getTokenLastUpdate() {
		return mnTokenLastUpdate;
	}

	public synchronized int getAuthType() {
		return mnAuthType;
	}

	public synchronized String[] getPermissions() {
		return marPermissions;
	}

	public synchronized boolean getShouldFetchActiveFriends() {
		return mbShouldFetchActiveFriends;
	}

	/**
	 * Stores the token with its expiry and records now as its last update.
	 */
	public synchronized void updateAccessToken(String strAccessToken, long nTokenExpiry, SharedPreferences.Editor editor) {
		mstrAccessToken = strAccessToken;
		mnTokenExpiry = nTokenExpiry;
		mnTokenLastUpdate = System.currentTimeMillis();

		boolean bCommit = (editor == null);
		if (bCommit) {
			editor = getSharedPreferencesEditor();
		}
		editor.putString(PREF_KEY_ACCESS_TOKEN, mstrAccessToken);
		editor.putLong(PREF_KEY_TOKEN_EXPIRY, mnTokenExpiry);
		editor.putLong(PREF_KEY_TOKEN_LAST_UPDATE, mnTokenLastUpdate);
		if (bCommit) {
			editor.commit();
		}
	}

	public synchronized void clearAccessToken() {
		mstrAccessToken = null;
		mnTokenExpiry = 0;
		mnTokenLastUpdate = 0;

		final SharedPreferences.Editor editor = getSharedPreferencesEditor();
		editor.remove(PREF_KEY_ACCESS_TOKEN);
		editor.remove(PREF_KEY_TOKEN_EXPIRY);
		editor.remove(PREF_KEY_TOKEN_LAST_UPDATE);
		editor.commit();
	}

	public synchronized void updatePermissions(int nAuthType, List<String> arPermissions, SharedPreferences.Editor editor) {
		mnAuthType = nAuthType;
		marPermissions = arPermissions.toArray(new String[arPermissions.size()]);

		editor.putInt(PREF_KEY_AUTH_TYPE, mnAuthType);
		editor.putString(PREF_KEY_PERMISSIONS, TextUtils.join(PERMISSIONS_SEPARATOR, marPermissions));
	}

	public synchronized void updateShouldFetchActiveFriends(boolean bShouldFetchActiveFriends, SharedPreferences.Editor editor) {
		mbShouldFetchActiveFriends = bShouldFetchActiveFriends;

		editor.putBoolean(PREF_KEY_FETCH_ACTIVE_FRIENDS, mbShouldFetchActiveFriends);
	}

	public synchronized SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferences().edit();
	}

	private synchronized SharedPreferences getSharedPreferences() {
		Context context = TiBaseApplication.getApplicationContextStatic();

		FacebookStateSharedPreferences sharedPreferences = new FacebookStateSharedPreferences(context);
		return sharedPreferences.getSharedPreferences();
	}
}
