package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.torvirix.apprec.activities.SplashActivity;
import com.torvirix.apprec.activities.WebViewActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

/** Web screens and dialogs, the page bridge and the page utilities. */
public class PageBridgeTest extends WebJobsRun {

	/**
	 * The click report expected for a link on the home screen; %s takes the action id.
	 */
	private static final String HOME_CONTEXT = "{\"name\":\"ID_SCREEN_HOME\",\"action\":\"%s\"}";

	@Test
	public void pageOpensAWebScreenAndAWebDialogOnTheirUrls() {
		Activity main = signUpWithNickname("Oli");
		clickLink(webViewOf(main), "open_about");
		Activity web = startFrom(main).get();
		assertTrue(web instanceof WebViewActivity);
		// The web screen loads the server's about page and keeps its top menu visible.
		assertEquals(sServer.getBaseUrl() + "/pages/about", url(webViewOf(web)));
		assertEquals(View.VISIBLE, web.findViewById(R.id.panel_menu_top).getVisibility());

		clickLink(webViewOf(main), "open_top_rated");
		DialogFragment dialog = dialog(main, "com.torvirix.apprec.dialogs.WebViewDialog");
		// The dialog's web view URL carries the list name and this user's uid.
		assertEquals(sServer.getBaseUrl() + "/pages/chart?list=top_rated&uid=" + userId(), url(findWebView(dialog.getView())));
	}

	@Test
	public void eachLinkTypeIsDecodedActedOnAndReported() {
		Activity main = signUpWithNickname("Pam");
		String strUid = userId();
		WebView webView = webViewOf(main);
		assertTrue(clickLink(webView, "open_about"));
		// This consumes the queued start, checking that the about link opened WebViewActivity.
		assertEquals(WebViewActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertTrue(clickLink(webView, "open_top_rated"));
		assertNotNull(dialog(main, "com.torvirix.apprec.dialogs.WebViewDialog"));
		assertTrue(clickLink(webView, "toast_count"));
		assertEquals("You share 0 apps", ShadowToast.getTextOfLatestToast());

		// Click reports arrive asynchronously, and comparing them as sets ignores their order.
		waitFor("click reports", () -> clicks(strUid).size() == 3);
		assertEquals(new HashSet<String>(Arrays.asList(String.format(HOME_CONTEXT, "ID_OPEN_ABOUT"),
				String.format(HOME_CONTEXT, "ID_OPEN_TOP_RATED"), String.format(HOME_CONTEXT, "ID_TOAST"))),
				new HashSet<String>(clicks(strUid)));
	}

	@Test
	public void malformedOrUnknownLinksAreSwallowedWithoutEffect() {
		Activity main = signUpWithNickname("Quin");
		String strUid = userId();
		WebView webView = webViewOf(main);
		// Each link fails at a different step: bad base64, JSON that does not parse, no params, an
		// onSwipe host, a teleport carrying only a class name, a dialog class that does not exist,
		// and an rpc that names a missing method.
		String[] arLinks = {
				"torvirix://onClick?params=%%%not-base64",
				"torvirix://onClick?params=" + base64("{not json"),
				"torvirix://onClick?nothing=1",
				"torvirix://onSwipe?params=" + base64("{\"type\":\"rpc\",\"action\":{\"cname\":\".server.UtilsIfc\",\"mname\":\"showToast\"}}"),
				"torvirix://onClick?params=" + base64("{\"type\":\"teleport\",\"action\":{\"cname\":\".activities.WebViewActivity\"}}"),
				"torvirix://onClick?params=" + base64("{\"type\":\"dialog\",\"action\":{\"cname\":\".dialogs.NoSuchDialog\"}}"),
				"torvirix://onClick?params=" + base64("{\"type\":\"rpc\",\"action\":{\"cname\":\".server.UtilsIfc\",\"mname\":\"noSuchMethod\",\"args\":[{\"t\":0,\"v\":\"{\\\"name\\\":\\\"X\\\",\\\"action\\\":\\\"ID_BAD_RPC\\\"}\"}]}}") };
		// Takes a snapshot of the newest pending start, so the later assertSame proves none of the
		// links started anything.
		Object lastStarted = shadowOf(main).peekNextStartedActivityForResult();
		for (String strLink : arLinks) {
			// Every torvirix link returns true, meaning the app consumed it even when it did
			// nothing.
			assertTrue(strLink, shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, strLink));
		}
		// Runs queued main-thread work so any toast or start caused by the links is already
		// visible.
		ShadowLooper.idleMainLooper();
		assertNull(ShadowToast.getLatestToast());
		assertSame(lastStarted, shadowOf(main).peekNextStartedActivityForResult());
		assertFalse(main.isFinishing());
		// An ordinary link is left to the web view.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, sServer.getBaseUrl() + "/pages/about"));
		// Only the rpc that names a missing method got as far as its click report.
		waitFor("the bad rpc's report", () -> clicks(strUid).size() == 1);
		assertEquals("{\"name\":\"X\",\"action\":\"ID_BAD_RPC\"}", clicks(strUid).get(0));
	}

