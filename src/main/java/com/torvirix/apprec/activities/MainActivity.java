package com.torvirix.apprec.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.torvirix.apprec.dialogs.WhatsNewDialog;
import com.torvirix.common.util.SharedPreferencesKeys;
import com.torvirix.common.util.TiLog;
import com.torvirix.common.util.Versioning;

/**
 * The home screen: the news feed web page (server setting "_url_home") under the menu bars. The
 * argument handling and the web fragment are WebViewActivity's.
 */
public class MainActivity
		extends WebViewActivity {

	//---------------------------------------------------------------------------------------//
	// CONSTANTS 
	//---------------------------------------------------------------------------------------//

	// Module Name
	public static final String MODULE_NAME = "MainActivity";

	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

	//---------------------------------------------------------------------------------------//
	// SERVER CONTEXT 
	//---------------------------------------------------------------------------------------//

	@Override
	public String getScreenNameForServerContext () {
		return "ID_SCREEN_NEWS_FEED"; }

	//---------------------------------------------------------------------------------------//
	// CONSTRUCTOR METHODS
	//---------------------------------------------------------------------------------------//

	public MainActivity () {
		super(MODULE_NAME); }

	//---------------------------------------------------------------------------------------//
	// DYNAMIC INITIALIZATION METHOD
	//---------------------------------------------------------------------------------------//

	@Override
	protected void onCreateSafe (
			Bundle savedInstanceState) {
		super.onCreateSafe(savedInstanceState);

		// Popups only on a fresh start, not when the activity is recreated. What's new goes first;
		// the session popups (rate us) wait for a run without it.
		if (savedInstanceState == null) {
			if (!showWhatsNewIfNotViewed()) {
				showPopupsIfTime(1); } }

		return; }

	//---------------------------------------------------------------------------------------//
	// ACTIVITY HOOKS 
	//---------------------------------------------------------------------------------------//

	@Override
	public void onStartSafe () {
		super.onStartSafe();

		// A profile upgraded to Facebook asks for the feed to be reloaded as the new user.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		if (sp.getBoolean(SharedPreferencesKeys.PREF_KEY_NEED_RESTART, false)) {
			SharedPreferences.Editor editor = sp.edit();
			editor.remove(SharedPreferencesKeys.PREF_KEY_NEED_RESTART);
			editor.commit();
			TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onStartSafe(): restarting");
			restartActivity(); }

		return; }

	//---------------------------------------------------------------------------------------//
	// WHAT'S NEW
	//---------------------------------------------------------------------------------------//

	/**
	 * Shows the what's new popup once per version code.
	 * @return true if the popup was shown
	 */
	private boolean showWhatsNewIfNotViewed () {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int nVersionCode = Versioning.getVersionCode(this);
		int nVersionViewed = sp.getInt(SharedPreferencesKeys.PREF_KEY_VERSION_WHATSNEW, -1);
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "showWhatsNewIfNotViewed(): nVersionCode=%d nVersionViewed=%d", nVersionCode, nVersionViewed);

		boolean bShow = nVersionCode > nVersionViewed;
		if (bShow) {
			forceMarkWhatsNewAsViewed(this);
			WhatsNewDialog.newInstance().showPopup(getSupportFragmentManager(), "dlg_whats_new"); }

		return bShow; }

	/** Marks the what's new of the installed version as seen, so MainActivity does not show it. */
	public static void forceMarkWhatsNewAsViewed (
			Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(SharedPreferencesKeys.PREF_KEY_VERSION_WHATSNEW, Versioning.getVersionCode(context));
		editor.commit();
		return; }
}
