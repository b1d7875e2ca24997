package com.torvirix.apprec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.activities.MainActivity;
import com.torvirix.apprec.fragments.LoginStandardMethodFragment;
import com.torvirix.apprec.model.UserMe;
import com.torvirix.common.TiMemoryDatabase;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs of the home feed, search, charts, web screen, bridge and settings jobs. Most need a
 * signed-in user: the user signs up with a nickname through the app (launcher, sign-up page,
 * nickname form) and lands on the home feed. Clicks on served pages are made as the host makes
 * them: the page is fetched from the backend replacement and its torvirix:// link handed to the
 * client of the page's web view.
 */
public abstract class WebJobsRun extends AppRun {

	/** Signs up a new user with the nickname and returns the home feed the app then opens. */
	protected static ActivityController<? extends Activity> signUp(String strNickname) {
		Activity splash = launch().get();
		waitFor("sign-up page", () -> webViewOf(splash) != null && url(webViewOf(splash)) != null
				&& url(webViewOf(splash)).contains("/pages/login"));
		clickLink(webViewOf(splash), "login_standard");
		waitFor("nickname form", () -> primary(splash) instanceof LoginStandardMethodFragment);
		((EditText) splash.findViewById(R.id.text_nickname)).setText(strNickname);
		((CheckBox) splash.findViewById(R.id.chk_legal_terms)).setChecked(true);
		splash.findViewById(R.id.btn_done).performClick();
		return followStart(MainActivity.class);
	}

	/**
	 * The host's part of startActivityForResult: creates the activity the caller asked for last,
	 * started for result by the caller (so not the task root).
	 */
	protected static ActivityController<? extends Activity> startFrom(Activity caller) {
		ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
		if (started == null) {
			throw new AssertionError(caller.getClass().getSimpleName() + " started nothing");
		}
		ActivityController<? extends Activity> controller = build(started.intent);
		shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
		shadowOf(controller.get()).setIsTaskRoot(false);
		return controller.setup();
	}

	/** The host's part when a started activity finishes: its result goes to the caller. */
	protected static void returnResult(Activity caller, Activity finished) {
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<? extends Activity> build(Intent intent) {
		try {
			return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException ex) {
			throw new AssertionError(ex);
		}
	}

	/** The dialog fragment shown under the tag, or null. */
	protected static DialogFragment dialog(Activity activity, String strTag) {
		ShadowLooper.idleMainLooper();
		return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(strTag);
	}

	/** What this user's app sent to a path of the backend replacement, oldest first. */
	protected static List<JSONObject> sent(String strPath, String strUid) {
		List<JSONObject> arSent = new ArrayList<JSONObject>();
		for (JSONObject jsonBody : sServer.getReceived(strPath)) {
			if (strUid.equals(jsonBody.optString("uid"))) {
				arSent.add(jsonBody);
			}
		}
		return arSent;
	}

	/** The contexts of the clicks this user's app reported. */
	protected static List<String> clicks(String strUid) {
		List<String> arContexts = new ArrayList<String>();
		for (JSONObject jsonBody : sent("/m/stats/report_click", strUid)) {
			arContexts.add(jsonBody.optString("context"));
		}
		return arContexts;
	}

	protected static String uid() {
		return ((UserMe) TiMemoryDatabase.getItemInstance(0, UserMe.class)).getUserId();
	}

	protected static Fragment primary(Activity activity) {
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("primary_fragment");
	}

	/** The web view of the activity's primary fragment (a web fragment; a panorama's current tab), or null. */
	protected static WebView webViewOf(Activity activity) {
		Fragment fragment = (activity instanceof BaseActivity) ? (Fragment) ((BaseActivity) activity).getCurrentPrimaryFragment() : primary(activity);
		return (fragment != null && fragment.getView() != null) ? findWebView(fragment.getView()) : null;
	}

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

	/** The last URL the app asked the web view to load. */
	protected static String url(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The user clicks a link of the page the web view shows: the host hands it to the web view's client. */
	protected static boolean clickLink(WebView webView, String strLinkId) {
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link(fetch(url(webView)), strLinkId));
	}

	protected static String link(String strHtml, String strLinkId) {
		Matcher matcher = Pattern.compile("<a id=\"" + Pattern.quote(strLinkId) + "\" href=\"([^\"]*)\"").matcher(strHtml);
		if (!matcher.find()) {
			throw new AssertionError("no link " + strLinkId + " in " + strHtml);
		}
		return matcher.group(1);
	}

	/** GET of a page the backend replacement serves. */
	protected static String fetch(String strUrl) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(strUrl).openConnection();
			try (InputStream is = connection.getInputStream()) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] arBuffer = new byte[8192];
				int nRead;
				while ((nRead = is.read(arBuffer)) > 0) {
					baos.write(arBuffer, 0, nRead);
				}
				return new String(baos.toByteArray(), StandardCharsets.UTF_8);
			}
		} catch (Exception ex) {
			throw new AssertionError("cannot fetch " + strUrl, ex);
		}
	}
}
