/*
 * Checks an app's details screen against the catalogue JSON resource that the backend replacement
 * serves. The first test signs up and picks the first app link from the home page's HTML. It then
 * follows the activity start that the link causes and compares the labels, rating bar, price
 * button and each tab's content with that app's catalogue entry and its users' comments. The
 * second test opens a package the catalogue lacks. It checks that the screen's error panel
 * appears, that a click on it hides it and sends another getinfo request, and that the panel then
 * comes back.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torvirix.apprec.activities.ApplicationActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** An app's details page: what the server tells of it, and a package it does not know. */
public class AppDetailsTest extends AppsRun {

	@Test
	public void detailsOpenFromTheHomePage() throws Exception {
		Activity home = signUpWithNickname("Tess");
		// The home page picks apps for the user; the first one opens its details.
		WebView webView = findWebView(home.getWindow().getDecorView());
		// The HTML is fetched again from the URL the web view last loaded. The group captures what
		// follows "app_" in the first such id, so id="app_com.example.x" yields com.example.x.
		Matcher matcher = Pattern.compile("id=\"app_([^\"]+)\"").matcher(fetchPage(shadowOf(webView).getLastLoadedUrl()));
		assertTrue(matcher.find());
		String strPackageName = matcher.group(1);
		clickLink(webView, "app_" + strPackageName);
		ApplicationActivity app = (ApplicationActivity) followStart(ApplicationActivity.class).get();
		// A non-null description marks the getinfo reply as handled. Idling the main looper
		// afterwards runs the UI updates posted with that reply before any view is read.
		waitFor("the details", () -> app.getAppDescription() != null);
		shadowOf(Looper.getMainLooper()).idle();

		JSONObject jsonApp = catalogue(strPackageName);
		// The first getinfo request this user sent must name the package whose link was clicked.
		assertEquals(strPackageName, receivedFromThisUser("/m/appinfo/getinfo").get(0).optString("package_name"));
		assertEquals(jsonApp.getString("name"), text(app, R.id.label_app_name));
		assertEquals(jsonApp.getString("category"), text(app, R.id.label_app_category));
		// The bar shows the rating in its steps of half a star.
		assertEquals(jsonApp.getDouble("rating"), ((RatingBar) app.findViewById(R.id.rating_app)).getRating(), 0.25);
		// The catalogue's "FREE" shows as "Free" on the button; any other price string must appear
		// unchanged.
		assertEquals("FREE".equals(jsonApp.getString("price")) ? "Free" : jsonApp.getString("price"), text(app, R.id.btn_download));
		assertEquals(View.VISIBLE, app.findViewById(R.id.btn_download).getVisibility());
		// Either INVISIBLE or GONE passes here; only VISIBLE fails.
		assertTrue(app.findViewById(R.id.tb_like_unlike).getVisibility() != View.VISIBLE);

		// The web tabs load the pages the reply names; description and comments are native.
		assertTrue(shown(app).contains(jsonApp.getString("description")));
		header(app, "Comments").performClick();
		// The comments tab fills after the header click, so each comment is waited for in turn. A
		// package with no catalogue comments leaves this loop empty.
		for (String strComment : comments(strPackageName)) {
			waitFor("the comment " + strComment, () -> shown(app).contains(strComment));
		}
		header(app, "Community").performClick();
		// The exact URL must be among those last loaded by the screen's web views. It carries the
		// package and the signed-up user's id.
		waitFor("the community page", () -> loaded(app).contains(sServer.getBaseUrl()
				+ "/pages/app?tab=community&pkg=" + strPackageName + "&uid=" + userId()));
	}

	/** The replacement's data: a catalogue app, and what its users said of one. */
	private static JSONObject catalogue(String strPackageName) throws Exception {
		// The first entry whose "package" key matches wins. A package that is not found fails the
		// test instead of yielding null.
		JSONArray jsonApps = new JSONObject(fetchCatalogue()).getJSONArray("apps");
		for (int i = 0; i < jsonApps.length(); i++) {
			if (strPackageName.equals(jsonApps.getJSONObject(i).getString("package"))) {
				return jsonApps.getJSONObject(i);
			}
		}
		throw new AssertionError("not in the catalogue: " + strPackageName);
	}

