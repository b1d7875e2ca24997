/*
 * Static accessors over one private SharedPreferences file that persists cloud-messaging
 * registration data: user id, app-server URL, sender id, registration id, the current step of the
 * registration state machine, the retry backoff and the retry count. Each setter commits
 * synchronously, so a value written by one call is seen by the next read. When a key is absent,
 * the getters return null, a 30000 ms backoff, 3 retries, or STATE_START.
 */
package com.torvirix.common.c2dmlib;

import android.content.Context;
import android.content.SharedPreferences;

public class C2DMPreferences
{
	// Constants
	//////////////////////////////////////////////////////////////////
	public static final int STATE_START = 0;
	public static final int STATE_REGISTER_WITH_CLOUD = 1;
	public static final int STATE_WAITING_FOR_CLOUD_RESPONSE = 2;
	public static final int STATE_REGISTER_WITH_APP_SERVER = 3;
	public static final int STATE_REGISTERED = 4;
	public final static String PREFERENCE_FILE = "com.torvirix.c2dmlib";
	public static final String PREF_UID = "uid";
	public static final String PREF_REGISTER_URL = "register_url";
	public static final String PREF_SENDER_ID = "sender_id";
	public static final String PREF_REGISTRATION_ID = "registration_id";
	public static final String PREF_REGISTRATION_STATE = "reg_state";
	public static final String PREF_BACKOFF = "backoff";
	public static final String PREF_COMM_RETRIES = "comm_retries";
	
	// Preferences.
	//////////////////////////////////////////////////////////////////
	private static final long DEFAULT_BACKOFF = 30000L;
	private static final int DEFAULT_COMM_RETRIES = 3;
	
	/**
	 * Returns null until a registration id has been stored; C2DMessaging.register treats null as
	 * not yet registered.
	 */
	public static String getRegistrationId(Context context)
	{
		return getSharedPreferences(context).getString(PREF_REGISTRATION_ID, null);
	}

	public static String getUid(Context context)
	{
		return getSharedPreferences(context).getString(PREF_UID, null);
	}

	public static String getSenderId(Context context)
	{
		return getSharedPreferences(context).getString(PREF_SENDER_ID, null);
	}

	public static String getRegisterUrl(Context context)
	{
		return getSharedPreferences(context).getString(PREF_REGISTER_URL, null);
	}

	public static long getBackoff(Context context)
	{
		return getSharedPreferences(context).getLong(PREF_BACKOFF, DEFAULT_BACKOFF);
	}

	public static int getCommRetries(Context context)
	{
		return getSharedPreferences(context).getInt(PREF_COMM_RETRIES, DEFAULT_COMM_RETRIES);
	}
	
	public static int getRegistrationState(Context context)
	{
		return getSharedPreferences(context).getInt(PREF_REGISTRATION_STATE, STATE_START);
	}

	/////////////////////////////////////////////////////////////
	
	public static void clearRegistrationInfo(Context context)
	{
		// Removes the backoff, URL and sender id but keeps the uid, the registration id and the
		// state; removing the backoff resets the next retry delay to the 30000 ms default.
		SharedPreferences.Editor editor = getSharedPreferencesEditor(context);
		editor.remove(PREF_BACKOFF);
		editor.remove(PREF_REGISTER_URL);
		editor.remove(PREF_SENDER_ID);
		editor.commit();
	}

	public static void setRegistrationInfo(Context context, String strUserId, String strRegisterUrl, String strSenderId)
	{
		SharedPreferences.Editor editor = getSharedPreferencesEditor(context);
		editor.putString(PREF_UID, strUserId);
		editor.putString(PREF_REGISTER_URL, strRegisterUrl);
		editor.putString(PREF_SENDER_ID, strSenderId);
		editor.commit();
	}

	public static void setBackoff(Context context, long nBackoffInMillis)
	{
		SharedPreferences.Editor editor = getSharedPreferencesEditor(context);
		editor.putLong(PREF_BACKOFF, nBackoffInMillis);
		editor.commit();
	}

	/**
	 * Returns the stored state so callers can persist it and assign it in one expression.
	 */
	public static int setRegistrationState(Context context, int nRegistrationState)
	{
		SharedPreferences.Editor editor = getSharedPreferencesEditor(context);
		editor.putInt(PREF_REGISTRATION_STATE, nRegistrationState);
		editor.commit();
		return nRegistrationState;
	}

	public static void setRegistrationId(Context context, String strRegistrationId)
	{
		SharedPreferences.Editor editor = getSharedPreferencesEditor(context);
		// Null removes the key, so getRegistrationId returns null again afterwards.
		if ( strRegistrationId != null )
			editor.putString(PREF_REGISTRATION_ID, strRegistrationId);
		else
			editor.remove(PREF_REGISTRATION_ID);
		editor.commit();	
	}
	
	/////////////////////////////////////////////////////////////
	
	private static SharedPreferences.Editor getSharedPreferencesEditor(Context context)
	{
		SharedPreferences prefs = getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		return editor;
	}

	private static SharedPreferences getSharedPreferences(Context context)
	{
		// Every accessor reads and writes this one file in private mode.
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE);
		return prefs;
	}
}
