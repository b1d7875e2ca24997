package com.torvirix.apprec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.torvirix.apprec.activities.BaseActivity;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs of the home feed, search, charts, web screen, bridge and settings jobs: the web view a
 * screen shows, the dialogs its pages open and the clicks the app reports.
 */
public abstract class WebJobsRun extends AppRun {

	/** The dialog fragment shown under the tag, or null. */
	protected static DialogFragment dialog(Activity activity, String strTag) {
		ShadowLooper.idleMainLooper();
		return (DialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(strTag);
	}

	/** The contexts of the clicks this user's app reported. */
	protected static List<String> clicks(String strUid) {
		List<String> arContexts = new ArrayList<String>();
		for (JSONObject jsonBody : receivedRequests("/m/stats/report_click", "uid", strUid)) {
			arContexts.add(jsonBody.optString("context"));
		}
		return arContexts;
	}

	/** The web view of the activity's primary fragment (a web fragment; a panorama's current tab), or null. */
	protected static WebView webViewOf(Activity activity) {
		Fragment fragment = (activity instanceof BaseActivity) ? (Fragment) ((BaseActivity) activity).getCurrentPrimaryFragment() : primary(activity);
		return (fragment != null && fragment.getView() != null) ? findWebView(fragment.getView()) : null;
	}

	/** The last URL the app asked the web view to load. */
	protected static String url(WebView webView) {
		return shadowOf(webView).getLastLoadedUrl();
	}
}
