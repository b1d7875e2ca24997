/*
 * Static utilities the caller can invoke on the current screen: writing one shared-preference
 * value, adding a search shortcut, fetching a wallpaper and showing a toast. Each typed
 * setSharedPreference overload wraps its value in a TypeKeyValueMsgElement. That element's type
 * code later selects the matching SharedPreferences.Editor put method in
 * setSharedPreferenceInternal. A write can also notify the server and restart the app once the
 * value is committed.
 */
package com.torvirix.apprec.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.activities.BaseScreenActivity;
import com.torvirix.apprec.model.WallpaperHelper;
import com.torvirix.apprec.msgs.elements.TypeKeyValueMsgElement;
import com.torvirix.common.util.TiLog;
import com.torvirix.common.util.Versioning;

//*************************************************************************************************
// UtilsIfc (class)
//*************************************************************************************************
public class UtilsIfc {
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	private static final String MODULE_NAME = "UtilsIfc";
	
	//-------------------------------------------------------------------------------------------------
	// Shared preferences
	//-------------------------------------------------------------------------------------------------

	public static void setSharedPreference(BaseActivity activity, String strContext,
			String strName, String strKey, boolean bValue, boolean bRestart) {
		// The overloads differ only in value type; the element records a type code so that one
		// shared writer can store a boolean, int, long, double or String.
		TypeKeyValueMsgElement tkvme = new TypeKeyValueMsgElement(strKey, bValue);
		setSharedPreferenceInternal(activity, strName, strKey, tkvme, bRestart);
	}

	public static void setSharedPreference(BaseActivity activity, String strContext,
			String strName, String strKey, int nValue, boolean bRestart) {
		TypeKeyValueMsgElement tkvme = new TypeKeyValueMsgElement(strKey, nValue);
		setSharedPreferenceInternal(activity, strName, strKey, tkvme, bRestart);
	}

	public static void setSharedPreference(BaseActivity activity, String strContext,
			String strName, String strKey, long nValue, boolean bRestart) {
		TypeKeyValueMsgElement tkvme = new TypeKeyValueMsgElement(strKey, nValue);
		setSharedPreferenceInternal(activity, strName, strKey, tkvme, bRestart);
	}

	public static void setSharedPreference(BaseActivity activity, String strContext,
			String strName, String strKey, double nValue, boolean bRestart) {
		TypeKeyValueMsgElement tkvme = new TypeKeyValueMsgElement(strKey, nValue);
		setSharedPreferenceInternal(activity, strName, strKey, tkvme, bRestart);
	}

	public static void setSharedPreference(BaseActivity activity, String strContext,
			String strName, String strKey, String strValue, boolean bRestart) {
		TypeKeyValueMsgElement tkvme = new TypeKeyValueMsgElement(strKey, strValue);
		setSharedPreferenceInternal(activity, strName, strKey, tkvme, bRestart);
	}

	private static void setSharedPreferenceInternal(BaseActivity activity,
			String strName, String strKey, TypeKeyValueMsgElement tkvme, boolean bRestart) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"setSharedPreference(): strName=%s strKey=%s value=%s", Versioning.dumpString(strName), strKey, tkvme);
		Context context = activity;
		SharedPreferences sp;
		// A non-empty strName selects a private preferences file of that name, while a null or
		// empty name falls back to the app's default preferences from PreferenceManager.
		if (!TextUtils.isEmpty(strName)) {
			sp = context.getSharedPreferences(strName, BaseActivity.MODE_PRIVATE);
		} else {
			sp = PreferenceManager.getDefaultSharedPreferences(context);
		}
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			int nType = tkvme.getType();
			// value types: 0 string, 1 integer, 2 long, 3 double, 4 boolean
			switch (nType) {
			// The casts rely on the type code agreeing with the stored value's class; a mismatch
			// throws ClassCastException before commit is reached.
			case 4:
				editor.putBoolean(strKey, (Boolean) tkvme.getValue());
				break;
			case 3:
				// SharedPreferences has no double setter, so the value is narrowed to float:
				// 3.141592653589793 is stored as 3.1415927, and magnitudes beyond float range
				// become infinity.
				editor.putFloat(strKey, (float) (double) (Double) tkvme.getValue());
				break;
			case 2:
				editor.putLong(strKey, (Long) tkvme.getValue());
				break;
			case 1:
				editor.putInt(strKey, (Integer) tkvme.getValue());
				break;
			case 0:
				editor.putString(strKey, (String) tkvme.getValue());
				break;
			}
			// commit writes synchronously before returning, so the value is in storage before any
			// restart below. Its success result is not checked, and a type code outside 0 to 4
			// arrives here with nothing put.
			editor.commit();
		}
		// The server notification comes before the restart, and both are skipped unless bRestart
		// is true; they still run even when no preferences object was obtained.
		if (bRestart) {
			activity.notifyServerOfSettingsChange();
			BaseActivity.restartAppreciate(context);
		}
	}
	
	//-------------------------------------------------------------------------------------------------
	// Create search shortcuts
	//-------------------------------------------------------------------------------------------------

	public static void createSearchShortcut(BaseActivity activity, String strContext) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "createSearchShortcut():");
		Context context = activity;
		// Shortcut creation is delegated entirely to BaseScreenActivity, with the activity serving
		// as its Context.
		BaseScreenActivity.createShortcutForSearch(context);
	}

	//-------------------------------------------------------------------------------------------------
	// Wallpaper handling
	//-------------------------------------------------------------------------------------------------

	public static void downloadAndSetWallpaper(BaseActivity activity, String strContext,
			String strUrlWallpaper) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"downloadAndSetWallpaper(): strUrlWallpaper=%s", strUrlWallpaper);
		Context context = activity;
		// Only the Context and strUrlWallpaper are handed over; WallpaperHelper.startDownload does
		// all the remaining work.
		WallpaperHelper.startDownload(context, strUrlWallpaper);		
	}

	//-------------------------------------------------------------------------------------------------
	// Toast utility
	//-------------------------------------------------------------------------------------------------
	
	public static void showToast(BaseActivity activity, String strContext,
			String strMessage, long nDelay) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"showToast(): strMessage=%s nDelay=%d", strMessage, nDelay);
		Context context = activity;
		// A null or empty message shows nothing, and any toast that is shown uses the long
		// duration.
		if (!TextUtils.isEmpty(strMessage)) {
			Toast toast = Toast.makeText(context, strMessage, Toast.LENGTH_LONG);
			toast.show();
		}
	}
}