	/**
	 * Gathers comments in file order, users first and then their apps. It keeps only entries whose
	 * package_name matches and that carry a "comment" key.
	 */
	private static ArrayList<String> comments(String strPackageName) throws Exception {
		ArrayList<String> arComments = new ArrayList<String>();
		JSONArray jsonUsers = new JSONObject(fetchCatalogue()).getJSONArray("users");
		for (int i = 0; i < jsonUsers.length(); i++) {
			JSONArray jsonApps = jsonUsers.getJSONObject(i).getJSONArray("apps");
			for (int j = 0; j < jsonApps.length(); j++) {
				if (strPackageName.equals(jsonApps.getJSONObject(j).getString("package_name")) && jsonApps.getJSONObject(j).has("comment")) {
					arComments.add(jsonApps.getJSONObject(j).getString("comment"));
				}
			}
		}
		return arComments;
	}

	private static String fetchCatalogue() throws Exception {
		// If the resource is absent, getResourceAsStream returns null and readAllBytes throws
		// NullPointerException.
		try (java.io.InputStream is = AppDetailsTest.class.getResourceAsStream("/com/torvirix/backend/catalogue.json")) {
			return new String(is.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
		}
	}

	/** The texts shown and the pages loaded in the screen's views. */
	private static ArrayList<String> shown(Activity activity) {
		ArrayList<View> arViews = new ArrayList<View>();
		// all() lists the root first and then its children depth-first, so the texts come in tree
		// order. Any TextView subclass, buttons included, contributes.
		all(activity.getWindow().getDecorView(), arViews);
		ArrayList<String> arTexts = new ArrayList<String>();
		for (View view : arViews) {
			if (view instanceof TextView) {
				arTexts.add(((TextView) view).getText().toString());
			}
		}
		return arTexts;
	}

	private static ArrayList<String> loaded(Activity activity) {
		ArrayList<String> arUrls = new ArrayList<String>();
		for (WebView webView : findWebViews(activity.getWindow().getDecorView())) {
			// A web view that loaded nothing adds null to the list.
			arUrls.add(shadowOf(webView).getLastLoadedUrl());
		}
		return arUrls;
	}

	private static View header(Activity activity, String strTitle) {
		// Only direct children of headers_large are searched, matched on their exact text.
		ViewGroup vgHeaders = (ViewGroup) activity.findViewById(R.id.headers_large);
		for (int i = 0; i < vgHeaders.getChildCount(); i++) {
			if (vgHeaders.getChildAt(i) instanceof TextView && strTitle.equals(((TextView) vgHeaders.getChildAt(i)).getText().toString())) {
				return vgHeaders.getChildAt(i);
			}
		}
		throw new AssertionError("no tab " + strTitle);
	}

	@Test
	public void anUnknownAppShowsTheErrorPanelAndRetries() {
		// Opens the screen straight from an intent for a package the catalogue lacks, with no
		// sign-up first.
		ApplicationActivity app = (ApplicationActivity) start(com.torvirix.apprec.activities.BaseActivity.getLaunchAppActivityIntent(
				mApp, "Nowhere", "com.example.nowhere", null, "FREE", null, null, null, null)).get();
		// The screen's own error panel, beside the panorama (each tab has one of its own).
		View panelError = child((ViewGroup) app.findViewById(R.id.panorama).getParent(), R.id.panel_comm_error);
		waitFor("the error panel", () -> panelError.getVisibility() == View.VISIBLE);
		// The count before the click lets the retry show up as a rise, whatever earlier tests
		// sent.
		long nFetches = fetchesOf("com.example.nowhere");
		panelError.performClick();
		// The panel hides at once on the click. Reappearing later proves that the retried fetch
		// failed again.
		assertEquals(View.GONE, panelError.getVisibility());
		waitFor("the fetch again", () -> fetchesOf("com.example.nowhere") > nFetches);
		waitFor("the error panel again", () -> panelError.getVisibility() == View.VISIBLE);
	}

	private static long fetchesOf(String strPackageName) {
		// Counts requests from every user that the server kept, matched on package_name only.
		return sServer.getReceived("/m/appinfo/getinfo").stream().filter(json -> strPackageName.equals(json.optString("package_name"))).count();
	}

	/**
	 * Direct children only, not recursive; returns null when no child has the id.
	 */
	private static View child(ViewGroup vg, int nId) {
		for (int i = 0; i < vg.getChildCount(); i++) {
			if (vg.getChildAt(i).getId() == nId) {
				return vg.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Pre-order walk that appends every view, ViewGroups included.
	 */
	private static void all(View view, ArrayList<View> arViews) {
		arViews.add(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all(((ViewGroup) view).getChildAt(i), arViews);
			}
		}
	}
}
