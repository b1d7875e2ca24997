/*
 * Drives the persistent log through Robolectric. A Facebook sign-up writes request lines into the
 * log file. The test finds the alarm scheduled for PersistentLogUploaderService and runs that
 * service with the alarm's saved intent. It then checks what the test server stored under the
 * user's install_id. Every test signs up first, so the log file and the upload alarm exist before
 * uploadAlarm scans the shadow AlarmManager for it.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.torvirix.apprec.service.PersistentLogUploaderService;
import com.torvirix.common.util.PersistentLogger;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;

/** The persistent log: TiLog lines in files/tpl.txt, uploaded when the timer set at login fires. */
public class LogUploadTest extends BackgroundRun {

	@Test
	public void loggedLinesAreUploadedWhenTheTimerFires() throws Exception {
		signUpWithFacebook();
		String strUid = userId();
		File fileLog = new File(mApp.getFilesDir(), PersistentLogger.LOG_FILENAME);
		// The log is read before the upload, so the startsWith check below proves the upload
		// begins with exactly what was on disk, even if more lines get written during the upload.
		String strLogged = new String(Files.readAllBytes(fileLog.toPath()));
		assertTrue(strLogged.contains(">>> [/m/user/newuser]"));

		ShadowAlarmManager.ScheduledAlarm alarm = uploadAlarm();
		// The alarm must be set more than 100 seconds ahead of the emulated uptime, so the upload
		// is not due right after login.
		assertTrue(alarm.getTriggerAtMs() > SystemClock.elapsedRealtime() + 100000);
		// Instead of advancing the clock, the service is run directly with the intent stored in
		// the alarm's PendingIntent, which is what firing would deliver.
		runService(PersistentLogUploaderService.class, shadowOf(alarm.operation).getSavedIntent());

		String strUploaded = sServer.getUploadedLog(sServer.getUser(strUid).getString("install_id"));
		assertNotNull(strUploaded);
		assertTrue(strUploaded.startsWith(strLogged));
	}

	@Test
	public void logIsKeptWhenTheUploadFails() throws Exception {
		signUpWithFacebook();
		String strUid = userId();
		File fileLog = new File(mApp.getFilesDir(), PersistentLogger.LOG_FILENAME);
		String strInstallId = sServer.getUser(strUid).getString("install_id");
		// The finally block clears the down state even if runService throws, so the retry below
		// reaches a working server.
		sServer.setDownMessage("down for maintenance");
		try {
			runService(PersistentLogUploaderService.class, shadowOf(uploadAlarm().operation).getSavedIntent());
		} finally {
			sServer.setDownMessage(null);
		}
		// The refused upload leaves nothing stored on the server for this install.
		assertEquals(null, sServer.getUploadedLog(strInstallId));
		String strKept = new String(Files.readAllBytes(fileLog.toPath()));
		assertTrue(strKept.contains(">>> [/m/user/newuser]"));

		// The next upload sends the whole log.
		runService(PersistentLogUploaderService.class, shadowOf(uploadAlarm().operation).getSavedIntent());
		assertTrue(sServer.getUploadedLog(strInstallId).contains(">>> [/m/user/newuser]"));
	}

	@Test
	public void logTurnedOffInTheSettingsIsNotUploaded() throws Exception {
		signUpWithFacebook();
		String strUid = userId();
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("enable_persistent_log", false).commit();
		runService(PersistentLogUploaderService.class, shadowOf(uploadAlarm().operation).getSavedIntent());
		assertEquals(null, sServer.getUploadedLog(sServer.getUser(strUid).getString("install_id")));
	}

	/**
	 * Returns the first scheduled alarm whose PendingIntent starts PersistentLogUploaderService as
	 * a service. If no such alarm was scheduled, the test fails with an AssertionError.
	 */
	private ShadowAlarmManager.ScheduledAlarm uploadAlarm() {
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (shadowOf(alarm.operation).isService() && PersistentLogUploaderService.class.getName()
					.equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				return alarm;
			}
		}
		throw new AssertionError("no log upload timer");
	}
}
