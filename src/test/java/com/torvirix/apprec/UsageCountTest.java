/*
 * Tests of usage counting. A boot broadcast arms an alarm for ElephantService. Each tick() starts
 * that service with the alarm's saved intent, and the service reads the foreground task that
 * foreground() sets on the shadow ActivityManager. A run is counted in the app Database when the
 * package comes to the front, and the alarm interval changes with activity and screen state. A
 * DogService sync sends the count as rc_delta and sets the local count back to zero.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import com.torvirix.apprec.service.DogService;
import com.torvirix.apprec.service.ElephantService;
import com.torvirix.appreclib.Database;
import com.torvirix.appreclib.DatabaseInstance;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;

/** Usage counting: the boot-armed alarm, ElephantService's ticks and the run counts they feed the sync. */
public class UsageCountTest extends BackgroundRun {

	/**
	 * Package whose runs are counted.
	 */
	private static final String PNAME = "com.example.tilemerge";

	@After
	public void forgetForegroundApp() {
		// The last foreground package is a static of the service; clearing it after every test
		// keeps one test's foreground app from counting as already in front at the next test's
		// first tick.
		ReflectionHelpers.setStaticField(ElephantService.class, "sstrLastForegroundPackage", null);
	}

	@Test
	public void foregroundRunsAreCountedAndSentAsRunCountDelta() throws Exception {
		signUpWithFacebook();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		installApp(PNAME, "Tile Merge");
		// Runs the DogService starts pending so far, so the single start counted later comes only
		// from the Wi-Fi change.
		runStartedServices(DogService.class);
		// Boot arms the usage alarm that tick() fires.
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		foreground(PNAME);
		tick();
		foreground("com.example.launcher");
		tick();
		foreground(PNAME);
		tick();
		// Trace: the package in front counts 1, the launcher counts nothing, and the package back
		// in front counts 2.
		assertEquals(2, Database.readApp(DatabaseInstance.getDB(mApp), PNAME).runCount);

		// The next sync (Wi-Fi on after the sync interval) sends the runs and starts a new count.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// The Wi-Fi change after the interval starts exactly one sync.
		assertEquals(1, runStartedServices(DogService.class));
		assertEquals(2, lastSynced(PNAME).getInt("rc_delta"));
		assertEquals(2, appOnServer(PNAME).getInt("rc"));
		// The server holds rc 2 and the local count starts again at 0.
		assertEquals(0, Database.readApp(DatabaseInstance.getDB(mApp), PNAME).runCount);
	}

	@Test
	public void alarmIntervalFollowsScreenAndActivity() {
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// After boot the alarm repeats every 5 minutes.
		assertEquals(5 * 60 * 1000L, elephantAlarm().getIntervalMs());

		foreground(PNAME);
		tick();
		// After the first tick the app is newly in front: the count goes to 1 and the interval
		// stays at 5 minutes.
		assertEquals(5 * 60 * 1000L, elephantAlarm().getIntervalMs());
		tick();
		// A second tick with the same app in front adds no run, and the interval widens to 15
		// minutes.
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, elephantAlarm().getIntervalMs());
		assertEquals(1, Database.readApp(DatabaseInstance.getDB(mApp), PNAME).runCount);

		shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		tick();
		// With the screen off the interval becomes 30 minutes and nothing is counted.
		assertEquals(AlarmManager.INTERVAL_HALF_HOUR, elephantAlarm().getIntervalMs());
		assertEquals(1, Database.readApp(DatabaseInstance.getDB(mApp), PNAME).runCount);

		shadowOf((PowerManager) mApp.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
		tick();
		assertEquals(5 * 60 * 1000L, elephantAlarm().getIntervalMs());
		// Once the screen is back on, the same app in front counts again (1 to 2) and the interval
		// returns to 5 minutes.
		assertEquals(2, Database.readApp(DatabaseInstance.getDB(mApp), PNAME).runCount);
	}

	/** The task the user has in front: its top activity is of the package. */
	private void foreground(String strPackageName) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(strPackageName, strPackageName + ".Main");
		// The task list holds this one task, so the service sees exactly this package in front.
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	/** The usage alarm goes off: the host starts ElephantService with the alarm's intent. */
	private void tick() {
		// Starts the service with the intent saved in the alarm's PendingIntent, as the alarm
		// would when it fires.
		runService(ElephantService.class, shadowOf(elephantAlarm().operation).getSavedIntent());
	}

	private ShadowAlarmManager.ScheduledAlarm elephantAlarm() {
		ShadowAlarmManager.ScheduledAlarm alarmFound = null;
		// Only service PendingIntents aimed at ElephantService count; a second match fails the
		// assertion, and none throws "no usage alarm".
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).isService()
					&& ElephantService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				assertEquals(null, alarmFound);
				alarmFound = alarm;
			}
		}
		if (alarmFound == null) {
			throw new AssertionError("no usage alarm");
		}
		return alarmFound;
	}
}
