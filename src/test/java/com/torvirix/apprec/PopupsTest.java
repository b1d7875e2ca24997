/*
 * Checks the two home-feed popups across three feed starts. Signing up shows what's new only.
 * After three more launch counts and an app recorded as installed through the app, the next start
 * shows rate us instead. Its mail link and its rate entry each start an activity, and a third
 * start shows neither popup. startFeed reopens the home page for the current user, and the other
 * helper sets one or both rate-us conditions directly in the session manager and the database.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.model.App;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.SessionManager;
import com.torvirix.appreclib.Database;
import com.torvirix.appreclib.DatabaseInstance;

import org.junit.Test;

/** What's new and rate us on the home feed. */
public class PopupsTest extends WebJobsRun {

	@Test
	public void whatsNewShowsOnceThenRateUsOnceWithMarketAndMail() {
		Activity main = signUpWithNickname("Flo");
		assertNotNull(dialog(main, "dlg_whats_new"));
		assertNull(dialog(main, "dlg_rate_us"));
		// Both conditions are set before the second start, so that start is the first that can
		// offer rate us.
		launchedFourTimesAndInstalledAnAppViaTheApp(true, true);

		Activity main2 = startFeed();
		assertNull(dialog(main2, "dlg_whats_new"));
		DialogFragment rateUs = dialog(main2, "dlg_rate_us");
		assertNotNull(rateUs);
		// The message text is a Spanned, so its links can be read as URLSpans over its whole
		// length.
		TextView tvMessage = (TextView) rateUs.getDialog().findViewById(R.id.tv_rate_msg_1);
		URLSpan[] arLinks = ((Spanned) tvMessage.getText()).getSpans(0, tvMessage.getText().length(), URLSpan.class);
		assertEquals("mailto:support@apprec.example", arLinks[0].getURL());
		// Clicking the span starts the mail activity, which the shadow application records as the
		// next started activity.
		arLinks[0].onClick(tvMessage);
		assertEquals("mailto:support@apprec.example", shadowOf(mApp).getNextStartedActivity().getDataString());
		// The rate entry starts a VIEW intent for this app's Market page.
		rateUs.getDialog().findViewById(R.id.tv_rate_us).performClick();
		Intent market = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.torvirix.apprec", market.getDataString());

		// A third start shows neither popup, so each one appears at most once.
		Activity main3 = startFeed();
		assertNull(dialog(main3, "dlg_whats_new"));
		assertNull(dialog(main3, "dlg_rate_us"));
	}

	@Test
	public void rateUsWaitsForFourLaunchesAndAnInstallViaTheApp() {
		signUpWithNickname("Gus");
		// Only the launches are added here, and the second call below adds only the install,
		// because the launch count kept from the first call still stands.
		launchedFourTimesAndInstalledAnAppViaTheApp(true, false);
		assertNull(dialog(startFeed(), "dlg_rate_us"));
		launchedFourTimesAndInstalledAnAppViaTheApp(false, true);
		DialogFragment rateUs = dialog(startFeed(), "dlg_rate_us");
		assertNotNull(rateUs);
		// On a device with no app for the Market link, rating closes the dialog and opens nothing.
		shadowOf(mApp).checkActivities(true);
		rateUs.getDialog().findViewById(R.id.tv_rate_us).performClick();
		// No activity is recorded as started once Robolectric checks that the intent resolves.
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	/** The home feed as the app opens it again (e.g. after the next start). */
	private Activity startFeed() {
		// The home page URL carries the signed-up user's uid as a query parameter.
		return start(BaseActivity.getLaunchNewsFeedActivityIntent(mApp, sServer.getBaseUrl() + "/pages/home?uid=" + userId(), false)).get();
	}

	/** Brings the launch count to four (three more starts) and/or records an app installed through the app. */
	private void launchedFourTimesAndInstalledAnAppViaTheApp(boolean bLaunches, boolean bInstallViaUs) {
		if (bLaunches) {
			// The session manager is read from the in-memory store by its id, so the increments
			// change the count the app reads.
			SessionManager sm = (SessionManager) MemoryDatabase.getItemInstance(MemoryDatabase.ID_SESSION_MANAGER, SessionManager.class);
			// These are three increments on top of the count that earlier starts left.
			for (int i = 0; i < 3; i++) {
				sm.incrementLaunchCount();
			}
		}
		if (bInstallViaUs) {
			// Storing this app row records an install through the app, which the rate-us check
			// counts.
			Database.updateApp(DatabaseInstance.getDB(mApp),
					new App(null, "Sky Map", "com.example.skymap", null, "Education", null, false, false, 0, false, true, 0, false, 0));
		}
	}
}
