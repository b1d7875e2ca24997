package com.torvirix.apprec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.torvirix.apprec.activities.MainActivity;
import com.torvirix.apprec.fragments.GenericWebFragment;
import com.torvirix.apprec.fragments.LoginStandardMethodFragment;

import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs of the UI jobs that need a signed-in user: the user signs up with a nickname through the
 * app (launcher, sign-up page, nickname form) and lands on the home feed. Clicks on served pages
 * are made as the host makes them: the page is fetched from the backend replacement and its
 * torvirix:// link handed to the page's web view client.
 */
public abstract class PeopleRun extends AppRun {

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

	protected static Fragment primary(Activity activity) {
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("primary_fragment");
	}

	/** The web view of the activity's primary fragment (a web fragment), or null. */
	protected static WebView webViewOf(Activity activity) {
		Fragment fragment = primary(activity);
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

	/** The last URL the app asked the web view to load (not a javascript: one). */
	protected static String url(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The user clicks the link of the page the web view shows: the host hands it to the web view client. */
	protected static boolean clickLink(WebView webView, String strLinkId) {
		String strLink = link(fetch(url(webView)), strLinkId);
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, strLink);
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
