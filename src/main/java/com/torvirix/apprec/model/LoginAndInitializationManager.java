/*
 * Gathers start-up data and prepares the app for a session. initDatabase reads a first-launch flag
 * from the private "SplashActivity" preferences and, when an old DbVer entry is still present,
 * removes it and runs a one-off schema upgrade. sendConfiguration combines user, device and
 * session elements into a HelloRequestMsg and hands it to GenericController.fetch, with the reply
 * going to the caller's listener. The device element combines telephony, secure settings, build,
 * locale, display metrics and the MemoryDatabase user settings. ensureRegisteredToC2DM uses the
 * stored C2DM registration state to decide whether to reset registration and start C2DMService.
 */
package com.torvirix.apprec.model;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.torvirix.apprec.msgs.elements.DisplayMetricsMsgElement;
import com.torvirix.apprec.msgs.elements.SettingsDeviceMsgElement;
import com.torvirix.apprec.msgs.elements.SettingsSessionMsgElement;
import com.torvirix.apprec.msgs.elements.SettingsUserMsgElement;
import com.torvirix.apprec.msgs.reqs.HelloRequestMsg;
import com.torvirix.appreclib.DatabaseInstance;
import com.torvirix.appreclib.FutureDatabaseHelper;
import com.torvirix.appreclib.LibModeHelper;
import com.torvirix.common.GenericController;
import com.torvirix.common.c2dmlib.C2DMPreferences;
import com.torvirix.common.c2dmlib.C2DMService;
import com.torvirix.common.http.Base64;
import com.torvirix.common.http.HttpPostHelper;
import com.torvirix.common.http.MobileEncryptor;
import com.torvirix.common.util.TiLog;

import java.util.Date;
import java.util.Locale;

public class LoginAndInitializationManager {
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	private static final String MODULE_NAME = "LoginAndInitializationManager";

	/**
	 * The presence of this key, not its value, tells initDatabase that the one-time upgrade is
	 * still pending.
	 */
	protected static final String PREF_KEY_DB_VER = "DbVer";
	protected static final String SHARED_PREF = "SplashActivity";
	protected static final String PREF_FIRST_LAUNCH = "IsFirst";


	/**
	 * Returns true unless the first-launch flag was stored as false; nothing here writes that
	 * flag, so the caller must clear it.
	 */
	public static boolean initDatabase(Context context) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
		
		// remember whether this is the first time we are running the application
		// No need to encrypt this information
		final boolean bIsFirstLaunch = sp.getBoolean(PREF_FIRST_LAUNCH, true);

