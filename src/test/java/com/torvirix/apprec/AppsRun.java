package com.torvirix.apprec;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torvirix.apprec.activities.ApplicationActivity;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.activities.MainActivity;
import com.torvirix.apprec.fragments.GenericWebFragment;
import com.torvirix.apprec.fragments.LoginStandardMethodFragment;
import com.torvirix.apprec.model.UserMe;
import com.torvirix.apprec.service.DogService;
import com.torvirix.appreclib.Database;
import com.torvirix.appreclib.DatabaseInstance;
import com.torvirix.common.TiMemoryDatabase;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the app-job tests (details, like, hide, cart, install...): a user signed up through the
 * app as a user does it (the login page's nickname link, the nickname form, Done), apps installed
 * as the device's package manager knows them, and clicks on served pages as the host makes them.
 */
public abstract class AppsRun extends AppRun {

	/** Makes a package with a launcher activity known to the PackageManager, as an install on the device does. */
	protected void installPackage(String strPackageName, String strLabel) {
		PackageInfo info = new PackageInfo();
		info.packageName = strPackageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = strPackageName;
		info.applicationInfo.nonLocalizedLabel = strLabel;
		shadowOf(mApp.getPackageManager()).installPackage(info);
		ComponentName launcher = new ComponentName(strPackageName, strPackageName + ".Main");
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(launcher, filter);
	}

	protected static String userId() {
		return ((UserMe) TiMemoryDatabase.getItemInstance(0, UserMe.class)).getUserId();
	}

	/** Signs up with a nickname through the app; returns the home screen it leads to. */
	protected Activity signUp(String strNickname) {
		final Activity splash = launch().get();
		waitFor("the login page", () -> primary(splash) instanceof GenericWebFragment);
		runStarted(DogService.class);
		clickLink(findWebView(primary(splash).getView()), "login_standard");
		waitFor("the nickname form", () -> primary(splash) instanceof LoginStandardMethodFragment);
		View form = primary(splash).getView();
		((TextView) form.findViewById(R.id.text_nickname)).setText(strNickname);
		((CheckBox) form.findViewById(R.id.chk_legal_terms)).setChecked(true);
		form.findViewById(R.id.btn_done).performClick();
		Activity home = followStart(MainActivity.class).get();
		assertNotNull(userId());
		return home;
	}

	/** Opens an app's details as its launching intent (widget, push, links) does. */
	protected static ApplicationActivity openApp(String strPackageName, String strName, String strPrice) {
		Intent intent = BaseActivity.getLaunchAppActivityIntent(RuntimeEnvironment.getApplication(), strName, strPackageName,
				sServer.getBaseUrl() + "/icons/" + strPackageName + ".png", strPrice, null, null, null,
				"{\"name\":\"ID_SCREEN_TEST\",\"action\":\"ID_OPEN_APP\"}");
		ApplicationActivity activity = (ApplicationActivity) start(intent).get();
		waitFor("the details of " + strPackageName, () -> activity.getAppDescription() != null);
		return activity;
	}

	/** The web page of the first tab of a screen (the overview), once its link may be clicked. */
	protected static WebView overview(Activity activity) {
		WebView webView = findWebView(activity.getWindow().getDecorView());
		waitFor("the overview page", () -> shadowOf(webView).getLastLoadedUrl() != null);
		return webView;
	}

	/**
	 * The host's part of startService: delivers the starts of that service the app asked for so
	 * far, in order, to one running instance (an IntentService handles them one after another).
	 */
	protected static void runStarted(Class<? extends Service> cls) {
		ServiceController<? extends Service> controller = null;
		int nStartId = 0;
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
				controller = (controller == null) ? Robolectric.buildService(cls, intent).create() : controller.withIntent(intent);
				controller.startCommand(0, ++nStartId);
			}
		}
	}

	/** Waits for the activity's next request to the Market (an ACTION_VIEW started for a result). */
	protected static ShadowActivity.IntentForResult nextMarketRequest(Activity activity) {
		ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
		waitFor("a Market request", () -> {
			ShadowActivity.IntentForResult request;
			while (found[0] == null && (request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
				if (Intent.ACTION_VIEW.equals(request.intent.getAction())) {
					found[0] = request;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/** The bodies the backend received on a path from this test's user. */
	protected static List<JSONObject> received(String strPath) {
		List<JSONObject> arBodies = new ArrayList<JSONObject>();
		for (JSONObject jsonBody : sServer.getReceived(strPath)) {
			if (String.valueOf(userId()).equals(jsonBody.optString("uid"))) {
				arBodies.add(jsonBody);
			}
		}
		return arBodies;
	}

	/** What the last app sync of this user told the server of a package, or null. */
	protected static JSONObject lastSynced(String strPackageName) {
		JSONObject jsonLast = null;
		for (JSONObject jsonSync : received("/m/applist/updateapplist")) {
			for (int i = 0; i < jsonSync.optJSONArray("applist").length(); i++) {
				JSONObject jsonApp = jsonSync.optJSONArray("applist").optJSONObject(i);
				if (strPackageName.equals(jsonApp.optString("package_name"))) {
					jsonLast = jsonApp;
				}
			}
		}
		return jsonLast;
	}

	/**
	 * Waits for the last sync of the package to carry the value and for its reply to be taken in
	 * (the row no longer flagged for the server), so that the next sync starts afresh.
	 */
	protected static void waitForSynced(String strPackageName, String strKey, boolean bValue) {
		waitFor(strKey + "=" + bValue + " synced", () -> lastSynced(strPackageName) != null
				&& lastSynced(strPackageName).optBoolean(strKey) == bValue
				&& Database.readApp(DatabaseInstance.getDB(RuntimeEnvironment.getApplication()), strPackageName).needToUpdateServer == 0);
	}

	protected static Fragment primary(Activity activity) {
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("primary_fragment");
	}

	/** The first WebView in a view tree, or null. */
	protected static WebView findWebView(View view) {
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

	/** The host's part of a click on a served page: the link with that id, handed to the page's WebViewClient. */
	protected static void clickLink(WebView webView, String strId) {
		String strUrl = shadowOf(webView).getLastLoadedUrl();
		Matcher matcher = Pattern.compile("<a id=\"" + Pattern.quote(strId) + "\" href=\"([^\"]*)\"").matcher(fetch(strUrl));
		if (!matcher.find()) {
			throw new AssertionError("no link " + strId + " on " + strUrl);
		}
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, matcher.group(1));
	}

	protected static String fetch(String strUrl) {
		try (InputStream is = new URL(strUrl).openStream()) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			throw new AssertionError(ex);
		}
	}
}
