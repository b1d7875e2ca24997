package com.torvirix.apprec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.activities.MainActivity;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.UserMe;
import com.torvirix.apprec.service.DogService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the background-job tests: a device signed in through the app's own login page
 * (Facebook stand-in), the host's part of installing packages, and the host's part of running
 * the services the app starts (Robolectric only records startService).
 */
public abstract class BackgroundRun extends AppRun {

	/** Service starts the app asked for and no test ran yet, oldest first. */
	private final ArrayList<Intent> mlstStarted = new ArrayList<Intent>();

	/**
	 * Launches the app, signs in with Facebook from the login page, runs the app syncs the sign-up
	 * started and returns the new user id.
	 */
	protected String signUp() {
		Activity activity = launch().get();
		waitFor("the login page", () -> findWebView(activity.getWindow().getDecorView()) != null
				&& String.valueOf(shadowOf(findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl()).contains("/pages/login"));
		click(findWebView(activity.getWindow().getDecorView()), "login_facebook");
		followStart(MainActivity.class);
		runStarted(DogService.class);
		return userId();
	}

	protected static String userId() {
		return ((UserMe) MemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class)).getUserId();
	}

	/** Takes the starts of the service class the app asked for so far (null: those not naming a class). */
	protected ArrayList<Intent> takeStarted(Class<? extends Service> cls) {
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			mlstStarted.add(intent);
		}
		ArrayList<Intent> lstTaken = new ArrayList<Intent>();
		for (Iterator<Intent> it = mlstStarted.iterator(); it.hasNext();) {
			Intent started = it.next();
			if ((cls == null) ? started.getComponent() == null
					: started.getComponent() != null && cls.getName().equals(started.getComponent().getClassName())) {
				lstTaken.add(started);
				it.remove();
			}
		}
		return lstTaken;
	}

	/** The host's part of the starts of the service class asked for so far: runs each to its end. */
	protected int runStarted(Class<? extends Service> cls) {
		ArrayList<Intent> lstIntents = takeStarted(cls);
		for (Intent intent : lstIntents) {
			runService(cls, intent);
		}
		return lstIntents.size();
	}

	/** Creates the service, hands it the intent and waits until it stops itself (IntentService: work done). */
	protected static <T extends Service> T runService(Class<T> cls, Intent intent) {
		ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		waitFor(cls.getSimpleName() + " done", () -> shadowOf(controller.get()).isStoppedBySelf());
		return controller.get();
	}

	/** The host's part of installing an app with a launcher activity: the package, then PACKAGE_ADDED. */
	protected void installApp(String strPackageName, String strLabel) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = strPackageName;
		pi.versionCode = 7;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = strPackageName;
		pi.applicationInfo.nonLocalizedLabel = strLabel;
		shadowOf(mApp.getPackageManager()).installPackage(pi);
		ComponentName cn = new ComponentName(strPackageName, strPackageName + ".Main");
		shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(cn);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(cn, filter);
		sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, strPackageName);
	}

	/** The host's part of uninstalling: the package goes, then PACKAGE_REMOVED. */
	protected void uninstallApp(String strPackageName) {
		shadowOf(mApp.getPackageManager()).removeActivity(new ComponentName(strPackageName, strPackageName + ".Main"));
		shadowOf(mApp.getPackageManager()).removePackage(strPackageName);
		sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, strPackageName);
	}

	private void sendPackageBroadcast(String strAction, String strPackageName) {
		Intent intent = new Intent(strAction, Uri.parse("package:" + strPackageName));
		intent.putExtra(Intent.EXTRA_UID, 10123);
		deliver(intent);
	}

	/**
	 * The host's delivery of a broadcast to the receivers the manifest declares for its action.
	 * Robolectric registers manifest receivers by action only (no data scheme), so an intent with
	 * data, such as package:..., would reach none of them through sendBroadcast.
	 */
	protected void deliver(Intent intent) {
		for (ShadowApplication.Wrapper wrapper : shadowOf(mApp).getRegisteredReceivers()) {
			if (wrapper.intentFilter.hasAction(intent.getAction())) {
				wrapper.broadcastReceiver.onReceive(wrapper.context, intent);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The host's delivery of an explicit broadcast (alarm or PendingIntent naming a receiver): to
	 * that receiver whatever its filters, as Robolectric's action-only manifest filters would
	 * drop one carrying data.
	 */
	protected void deliverExplicit(Intent intent) {
		try {
			BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName())
					.getDeclaredConstructor().newInstance();
			receiver.onReceive(mApp, intent);
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The app's details screen, as a tap on an app opens it (name and icon URL as the opener knows them). */
	protected Activity openAppDetails(String strPackageName, String strName, String strUrlIcon) {
		return start(BaseActivity.getLaunchAppActivityIntent(mApp, strName, strPackageName, strUrlIcon, null, null, null, null,
				BaseActivity.getServerClickContext("ID_SCREEN_TEST", "ID_OPEN_APP"))).get();
	}

	/** Waits until the details screen shows the app's page, and returns its web view. */
	protected static WebView appPage(Activity activity) {
		waitFor("the app page", () -> findWebView(activity.getWindow().getDecorView()) != null
				&& String.valueOf(shadowOf(findWebView(activity.getWindow().getDecorView())).getLastLoadedUrl()).contains("/pages/app"));
		return findWebView(activity.getWindow().getDecorView());
	}

	/** A click on the link with the id on the page the web view shows, as the web bridge gets it. */
	protected static void click(WebView webView, String strLinkId) {
		String strHtml = get(shadowOf(webView).getLastLoadedUrl());
		Matcher m = Pattern.compile("id=\"" + Pattern.quote(strLinkId) + "\" href=\"([^\"]*)\"").matcher(strHtml);
		if (!m.find()) {
			throw new AssertionError("no link " + strLinkId + " in " + strHtml);
		}
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, m.group(1).replace("&amp;", "&"));
	}

	protected static String get(String strUrl) {
		try (InputStream is = new URL(strUrl).openStream()) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			is.transferTo(baos);
			return new String(baos.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			throw new AssertionError(ex);
		}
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
}
