/*
 * Drives C2DM push the way the host does, through broadcasts and the services they start, then
 * checks notifications through the shadow NotificationManager. registerForPush expects sign-up to
 * have started C2DMService once and sent one REGISTER request with the expected sender, then
 * broadcasts a REGISTRATION carrying a registration id. push broadcasts a RECEIVE whose
 * collapse_key holds the user's messages URL, then runs C2DMService and C2DMessageReceiver once
 * each. Each test signs up, registers and only then pushes, because push asserts that those starts
 * happen.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.torvirix.apprec.activities.UserPeerActivity;
import com.torvirix.apprec.service.DogService;
import com.torvirix.c2dm.C2DMessageReceiver;
import com.torvirix.common.c2dmlib.C2DMService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Push (C2DM) as the host drives it: the registration the app asks for, the REGISTRATION and
 * RECEIVE broadcasts, and the notifications of the messages the backend queued.
 */
public class PushTest extends BackgroundRun {

	@Test
	public void registeredDeviceShowsPushedMessage() throws Exception {
		signUpWithFacebook();
		String strUid = userId();
		registerForPush();
		// Once the REGISTRATION broadcast has been handled, the server has stored the registration
		// id for this user.
		assertEquals("rid-1", sServer.getUser(strUid).getString("rid"));

		// Another user follows this one: the backend queues a message and pushes its URL.
		postFromAnotherDevice("/m/user/follow", new JSONObject().put("uid", "u1002").put("fuid", strUid).put("follow", true));
		push(strUid);

		// The follow message is the only one queued, so it gives the first notification.
		Notification notification = notifications().get(0);
		assertEquals("New follower", notification.tickerText.toString());
		// The notification carries a large icon.
		assertNotNull(notification.extras.get(Notification.EXTRA_LARGE_ICON));
		// The saved intent behind the content PendingIntent opens the peer screen for the
		// follower's uid.
		Intent intentTap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(UserPeerActivity.class.getName(), intentTap.getComponent().getClassName());
		assertEquals("u1002", intentTap.getStringExtra("_peer_uid"));
		// The vibrate bit stays clear while the vibrate setting has not been turned on.
		assertEquals(0, notification.defaults & Notification.DEFAULT_VIBRATE);
	}

