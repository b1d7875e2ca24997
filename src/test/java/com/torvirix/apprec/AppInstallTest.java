/*
 * Drives an install from an app's details screen to the Market, both through the download button
 * and through the overview page's sponsored install link. Each test signs up, opens one example
 * package, starts the install and then inspects the intent started for result. It also checks the
 * report_market or report_sponsored requests that the backend replacement recorded for this user.
 * For the package whose link opens a sponsored web fragment, the tests either walk its redirect
 * chain by hand, let its timeout run out on the main looper, or leave the screen before that
 * timeout fires.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.torvirix.apprec.activities.ApplicationActivity;
import com.torvirix.apprec.fragments.SponsoredDownloadWebFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/** Installing an app through the Market: the details page's button and the page's sponsored links in each mode. */
public class AppInstallTest extends AppsRun {

	/**
	 * Used by the download-button test.
	 */
	private static final String BEAM = "com.example.brightbeam";
	/**
	 * Used by the test whose sponsored link goes straight to the Market.
	 */
	private static final String SKY = "com.example.skyglance";
	/**
	 * Used by the tests whose sponsored link loads the sponsored web fragment.
	 */
	private static final String TRAIL = "com.example.trailmate";

	@Test
	public void installFromTheDetailsButton() {
		signUpWithNickname("Ines");
		ApplicationActivity app = openApp(BEAM, "Bright Beam Torch", "FREE");
		app.findViewById(R.id.btn_download).performClick();
		ShadowActivity.IntentForResult market = nextMarketRequest(app);
		// The listing's web address of the Market becomes its market:// address.
		assertEquals("market://details?id=" + BEAM, market.intent.getDataString());
		// The Market is started for result with this request code, and handing that intent back
		// later is what triggers the time report.
		assertEquals(900, market.requestCode);
		waitFor("the report on the way to the Market", () -> receivedFromThisUser("/m/appinfo/report_market").size() == 1);
		// The first report goes out before the Market returns, so it carries no time_in_market.
		assertTrue(!receivedFromThisUser("/m/appinfo/report_market").get(0).has("time_in_market"));

		shadowOf(app).receiveResult(market.intent, Activity.RESULT_CANCELED, null);
		waitFor("the report of the time in the Market", () -> receivedFromThisUser("/m/appinfo/report_market").size() == 2);
		JSONObject jsonReport = receivedFromThisUser("/m/appinfo/report_market").get(1);
		assertEquals(BEAM, jsonReport.optString("package_name"));
		// The default of -1 makes a missing field fail. Because the result is returned right away,
		// the value must lie from 0 up to but not including 60.
		assertTrue(jsonReport.optLong("time_in_market", -1) >= 0 && jsonReport.optLong("time_in_market") < 60);
	}

	@Test
	public void sponsoredInstallFollowsOneRedirect() {
		signUpWithNickname("Mo");
		ApplicationActivity app = openApp(SKY, "Sky Glance Weather", "FREE");
		clickLink(appOverviewPage(app), "install_" + SKY);
		ShadowActivity.IntentForResult market = nextMarketRequest(app);
		assertEquals("market://details?id=" + SKY, market.intent.getDataString());
		waitFor("the report on the way to the Market", () -> receivedFromThisUser("/m/appinfo/report_market").size() == 1);
		// The last /sponsor request, whatever its user, named this package, so the link passed
		// through the sponsor endpoint.
		assertEquals(SKY, sServer.getReceived("/sponsor").get(sServer.getReceived("/sponsor").size() - 1).optString("pkg"));
		assertEquals(1, receivedFromThisUser("/m/appinfo/report_market").size());
		// Back from the Market: the details screen has no start time of this install to report.
		shadowOf(app).receiveResult(market.intent, Activity.RESULT_CANCELED, null);
		long nNow = System.currentTimeMillis();
		// One real second gives a late report time to arrive; the count staying at 1 shows that
		// the return sent none.
		waitFor("a moment", () -> System.currentTimeMillis() > nNow + 1000);
		assertEquals(1, receivedFromThisUser("/m/appinfo/report_market").size());
	}