		// When the database is null, the preference is left in place so the upgrade is tried again
		// on a later start.
		SQLiteDatabase database = DatabaseInstance.getDB(context);
		// database was already opened i.e. created or upgraded. So, we can clean the preferences from unused info
		if (null != database && sp.contains(PREF_KEY_DB_VER)) {
			SharedPreferences.Editor ed = sp.edit();
			// Because the key is removed and committed before the upgrade runs, the upgrade
			// happens at most once per stored key.
			ed.remove(PREF_KEY_DB_VER);
			ed.commit();
			// The fixed old version 0 and new version 2 make the helper apply its steps from
			// version 0 up to version 2.
			new FutureDatabaseHelper(context).onUpgrade(database, 0, 2);
		}
		return bIsFirstLaunch;
	}



	// ///////////////////////////////////////////////////////////
	// COLLECT USER, DEVICE AND SESSION INFO
	// AND SENDS HELLOREQUESTMSG
	// ///////////////////////////////////////////////////////////

	// 16-byte key placeholder
	private static final byte[] ENCODE_KEY = new byte[16];
	// 16-byte IV placeholder
	private static final byte[] ENCODE_IV = new byte[16];

	/**
	 * Each device probe sits in its own try block, so one failing source leaves its values at 0 or
	 * null without stopping the others.
	 */
	public static SettingsDeviceMsgElement getSettingsDeviceMsgElement(Context context) {
		int nPhoneType = 0;
		String strNetworkCountryIso = null;
		String strNetworkOperator = null;
		String strNetworkOperatorName = null;

		String strAndroidId = null;
		String strInstallNonMarketApps = null;

		Date now = new Date();
		long nTimeInGmt = now.getTime();
		// Minutes to add to local time to reach UTC, so a device at UTC+2 reports -120.
		int nTimezoneOffset = now.getTimezoneOffset();

		try {
			TelephonyManager ts = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			nPhoneType = ts.getPhoneType();
			strNetworkCountryIso = ts.getNetworkCountryIso();
			strNetworkOperator = ts.getNetworkOperator();
			strNetworkOperatorName = ts.getNetworkOperatorName();
		} catch (Exception ex) {
			// On failure the phone type stays 0 and the three network strings stay null.
			ex.printStackTrace();
		}

		try {
			ContentResolver contentResolver = context.getContentResolver();
			strAndroidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
			strInstallNonMarketApps = Settings.Secure.getString(contentResolver, Settings.Secure.INSTALL_NON_MARKET_APPS);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The "NA" default lets the getBytes call below run even when the setting cannot be read.
		if (null == strAndroidId) {
			strAndroidId = "NA";
		}

		if (null == strInstallNonMarketApps) {
			strInstallNonMarketApps = "NA";
		}

		// encrypt android id with the fixed session key and IV
		MobileEncryptor encryptor = new MobileEncryptor();
		encryptor.initKeysFromByteArrays(ENCODE_KEY, ENCODE_IV);
		// getBytes uses the platform default charset, so the bytes match the original ID only for
		// plain ASCII IDs.
		byte arCodededAndroidId[] = encryptor.encryptWithSessionKey(strAndroidId.getBytes());
		// The cipher bytes are Base64-encoded so the ID can travel as a string field.
		strAndroidId = Base64.encodeBytes(arCodededAndroidId);

		String strBrand = Build.BRAND;
		String strModel = Build.MODEL;
		int nSdkVersion = Build.VERSION.SDK_INT;
		Locale locale = Locale.getDefault();
		String strLanguage = locale.getLanguage();
		String strCountry = locale.getCountry();
		// Root status and user agent come from the shared SettingsUser item rather than from the
		// device.
		SettingsUser settings = (SettingsUser) MemoryDatabase.getItemInstance(MemoryDatabase.ID_SETTINGS_USER,
				SettingsUser.class);
		boolean bIsRooted = settings.getIsRooted();
		String strUserAgent = settings.getUserAgent();

		// if user agent is empty, it may not have been set; fall back to the system http agent
		if (TextUtils.isEmpty(strUserAgent)) {
			strUserAgent = System.getProperty("http.agent");
		}


		DisplayMetricsMsgElement dmme = getDisplayMetrics(context);

		SettingsDeviceMsgElement elementDevice = new SettingsDeviceMsgElement(nPhoneType, strNetworkCountryIso,
				strNetworkOperator, strNetworkOperatorName, strBrand, strModel, nSdkVersion, strCountry, strLanguage,
				strAndroidId, strInstallNonMarketApps, nTimeInGmt, nTimezoneOffset, bIsRooted, strUserAgent, dmme);
		return elementDevice;
	}

	public static void sendConfiguration(Context context, UserMe user,
			GenericController.OnFetchResponse onHelloResponseListener) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "sendConfiguration(): ENTER about to send HelloRequestMsg");
		String strUserId = user.getUserId();
		SettingsUserMsgElement elementUser = new SettingsUserMsgElement(strUserId);

		SettingsDeviceMsgElement elementDevice = getSettingsDeviceMsgElement(context);

		SessionManager sm = (SessionManager) MemoryDatabase.getItemInstance(
				MemoryDatabase.ID_SESSION_MANAGER, SessionManager.class);
		long nSessionCount = sm.getLaunchCount();
		String strInstallationId = sm.getInstallationId();
		SettingsSessionMsgElement elementSession = new SettingsSessionMsgElement(nSessionCount, strInstallationId);

		HelloRequestMsg msgHello = new HelloRequestMsg(elementUser, elementDevice, elementSession);
		msgHello.setTimeout(20000);
		msgHello.setRetryCount(1);

		// Sends the request with the 20000 timeout and one retry set above; the response goes to
		// the caller's listener.
		GenericController.fetch(context, null, null, msgHello, onHelloResponseListener);
	}

	// ////////////////////////////////////////////
	// DISPLAY METRICS
	// ////////////////////////////////////////////

	private static DisplayMetricsMsgElement getDisplayMetrics(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		// getMetrics fills dm in place; the pixel sizes follow the current orientation, so a
		// 1080x1920 panel reports width 1920 while in landscape.
		display.getMetrics(dm);

		int nDensityDpi = dm.densityDpi;
		int nPixelHeight = dm.heightPixels;
		int nPixelWidth = dm.widthPixels;
		// One of the Surface.ROTATION_0 to ROTATION_270 constants, 0 to 3.
		int nRotation = display.getRotation();

		DisplayMetricsMsgElement dmme = new DisplayMetricsMsgElement(nDensityDpi, nPixelHeight, nPixelWidth, nRotation);
		return dmme;
	}

	// ///////////////////////////////////////
	// REGISTER TO C2DM
	// ///////////////////////////////////////

	public static void ensureRegisteredToC2DM(Context context, String strUserId, boolean bForceRefreshToken) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "ensureRegisteredToC2DM(): ENTER strUserId=%s bForceRefreshToken=%b", strUserId, bForceRefreshToken);

		int nRegistrationState = C2DMPreferences.getRegistrationState(context);

		// A forced refresh, or state 0 or 1, restarts registration from scratch: the old
		// registration ID is cleared and the state is set to 1 before the service starts.
		if (bForceRefreshToken || nRegistrationState == 0 || nRegistrationState == 1)
		{
			C2DMPreferences.setRegistrationId(context, null);
			C2DMPreferences.setRegistrationState(context, 1);
			// The service uses these stored values, the user ID, this register URL and the sender
			// account, when it registers.
			String strUrlEndpoint = HttpPostHelper.getServerName(context) + "/m/c2dm/register";
			String strSenderId = LibModeHelper.getC2DMaccount(context);
			C2DMPreferences.setRegistrationInfo(context, strUserId, strUrlEndpoint, strSenderId);
			Intent intent = new Intent(context, C2DMService.class);
			context.startService(intent);
		}

		// This test uses the state read at entry, so a forced refresh in state 3 starts
		// C2DMService twice. When the state is 2 and no refresh is forced, the service is not
		// started.
		if (nRegistrationState == 3) {
			Intent intent = new Intent(context, C2DMService.class);
			context.startService(intent);
		}
	}

}