	@Test
	public void silentMessageSyncsInsteadOfNotifying() throws Exception {
		signUpWithFacebook();
		String strUid = userId();
		registerForPush();
		// Within the sync interval the install is recorded but not yet sent.
		installApp("com.example.chordbook", "Chord Book");
		// Running DogService records the install, but nothing reaches the server yet.
		runStartedServices(DogService.class);
		assertFalse(sServer.getUser(strUid).getJSONArray("apps").toString().contains("com.example.chordbook"));

		// The server queues a sync request, and the push that follows makes the app sync at once.
		sServer.requestSync(strUid);
		push(strUid);
		// The push starts DogService exactly once, and that run sends the install.
		assertEquals(1, runStartedServices(DogService.class));
		assertTrue(sServer.getUser(strUid).getJSONArray("apps").toString().contains("com.example.chordbook"));
		// A sync message produces no notification.
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void notificationsFollowTheSettings() throws Exception {
		signUpWithFacebook();
		String strUid = userId();
		registerForPush();
		// commit writes synchronously, so the setting is in place before the push is handled.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("chk_notify_enabled", false).commit();
		postFromAnotherDevice("/m/user/follow", new JSONObject().put("uid", "u1002").put("fuid", strUid).put("follow", true));
		push(strUid);
		// The message is still fetched, but no notification is posted while notifications are
		// disabled.
		assertTrue(notifications().isEmpty());

		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("chk_notify_enabled", true)
				.putBoolean("chk_notify_vibrate", true).commit();
		postFromAnotherDevice("/m/user/follow", new JSONObject().put("uid", "u1003").put("fuid", strUid).put("follow", true));
		push(strUid);
		assertEquals(1, notifications().size());
		// Masking with DEFAULT_VIBRATE isolates that bit from any other defaults.
		assertEquals(Notification.DEFAULT_VIBRATE, notifications().get(0).defaults & Notification.DEFAULT_VIBRATE);
	}

	@Test
	public void pushForAnotherUserIsReportedNotFetched() throws Exception {
		signUpWithFacebook();
		String strUid = userId();
		registerForPush();
		postFromAnotherDevice("/m/user/follow", new JSONObject().put("uid", "u1002").put("fuid", strUid).put("follow", true));

		// This RECEIVE has no category and its collapse key names the messages URL of a different
		// uid.
		Intent intentReceive = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intentReceive.putExtra("collapse_key", sServer.getMessagesUrl("u1001"));
		mApp.sendBroadcast(intentReceive);
		// Idling the main looper runs the broadcast receivers before services are checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast still starts C2DMService once.
		assertEquals(1, runStartedServices(C2DMService.class));

		// C2DMessageReceiver is never started, so the other user's messages are not fetched.
		assertEquals(0, takeStartedServices(C2DMessageReceiver.class).size());
		// The app instead reports both its own uid and the mismatched one.
		JSONObject jsonReport = receivedFromThisUser("/m/c2dm/invalid_uid").get(0);
		assertEquals(strUid, jsonReport.getString("uid"));
		assertEquals("u1001", jsonReport.getString("invalid_uid"));
		// The follow message stays queued on the server because nothing fetched it.
		assertEquals(1, sServer.getUser(strUid).getInt("queued_messages"));
	}

	@Test
	public void unavailableRegistrationIsRetriedOnItsAlarm() {
		signUpWithFacebook();
		// Sign-up alone starts C2DMService once, and that start sends one REGISTER request.
		assertEquals(1, runStartedServices(C2DMService.class));
		assertEquals(1, takeRegisterRequests().size());

		Intent intentRegistration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		// An error extra takes the place of a registration id.
		intentRegistration.putExtra("error", "SERVICE_NOT_AVAILABLE");
		mApp.sendBroadcast(intentRegistration);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, runStartedServices(C2DMService.class));
		// The error is handled without registering again right away.
		assertEquals(0, takeRegisterRequests().size());

		ShadowAlarmManager shadowAlarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		// Every scheduled alarm is checked, and the last one whose saved intent has the RETRY
		// action is kept.
		for (ShadowAlarmManager.ScheduledAlarm scheduled : shadowAlarms.getScheduledAlarms()) {
			if ("com.torvirix.common.c2dmlib.intent.RETRY".equals(shadowOf(scheduled.operation).getSavedIntent().getAction())) {
				alarm = scheduled;
			}
		}
		assertNotNull(alarm);
		// Firing the alarm delivers RETRY, which starts C2DMService again and sends a new
		// REGISTER.
		shadowAlarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, runStartedServices(C2DMService.class));
		assertEquals(1, takeRegisterRequests().size());
	}

	private List<Notification> notifications() {
		// The shadow manager lists every notification posted so far.
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The registration requests the app sent to the C2DM service of the host. */
	private ArrayList<Intent> takeRegisterRequests() {
		ArrayList<Intent> lstRegister = new ArrayList<Intent>();
		// A null class asks for started services of every class, and the loop keeps only the
		// REGISTER actions.
		for (Intent intent : takeStartedServices(null)) {
			if ("com.google.android.c2dm.intent.REGISTER".equals(intent.getAction())) {
				lstRegister.add(intent);
			}
		}
		return lstRegister;
	}

	/** The first C2DM start, the host's registration and its REGISTRATION broadcast. */
	private void registerForPush() {
		assertEquals(1, runStartedServices(C2DMService.class));
		ArrayList<Intent> lstRegister = takeRegisterRequests();
		assertEquals(1, lstRegister.size());
		assertEquals("push@client.example", lstRegister.get(0).getStringExtra("sender"));

		Intent intentRegistration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		// The app's package name as category marks the broadcast as meant for this app.
		intentRegistration.addCategory(mApp.getPackageName());
		intentRegistration.putExtra("registration_id", "rid-1");
		mApp.sendBroadcast(intentRegistration);
		shadowOf(Looper.getMainLooper()).idle();
		// Handling the registration starts C2DMService once more.
		assertEquals(1, runStartedServices(C2DMService.class));
	}

	/** The host's RECEIVE broadcast for the user's messages URL, and the services it starts. */
	private void push(String strUid) {
		Intent intentReceive = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intentReceive.addCategory(mApp.getPackageName());
		// The collapse key carries the messages URL that the receiver service then fetches.
		intentReceive.putExtra("collapse_key", sServer.getMessagesUrl(strUid));
		mApp.sendBroadcast(intentReceive);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, runStartedServices(C2DMService.class));
		assertEquals(1, runStartedServices(C2DMessageReceiver.class));
	}
}