	@Test
	public void pageUtilitiesShowAToastAndChangeASettingWithRestart() {
		Activity main = signUpWithNickname("Ray");
		String strUid = userId();
		WebView webView = webViewOf(main);
		clickLink(webView, "toast_count");
		assertEquals("You share 0 apps", ShadowToast.getTextOfLatestToast());

		clickLink(webView, "toggle_visible");
		// toggle_visible flips chk_visible_in_feeds from its default of true to false and restarts
		// the app through SplashActivity.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean("chk_visible_in_feeds", true));
		Intent restart = shadowOf(mApp).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
		// The setting also reaches the server, and charts_homescreen must be false there as well.
		waitFor("settings update", () -> sServer.getUser(strUid).optBoolean("visible", true) == false);
		assertFalse(sServer.getUser(strUid).optBoolean("charts_homescreen"));
	}

	/** The host's wallpaper service: Robolectric's own shadow of it does not load with SDK 35's classes. */
	@Implements(WallpaperManager.class)
	public static class HostWallpaperManager {
		/**
		 * Static so the test can read the bitmap after the app's call. It is reset at the start of
		 * the wallpaper test because it outlives each test.
		 */
		static Bitmap sbmpWallpaper;

		@Implementation
		protected int setStream(InputStream is, Rect rectCrop, boolean bAllowBackup, int nWhich) {
			// Keeps the decoded bitmap that the app passes in, for the width check.
			sbmpWallpaper = BitmapFactory.decodeStream(is);
			return 1;
		}
	}

	@Test
	@Config(shadows = HostWallpaperManager.class)
	public void wallpaperLinkDownloadsAndTheFinishedDownloadBecomesTheWallpaper() throws Exception {
		HostWallpaperManager.sbmpWallpaper = null;
		Activity main = signUpWithNickname("Sam");
		clickLink(webViewOf(main), "set_wallpaper");

		// The host's part: the system download manager fetches the file and broadcasts its end.
		DownloadManager dm = (DownloadManager) mApp.getSystemService(Context.DOWNLOAD_SERVICE);
		// The link enqueued a download; its first row gives the download id and source URL.
		Cursor cursor = dm.query(new DownloadManager.Query());
		assertTrue(cursor.moveToFirst());
		long nId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
		String strUrl = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
		cursor.close();
		assertEquals(sServer.getBaseUrl() + "/wallpapers/1.png", strUrl);
		File file = new File(mApp.getCacheDir(), "download-" + nId + ".png");
		// Fetches the file from the test server into the cache directory, doing the download
		// manager's part.
		try (InputStream is = new URL(strUrl).openStream(); FileOutputStream fos = new FileOutputStream(file)) {
			is.transferTo(fos);
		}
		// Points the request at the saved file and marks it successful, so the app's handler for
		// ACTION_DOWNLOAD_COMPLETE finds a finished download.
		shadowOf(dm).getRequest(nId).setDestinationUri(Uri.fromFile(file));
		shadowOf(shadowOf(dm).getRequest(nId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		mApp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, nId));
		ShadowLooper.idleMainLooper();

		assertNotNull(HostWallpaperManager.sbmpWallpaper);
		// The bitmap's width is checked against the image served above, showing that this
		// downloaded file reached setStream.
		assertEquals(320, HostWallpaperManager.sbmpWallpaper.getWidth());
	}

	/**
	 * NO_WRAP keeps the encoding on one line, since a line break inside the link's query would
	 * break it.
	 */
	private static String base64(String strJson) {
		return Base64.encodeToString(strJson.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
