package com.torvirix.apprec;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.SessionManager;
import com.torvirix.common.TiBaseActivity;
import com.torvirix.common.TiBaseApplication;
import com.torvirix.common.TiMemoryDatabase;
import com.torvirix.common.util.TiLog;
import com.torvirix.common.view.RemoteIcon;

import java.util.HashMap;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpPostSender;

/**
 * Application for Appreciate
 */
@ReportsCrashes(formKey = "",
formUri = "http://acra.example/errors",
logcatArguments = { "-t", "5", "-v", "time" })
public class AppreciateApp extends TiBaseApplication {

	private static final String MODULE_NAME = "AppreciateApp";
    private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

	// Finishes the foreground activity, if there is one, and then kills its own process.
	// System.exit(10) runs only if the process is still alive after killProcess.
	private static Thread.UncaughtExceptionHandler sUncaughtExceptionHandler =
		new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "Uncaught exception", ex);
				// No activity may be current while the app is crashing, so a null here is
				// expected.
				TiBaseActivity activity = TiBaseActivity.getCurrentActivity();
				if (activity != null) {
					activity.finish();
				}
		        android.os.Process.killProcess(android.os.Process.myPid());
		        System.exit(10);
		    }
		};

	@Override
	public void onCreate() {
		super.onCreate();
		Context applicationContext = getApplicationContext();
		try {
			TiMemoryDatabase.getInstance(MemoryDatabase.class, MemoryDatabase.ID_LAST);

	        // Sets default setting values.
	        PreferenceManager.setDefaultValues(applicationContext, R.xml.settings, true);

		} catch (Exception e) {
			//protection code.
			TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "Application initialisation failed", e);
		}

		// Runs even if the block above threw, so the run count rises on every onCreate.
		SessionManager sm = (SessionManager) MemoryDatabase.getItemInstance(MemoryDatabase.ID_SESSION_MANAGER,
																			SessionManager.class);
		sm.incrementRunCount();

        RemoteIcon.init(applicationContext);

	}

	@Override
    protected void onCreateFirstTime() {
		// This handler is installed before ACRA.init is called.
		Thread.setDefaultUncaughtExceptionHandler(sUncaughtExceptionHandler);
        // ACRA is a library for Application CRAsh reports for Android.
        ACRA.init(this);
        // The map is left empty, so no report field is given a custom parameter name.
        HashMap<ReportField, String> mapReportFieldToValue = new HashMap<ReportField, String>();
        ErrorReporter er = ACRA.getErrorReporter();
        er.setReportSender(new HttpPostSender(mapReportFieldToValue));
	}

	private static void causeCrash() {
		final String sCrashString = null;
		if (TextUtils.isEmpty(sCrashString)) {
			throw new UnsupportedOperationException();
		}
	}
}
