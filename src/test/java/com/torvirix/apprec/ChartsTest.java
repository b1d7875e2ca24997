/*
 * Tests the charts screen, a WebPanoramaActivity fed by /m/charts/index, whose reply gives three
 * tabs in a fixed order, each tab being a page served by the test server. The screen is opened
 * from the feed's charts panel, or at launch when use_charts_as_homescreen is set, then driven by
 * links in the served pages, by Back and by calling the WebView client's onPageFinished by hand.
 * setDownMessage forces error replies; the @After method clears it so that a failed test does not
 * leave the shared server down for the next one. Request bodies are read on the server by uid,
 * including context strings that name the screen and the action that led to the request.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.torvirix.apprec.activities.BasePanoramaActivity;
import com.torvirix.apprec.activities.WebPanoramaActivity;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.SessionManager;
import com.torvirix.common.util.ArrayMap;
import com.torvirix.common.widgets.PanoramaView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The charts screen, charts as home screen and web page telemetry. */
public class ChartsTest extends WebJobsRun {

	@After
	public void serviceUp() {
		sServer.setDownMessage(null);
	}

	@Test
	public void chartsButtonShowsTheRepliedTabsInOrderAndThePageSwitchesTabs() {
		Activity main = signUpWithNickname("Kim");
		main.findViewById(R.id.panel_charts).performClick();
		Activity charts = startFrom(main).get();
		waitForTabs(charts);
		// The tab keys must come back in the reply's order; tabKeys reads them from the adapter by
		// index.
		assertEquals(Arrays.asList("ID_TOP_FREE", "ID_TOP_PAID", "ID_TOP_RATED"), tabKeys(charts));
		JSONObject jsonRequest = receivedRequests("/m/charts/index", "uid", userId()).get(0);
		// The index request's context names the feed screen and the menu action that opened
		// charts.
		assertEquals("{\"name\":\"ID_SCREEN_NEWS_FEED\",\"action\":\"ID_MENU_CHARTS\"}", jsonRequest.optString("context"));
		assertTrue(jsonRequest.has("display") && jsonRequest.has("device"));

		PanoramaView panorama = (PanoramaView) charts.findViewById(R.id.panorama);
		assertEquals("ID_TOP_FREE", panorama.getActiveTabId());
		assertEquals(sServer.getBaseUrl() + "/pages/chart?list=top_free&uid=" + userId(), url(webViewOf(charts)));
		// A link in the served page switches the panorama's tab without starting another activity.
		clickLink(webViewOf(charts), "tab_top_rated");
		assertEquals("ID_TOP_RATED", panorama.getActiveTabId());
		// Back goes to the first tab before it leaves the screen.
		charts.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("ID_TOP_FREE", panorama.getActiveTabId());
	}

	@Test
	public void chartsAsHomeScreenOpenChartsAfterSignInInsteadOfTheFeed() {
		signUpWithNickname("Lea");
		// commit() writes the preference at once, so the launch that follows already reads it.
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("use_charts_as_homescreen", true).commit();
		Activity charts = launchAndFollow(WebPanoramaActivity.class);
		// The screen learns what to load from the "_endpoint" extra.
		assertEquals("/m/charts/index", charts.getIntent().getStringExtra("_endpoint"));
		waitForTabs(charts);
	}

	@Test
	public void anErrorReplyShowsTheErrorPaneAndATapRetries() {
		Activity main = signUpWithNickname("Max");
		// The server goes down before the click, so the first index request gets an error reply.
		sServer.setDownMessage("maintenance");
		main.findViewById(R.id.panel_charts).performClick();
		Activity charts = startFrom(main).get();
		View panelError = charts.findViewById(R.id.panel_comm_error);
		waitFor("error pane", () -> panelError.getVisibility() == View.VISIBLE);

		sServer.setDownMessage(null);
		// A tap on the error pane sends the request again; the pane is hidden once the tabs
		// arrive.
		panelError.performClick();
		waitForTabs(charts);
		assertEquals(View.GONE, panelError.getVisibility());
	}

	@Test
	public void theFlaggedTabUploadsAScreenshotAndViewedTabsAreReported() {
		Activity main = signUpWithNickname("Ned");
		String strUid = userId();
		// The installation id is read from the in-memory session and expected again in the
		// screenshot upload's body.
		String strInstallId = ((SessionManager) MemoryDatabase.getItemInstance(MemoryDatabase.ID_SESSION_MANAGER, SessionManager.class)).getInstallationId();
		main.findViewById(R.id.panel_charts).performClick();
		Activity charts = startFrom(main).get();
		waitForTabs(charts);
		// Waits until the WebView exists and has a URL, since onPageFinished is then called by
		// hand with that URL.
		waitFor("first tab page", () -> webViewOf(charts) != null && url(webViewOf(charts)) != null);
		WebView webView = webViewOf(charts);
		// The host loads the first chart, which the reply flags for a screenshot; 2 s later it goes up.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, url(webView));
		waitFor("screenshot upload", () -> receivedRequests("/m/ss/index", "uid", strUid).size() == 1);
		assertEquals(strInstallId, receivedRequests("/m/ss/index", "uid", strUid).get(0).optString("install_id"));

		clickLink(webView, "tab_top_rated");
		waitFor("third tab page", () -> url(webViewOf(charts)) != null && url(webViewOf(charts)).contains("top_rated"));
		WebView webViewRated = webViewOf(charts);
		shadowOf(webViewRated).getWebViewClient().onPageFinished(webViewRated, url(webViewRated));
		// Three seconds pass the two-second screenshot delay; the third tab is not flagged, so
		// exactly one upload stays on record.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		// Only the first and third tabs were shown, so two tab_viewed reports come in that order.
		waitFor("tab views", () -> receivedRequests("/m/stats/tab_viewed", "uid", strUid).size() == 2);
		assertEquals(1, receivedRequests("/m/ss/index", "uid", strUid).size());
		assertEquals("{\"name\":\"ID_SCREEN_CHARTS\",\"action\":\"ID_TAB_TOP_FREE\"}", receivedRequests("/m/stats/tab_viewed", "uid", strUid).get(0).optString("context"));
		assertEquals("{\"name\":\"ID_SCREEN_CHARTS\",\"action\":\"ID_TAB_TOP_RATED\"}", receivedRequests("/m/stats/tab_viewed", "uid", strUid).get(1).optString("context"));
	}

	private static void waitForTabs(Activity charts) {
		// The adapter reaches three tabs only after the index reply has been taken in.
		waitFor("chart tabs", () -> ((BasePanoramaActivity) charts).getPanoramaAdapter().getCount() == 3);
	}

	private static List<String> tabKeys(Activity charts) {
		List<String> arKeys = new ArrayList<String>();
		ArrayMap<?> amTabs = ((BasePanoramaActivity) charts).getPanoramaAdapter().getTabInfos();
		for (int i = 0; i < amTabs.size(); i++) {
			// Each entry is cast, because the map's element type is a wildcard.
			arKeys.add(((com.torvirix.apprec.model.PanoramaTabInfo) amTabs.get(i)).getKey());
		}
		return arKeys;
	}

	/** A start from the launcher, followed until the app opens its first screen of the class. */
	private static Activity launchAndFollow(Class<? extends Activity> cls) {
		// Starts from the launcher and follows the started activities until one of the given class
		// opens.
		launch();
		return followStart(cls).get();
	}
}