	@Test
	public void sponsoredInstallThroughTheWebFragmentReportsTheHops() throws IOException {
		signUpWithNickname("Vi");
		ApplicationActivity app = openApp(TRAIL, "TrailMate Hiking Maps", "FREE");
		clickLink(appOverviewPage(app), "install_" + TRAIL);
		waitFor("the sponsored page", () -> sponsored(app) != null && sponsored(app).getView() != null);
		WebView webView = findWebView(sponsored(app).getView());
		// The host's part: the web view follows the sponsor's redirects, asking the client about each.
		String strUrl = shadowOf(webView).getLastLoadedUrl();
		// Each pass reads one Location header without following it and offers it to the web view
		// client. The loop ends when the client takes a URL, here the Market one, after the two
		// hops the report counts. A response with no Location passes null on.
		while (!shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, strUrl = redirectOf(strUrl))) {
		}
		ShadowActivity.IntentForResult market = nextMarketRequest(app);
		assertEquals("market://details?id=" + TRAIL, market.intent.getDataString());
		waitFor("the sponsored report", () -> receivedFromThisUser("/m/stats/report_sponsored").size() == 1);
		JSONObject jsonReport = receivedFromThisUser("/m/stats/report_sponsored").get(0);
		assertEquals(TRAIL, jsonReport.optString("package_name"));
		assertEquals(2, jsonReport.optInt("hops"));
		assertEquals(0, jsonReport.optInt("status"));
		// Idling runs the fragment removal posted after the report, after which the lookup by tag
		// finds nothing.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(sponsored(app));
	}

	@Test
	public void sponsoredInstallWithoutMarketRedirectTimesOut() {
		signUpWithNickname("Tim");
		ApplicationActivity app = openApp(TRAIL, "TrailMate Hiking Maps", "FREE");
		clickLink(appOverviewPage(app), "install_" + TRAIL);
		waitFor("the sponsored page", () -> sponsored(app) != null && sponsored(app).getView() != null);
		// Ten seconds on the main looper's clock with no redirect let the fragment's timer fire.
		// It then opens the Market itself and reports status 1 rather than 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		ShadowActivity.IntentForResult market = nextMarketRequest(app);
		assertEquals("market://details?id=" + TRAIL, market.intent.getDataString());
		waitFor("the sponsored report", () -> receivedFromThisUser("/m/stats/report_sponsored").size() == 1);
		assertEquals(1, receivedFromThisUser("/m/stats/report_sponsored").get(0).optInt("status"));
	}

	@Test
	public void sponsoredPageLeftBeforeTheTimeoutOpensNoMarket() {
		signUpWithNickname("Lea");
		ActivityController<? extends Activity> details = start(appDetailsIntent(TRAIL, "TrailMate Hiking Maps", null, "FREE"));
		ApplicationActivity app = (ApplicationActivity) details.get();
		clickLink(appOverviewPage(app), "install_" + TRAIL);
		waitFor("the sponsored page", () -> sponsored(app) != null && sponsored(app).getView() != null);
		app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The activity is torn down before the clock moves on, so a timer still pending must not
		// reach the Market.
		details.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		ShadowActivity.IntentForResult started;
		// Drains every start for result and requires that none is an ACTION_VIEW, which is the
		// action of the Market requests seen above.
		while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
			assertNotEquals(Intent.ACTION_VIEW, started.intent.getAction());
		}
	}

	private static Fragment sponsored(ApplicationActivity app) {
		// The fragment is found by a tag equal to its class's simple name; the result is null once
		// it has been removed.
		return app.getSupportFragmentManager().findFragmentByTag(SponsoredDownloadWebFragment.class.getSimpleName());
	}

	private static String redirectOf(String strUrl) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(strUrl).openConnection();
			// With following turned off, the 3xx response stays and its Location header can be
			// read; getHeaderField connects on its own.
			connection.setInstanceFollowRedirects(false);
			String strLocation = connection.getHeaderField("Location");
			connection.disconnect();
			return strLocation;
		} catch (IOException ex) {
			throw new AssertionError(ex);
		}
	}
}
