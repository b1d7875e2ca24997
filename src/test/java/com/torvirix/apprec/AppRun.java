package com.torvirix.apprec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.torvirix.backend.BackendServer;
import com.torvirix.common.TiMemoryDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests that run the app as a user runs it: the real AppreciateApp, manifest and
 * resources under Robolectric, against the backend replacement, which "text_server" points at.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

	protected static BackendServer sServer;
	protected AppreciateApp mApp;

	@Before
	public void pointAppAtBackend() throws Exception {
		if (sServer == null) {
			sServer = new BackendServer().start(0);
			try {
				sServer.startBackupHost();
			} catch (java.net.BindException ex) {
				// another test run on this machine answers as the server-down host
			}
		}
		mApp = (AppreciateApp) RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("text_server", sServer.getBaseUrl()).commit();
	}

	@After
	public void forgetProcessState() {
		// A device starts a new process with each app start; the sandbox keeps statics.
		for (int i = 0; i < 6; i++) {
			TiMemoryDatabase.clearItemInstance(i);
		}
		// The persistent log's open file belongs to this run's files directory.
		com.torvirix.common.util.PersistentLogger.close();
		// Nor the Facebook stand-in's active session and the activities that followed it, which
		// would hear of a later sign-in with their old user.
		try {
			java.lang.reflect.Field field = com.facebook.Session.class.getDeclaredField("sActiveSession");
			field.setAccessible(true);
			field.set(null, null);
			field = com.facebook.Session.class.getDeclaredField("sarActiveSessionCallbacks");
			field.setAccessible(true);
			((java.util.List<?>) field.get(null)).clear();
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	/** Runs the main looper, advancing its clock, until the condition holds (the app's threads run meanwhile). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				throw new AssertionError(ex);
			}
		}
	}

	/** The launcher start, as the home screen does it. */
	protected static ActivityController<? extends Activity> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), "com.torvirix.apprec.activities.SplashActivity");
		return start(intent);
	}

	/** The host's part of startActivity: creates and shows the activity the intent names. */
	@SuppressWarnings("unchecked")
	protected static ActivityController<? extends Activity> start(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup();
		} catch (ClassNotFoundException ex) {
			throw new AssertionError(ex);
		}
	}

	/** Waits until the app asks to start an activity of the class, then starts it. */
	protected static ActivityController<? extends Activity> followStart(Class<? extends Activity> cls) {
		Intent[] started = new Intent[1];
		waitFor("start of " + cls.getSimpleName(), () -> {
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
					started[0] = intent;
					return true;
				}
			}
			return false;
		});
		return start(started[0]);
	}
}
