package com.torvirix.apprec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torvirix.apprec.activities.MainActivity;
import com.torvirix.apprec.activities.UserMeActivity;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.UserMe;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs of the people and social jobs: a user signs up through the app (the login page, then a
 * nickname or the Facebook stand-in) and lands on the home feed, MainActivity. Clicks on served
 * pages are made as the host makes them: the page is fetched from the backend replacement and
 * its torvirix:// link handed to the page's web view client.
 */
public abstract class SocialRun extends AppRun {

	/** waitFor, doing meanwhile the host's part of startService: each service the app starts runs. */
	protected static void waitServing(String strWhat, BooleanSupplier condition) {
		waitFor(strWhat, () -> {
			runStartedServices();
			return condition.getAsBoolean();
		});
	}

	@SuppressWarnings("unchecked")
	protected static void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				continue;
			}
			try {
				Robolectric.buildService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent)
						.create().startCommand(0, 1);
			} catch (ClassNotFoundException ex) {
				throw new AssertionError(ex);
			}
		}
	}

	/** followStart, running the services the app starts meanwhile. */
	protected static Activity follow(Class<? extends Activity> cls) {
		Intent[] started = new Intent[1];
		waitServing("start of " + cls.getSimpleName(), () -> {
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
					started[0] = intent;
					return true;
				}
			}
			return false;
		});
		return start(started[0]).get();
	}

	/** Signs up with a nickname from the launcher on; returns the home feed. */
	protected static Activity signUpStandard(String strNickname) {
		Activity splash = launch().get();
		clickPageLink(waitForPage(splash, "/pages/login"), "login_standard");
		waitServing("nickname form", () -> splash.findViewById(R.id.text_nickname) != null);
		((EditText) splash.findViewById(R.id.text_nickname)).setText(strNickname);
		((CheckBox) splash.findViewById(R.id.chk_legal_terms)).setChecked(true);
		splash.findViewById(R.id.btn_done).performClick();
		return follow(MainActivity.class);
	}

	/** Signs up through the Facebook stand-in from the launcher on; returns the home feed. */
	protected static Activity signUpFacebook() {
		Activity splash = launch().get();
		clickPageLink(waitForPage(splash, "/pages/login"), "login_facebook");
		return follow(MainActivity.class);
	}

	/** An app on the device: a package with a launcher activity, as the app's scan finds it. */
	protected static void installApp(String strPackageName, String strLabel) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = strPackageName;
		pi.versionCode = 1;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = strPackageName;
		pi.applicationInfo.nonLocalizedLabel = strLabel;
		ShadowPackageManager spm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		spm.installPackage(pi);
		ComponentName component = new ComponentName(strPackageName, strPackageName + ".Main");
		spm.addActivityIfNotPresent(component);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		spm.addIntentFilterForActivity(component, filter);
	}

	/** Opens my profile from the home feed's menu and waits for the apps grid to list the label. */
	protected static Activity openMyProfile(Activity main, String strFirstAppLabel) {
		main.findViewById(R.id.panel_profile).performClick();
		Activity me = follow(UserMeActivity.class);
		waitServing("my apps in the grid", () -> me.findViewById(R.id.lv_panels) != null
				&& findText(me.findViewById(R.id.lv_panels), strFirstAppLabel) != null);
		return me;
	}

	/** The shown text view under the view whose text is the text, or null. */
	protected static TextView findText(View view, String strText) {
		if (view instanceof TextView && view.isShown() && strText.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView tv = findText(((ViewGroup) view).getChildAt(i), strText);
				if (tv != null) {
					return tv;
				}
			}
		}
		return null;
	}

	/** The user taps the grid cell of an app (the cell holds its icon and name). */
	protected static void tapAppCell(Activity me, String strLabel) {
		((View) findText(me.findViewById(R.id.lv_panels), strLabel).getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the app of the signed-in user sent on a path (the backend replacement keeps every test's requests). */
	protected static List<JSONObject> sentByMe(String strPath) {
		ArrayList<JSONObject> arSent = new ArrayList<JSONObject>();
		for (JSONObject jsonBody : sServer.getReceived(strPath)) {
			if (myUid().equals(jsonBody.optString("uid"))) {
				arSent.add(jsonBody);
			}
		}
		return arSent;
	}

	protected static String myUid() {
		return ((UserMe) MemoryDatabase.getItemInstance(0, UserMe.class)).getUserId();
	}

	/** Waits until a web view of the activity has loaded a URL with the path, and returns it. */
	protected static WebView waitForPage(Activity activity, String strPath) {
		WebView[] found = new WebView[1];
		waitServing("page " + strPath, () -> {
			for (WebView wv : findWebViews(activity.getWindow().getDecorView())) {
				String strUrl = shadowOf(wv).getLastLoadedUrl();
				if (strUrl != null && strUrl.contains(strPath)) {
					found[0] = wv;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	protected static List<WebView> findWebViews(View view) {
		ArrayList<WebView> arWebViews = new ArrayList<WebView>();
		if (view instanceof WebView) {
			arWebViews.add((WebView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				arWebViews.addAll(findWebViews(((ViewGroup) view).getChildAt(i)));
			}
		}
		return arWebViews;
	}

	/** A click on a link of the page the web view shows, as the WebView hands it to its client. */
	protected static void clickPageLink(WebView wv, String strLinkId) {
		String strHtml = fetch(shadowOf(wv).getLastLoadedUrl());
		Matcher matcher = Pattern.compile("id=\"" + Pattern.quote(strLinkId) + "\" href=\"([^\"]+)\"").matcher(strHtml);
		if (!matcher.find()) {
			throw new AssertionError("no link " + strLinkId + " on " + shadowOf(wv).getLastLoadedUrl());
		}
		shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, matcher.group(1));
	}

	/** A request another user's device sends to the backend replacement. */
	protected static void post(String strPath, JSONObject jsonBody) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(sServer.getBaseUrl() + strPath).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			try (OutputStream os = connection.getOutputStream()) {
				os.write(jsonBody.toString().getBytes(StandardCharsets.UTF_8));
			}
			if (!new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).optString("status").equals("ok")) {
				throw new AssertionError("refused: " + strPath + " " + jsonBody);
			}
		} catch (Exception ex) {
			throw new AssertionError("cannot post " + strPath, ex);
		}
	}

	protected static String fetch(String strUrl) {
		try (InputStream is = new URL(strUrl).openStream()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			is.transferTo(baos);
			return new String(baos.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			throw new AssertionError("cannot fetch " + strUrl, ex);
		}
	}
}
