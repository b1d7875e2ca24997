/*
 * Robolectric tests of the search screen, reached from the home screen's query box, from a
 * category link in the search page and from an installed search shortcut. Each test signs up a
 * fresh user, starts SearchActivity and then checks the last URL the web view was asked to load.
 * Text typed before the page has finished is either injected into the page or, once submitted,
 * loaded as a new search URL. That URL carries the query and a URI-encoded JSON context naming the
 * screen and the action that started the search. fetchPage then reads the result from sServer, so
 * the tests check what the backend returns as well as what the app requests.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;

import com.torvirix.apprec.activities.SearchActivity;

import org.junit.Test;

/** Searching apps: the search box, the page's search links and the search shortcut. */
public class SearchTest extends WebJobsRun {

	@Test
	public void typedQueryLoadsTheSearchPageAndThePageSearchReachesTheScreen() {
		Activity main = signUpWithNickname("Hal");
		main.findViewById(R.id.text_query).performClick();
		Activity search = startFrom(main).get();
		WebView webView = webViewOf(search);
		// The base search URL for this user; the submitted searches below extend it with q and
		// context parameters.
		String strSearchUrl = sServer.getBaseUrl() + "/m/search/index?uid=" + userId();
		assertEquals(strSearchUrl, url(webView));

		EditText tvQuery = (EditText) search.findViewById(R.id.text_query);
		tvQuery.setText("torch");
		// Setting the text alone, before any submit, only injects the query into the current page
		// as a javascript: URL; it loads no search page.
		assertEquals("javascript:(function() { document.injectSearchQuery('torch'); })()", url(webView));
		// Sends the box's own IME action (its imeOptions masked to the action bits), as the
		// keyboard's action key would; this submits the search and loads a URL whose context names
		// the news feed screen and the menu search action.
		tvQuery.onEditorAction(tvQuery.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		assertEquals(strSearchUrl + "&q=torch&context=" + Uri.encode("{\"name\":\"ID_SCREEN_NEWS_FEED\",\"action\":\"ID_MENU_SEARCH\"}"),
				url(webView));
		// The page comes from sServer, so this checks the backend's answer for "torch": exactly
		// one app, Bright Beam Torch.
		String strPage = fetchPage(url(webView));
		assertTrue(strPage, strPage.contains("<h1>1 apps for &quot;torch&quot;</h1>") && strPage.contains("Bright Beam Torch"));

		// The category link writes its name into the box and reloads the search, now with a
		// context naming the search screen, the category action and the category as subject.
		assertTrue(clickLink(webView, "search_Tools"));
		assertEquals("Tools", tvQuery.getText().toString());
		assertEquals(strSearchUrl + "&q=Tools&context=" + Uri.encode("{\"name\":\"ID_SCREEN_SEARCH\",\"action\":\"ID_SEARCH_CATEGORY\",\"subject\":\"Tools\"}"),
				url(webView));
		assertTrue(fetchPage(url(webView)).contains("Bright Beam Torch"));
	}

	@Test
	public void shortTextIsNotPushedAndALoadedPageSearchesInPlace() {
		Activity main = signUpWithNickname("Ida");
		main.findViewById(R.id.text_query).performClick();
		Activity search = startFrom(main).get();
		WebView webView = webViewOf(search);
		String strSearchUrl = url(webView);
		EditText tvQuery = (EditText) search.findViewById(R.id.text_query);
		// With two characters the last loaded URL stays the same, so nothing is injected into the
		// page.
		tvQuery.setText("to");
		assertEquals(strSearchUrl, url(webView));

		// The host loads the page; a search then runs in the page.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, strSearchUrl);
		// Only after onPageFinished does the button search inside the page (injectSearch) rather
		// than load a new URL.
		tvQuery.setText("torch");
		search.findViewById(R.id.btn_search).performClick();
		assertEquals("javascript:(function() { document.injectSearch('torch'); })()", url(webView));
	}

	@Test
	public void searchShortcutOpensTheSearchScreenWithItsBox() {
		Activity main = signUpWithNickname("Jon");
		clickLink(webViewOf(main), "search_shortcut");
		// The shortcut request is the latest broadcast the app sent.
		Intent broadcast = shadowOf(mApp).getBroadcastIntents().get(shadowOf(mApp).getBroadcastIntents().size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", broadcast.getAction());
		// The shortcut's own intent targets SearchActivity; starting it directly plays the
		// launcher's part.
		Intent shortcut = broadcast.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(SearchActivity.class.getName(), shortcut.getComponent().getClassName());

		Activity search = start(shortcut).get();
		// Opened from the shortcut, the screen shows its top menu panel and the query box, and a
		// search from there reaches the backend.
		assertEquals(View.VISIBLE, search.findViewById(R.id.panel_menu_top).getVisibility());
		EditText tvQuery = (EditText) search.findViewById(R.id.text_query);
		assertTrue(tvQuery.isShown());
		tvQuery.setText("ledger");
		search.findViewById(R.id.btn_search).performClick();
		assertTrue(fetchPage(url(webViewOf(search))).contains("Pocket Ledger"));
	}
}
