package com.torvirix.apprec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torvirix.apprec.activities.MainActivity;
import com.torvirix.apprec.fragments.LoginStandardMethodFragment;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the start, sign-up and sign-in runs: what the splash screen shows, a click on a
 * served page as the host makes it, and what this install sent to the backend replacement.
 */
public abstract class LoginRun extends AppRun {

	/** An app with a launcher icon on the device, as its install makes it. */
	protected static void installApp(String strPackageName, String strLabel) {
		ApplicationInfo ai = new ApplicationInfo();
		ai.packageName = strPackageName;
		ai.nonLocalizedLabel = strLabel;
		PackageInfo pi = new PackageInfo();
		pi.packageName = strPackageName;
		pi.applicationInfo = ai;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = strPackageName;
		ri.activityInfo.name = strPackageName + ".Main";
		ri.activityInfo.applicationInfo = ai;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), ri);
	}

	/** The host's part of startService: runs each service the app started. */
	@SuppressWarnings("unchecked")
	protected static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				continue; // another package's service (C2DM registration), not the app's
			}
			try {
				Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent)
						.create().startCommand(0, 1);
			} catch (ClassNotFoundException ex) {
				throw new AssertionError(ex);
			}
		}
	}

	protected static Fragment primary(Activity activity) {
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("primary_fragment");
	}

	protected static WebView webViewOf(Activity activity) {
		Fragment fragment = primary(activity);
		return (fragment != null && fragment.getView() != null) ? findWebView(fragment.getView()) : null;
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView webView = findWebView(((ViewGroup) view).getChildAt(i));
				if (webView != null) {
					return webView;
				}
			}
		}
		return null;
	}

	/** Waits for the sign-up choice page the splash screen loads after the splash time. */
	protected static WebView waitForLoginPage(Activity splash) {
		waitFor("sign-up choice page", () -> webViewOf(splash) != null
				&& shadowOf(webViewOf(splash)).getLastLoadedUrl() != null
				&& shadowOf(webViewOf(splash)).getLastLoadedUrl().contains("/pages/login"));
		return webViewOf(splash);
	}

	/** A click on a link of the served page: the page's HTML from the server, its link to the page's client. */
	protected static void clickLink(WebView webView, String strLinkId) {
		String strUrl = shadowOf(webView).getLastLoadedUrl();
		try (InputStream is = new URL(strUrl).openStream(); Scanner scanner = new Scanner(is, "UTF-8")) {
			Matcher matcher = Pattern.compile("id=\"" + Pattern.quote(strLinkId) + "\" href=\"([^\"]+)\"")
					.matcher(scanner.useDelimiter("\\A").next());
			if (!matcher.find()) {
				throw new AssertionError("no link " + strLinkId + " on " + strUrl);
			}
			shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, matcher.group(1));
		} catch (java.io.IOException ex) {
			throw new AssertionError(ex);
		}
	}

	/** Fills the nickname form; Done is left to the caller. */
	protected static void fillProfile(Activity splash, String strNickname, boolean bAcceptTerms) {
		waitFor("nickname form", () -> primary(splash) instanceof LoginStandardMethodFragment
				&& splash.findViewById(R.id.text_nickname) != null);
		((EditText) splash.findViewById(R.id.text_nickname)).setText(strNickname);
		((CheckBox) splash.findViewById(R.id.chk_legal_terms)).setChecked(bAcceptTerms);
	}

	/** A new install signs up with a nickname; returns the home screen the app then opens. */
	protected static Activity signUpWithNickname(String strNickname) {
		Activity splash = launch().get();
		WebView login = waitForLoginPage(splash);
		runStartedServices();
		clickLink(login, "login_standard");
		fillProfile(splash, strNickname, true);
		splash.findViewById(R.id.btn_done).performClick();
		return followStart(MainActivity.class).get();
	}

	/** A new install signs up with Facebook (the stand-in signs in); returns the home screen. */
	protected static Activity signUpWithFacebook() {
		Activity splash = launch().get();
		WebView login = waitForLoginPage(splash);
		runStartedServices();
		clickLink(login, "login_facebook");
		return followStart(MainActivity.class).get();
	}

	/** The web view of the home screen's page. */
	protected static WebView homePage(Activity home) {
		WebView webView = findWebView(home.getWindow().getDecorView());
		if (webView == null || !shadowOf(webView).getLastLoadedUrl().contains("/pages/home")) {
			throw new AssertionError("no home page");
		}
		return webView;
	}

	/** The host's part when a started activity ends: its result goes back to the one that started it. */
	protected static void returnResult(Activity from, Activity to) {
		waitFor(from.getClass().getSimpleName() + " to finish", from::isFinishing);
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** Lets the app's threads and the main looper run for a while (about two seconds). */
	protected static void settle() {
		long nEnd = System.currentTimeMillis() + 2000;
		waitFor("the app to settle", () -> System.currentTimeMillis() > nEnd);
	}

	protected static SharedPreferences prefs(String strName) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(strName, Context.MODE_PRIVATE);
	}

	protected static String installId() {
		return prefs("PushPopup").getString("install_id", null);
	}

	protected static String uid() {
		return prefs("user_data").getString("uid", null);
	}

	/** The requests on the path whose field (a dotted path such as user.uid) has the value. */
	protected static List<JSONObject> sent(String strPath, String strField, String strValue) {
		List<JSONObject> arFound = new ArrayList<JSONObject>();
		for (JSONObject jsonBody : sServer.getReceived(strPath)) {
			Object obj = jsonBody;
			for (String strKey : strField.split("\\.")) {
				obj = (obj instanceof JSONObject) ? ((JSONObject) obj).opt(strKey) : null;
			}
			if (obj != null && strValue != null && strValue.equals(String.valueOf(obj))) {
				arFound.add(jsonBody);
			}
		}
		return arFound;
	}
}
