/*
 * Tests MainActivity, the home feed: its WebView loads /pages/home with the user's uid, and its
 * menu bar starts the other screens. Each menu button is clicked and the intent it starts is
 * checked by class name; every click also posts a report whose context names ID_SCREEN_NEWS_FEED
 * and the menu action. The way back to the feed is checked two ways: the newsfeed panel unwinds
 * the stack by finishing each screen and returning its result, and Back on a screen started at the
 * task root starts the feed unless charts are the home screen.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.torvirix.apprec.activities.CartActivity;
import com.torvirix.apprec.activities.MainActivity;
import com.torvirix.apprec.activities.SearchActivity;
import com.torvirix.apprec.activities.UserMeActivity;
import com.torvirix.apprec.activities.WebPanoramaActivity;
import com.torvirix.apprec.activities.WebViewActivity;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

/** The home feed and its menu bar. */
public class HomeFeedTest extends WebJobsRun {

	@Test
	public void feedShowsHomePageAndMenuOpensEachScreen() {
		Activity main = signUpWithNickname("Ann");
		String strUid = userId();
		assertEquals(sServer.getBaseUrl() + "/pages/home?uid=" + strUid, url(webViewOf(main)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.panel_menu_top).getVisibility());

		// Each row pairs a button id with the activity class it must start; after each click,
		// getNextStartedActivity takes the intent that click started.
		Object[][] arMenu = {
				{ R.id.panel_charts, WebPanoramaActivity.class },
				{ R.id.text_query, SearchActivity.class },
				{ R.id.panel_profile, UserMeActivity.class },
				{ R.id.btn_menu_cart, CartActivity.class } };
		for (Object[] arButton : arMenu) {
			main.findViewById((Integer) arButton[0]).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(((Class<?>) arButton[1]).getName(), intent.getComponent().getClassName());
		}
		// Invite opens a dialog, not an activity, so it sits outside the table.
		main.findViewById(R.id.btn_menu_invite).performClick();
		assertNotNull(dialog(main, "dlg_invt_friends"));

		// Four menu buttons and invite give five click reports.
		waitFor("menu click reports", () -> clicks(strUid).size() == 5);
		String strTemplate = "{\"name\":\"ID_SCREEN_NEWS_FEED\",\"action\":\"%s\"}";
		// The reports go out in parallel: compared as a set.
		assertEquals(new HashSet<String>(Arrays.asList(String.format(strTemplate, "ID_MENU_CHARTS"), String.format(strTemplate, "ID_MENU_SEARCH"),
				String.format(strTemplate, "ID_MENU_PROFILE"), String.format(strTemplate, "ID_MENU_CART"),
				String.format(strTemplate, "ID_MENU_INVITE"))), new HashSet<String>(clicks(strUid)));
	}

	@Test
	public void newsFeedButtonRollsBackThroughEveryScreenToTheFeed() {
		Activity main = signUpWithNickname("Abe");
		main.findViewById(R.id.panel_charts).performClick();
		Activity charts = startFrom(main).get();
		charts.findViewById(R.id.text_query).performClick();
		Activity search = startFrom(charts).get();

		search.findViewById(R.id.panel_newsfeed).performClick();
		// The newsfeed panel finishes search, and its result passed back makes charts finish as
		// well, while the feed stays.
		assertTrue(search.isFinishing());
		returnResult(search, charts);
		assertTrue(charts.isFinishing());
		returnResult(charts, main);
		assertFalse(main.isFinishing());
	}

	@Test
	public void backOnAScreenOpenedAtTheTaskRootOpensTheFeedUnlessChartsAreHome() {
		signUpWithNickname("Ada");
		Intent intent = new Intent(mApp, WebViewActivity.class).putExtra("_url", sServer.getBaseUrl() + "/pages/about")
				.putExtra("_menu_state", 1);
		// The screen is started directly, with nothing of the app below it.
		Activity web = start(intent).get();
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
		Intent feed = shadowOf(web).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), feed.getComponent().getClassName());
		// The feed it starts carries the home URL for the current uid.
		assertEquals(sServer.getBaseUrl() + "/pages/home?uid=" + userId(), feed.getStringExtra("_url"));

		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("use_charts_as_homescreen", true).commit();
		Activity web2 = start(intent).get();
		web2.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(web2.isFinishing());
		// With charts as the home screen, Back only finishes and starts nothing.
		assertNull(shadowOf(web2).getNextStartedActivity());
	}
}
