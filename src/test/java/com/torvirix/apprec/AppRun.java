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
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torvirix.apprec.activities.ApplicationActivity;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.activities.MainActivity;
import com.torvirix.apprec.fragments.LoginStandardMethodFragment;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.UserMe;
import com.torvirix.apprec.service.DogService;
import com.torvirix.backend.BackendServer;
import com.torvirix.common.TiMemoryDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the tests that run the app as a user runs it: the real AppreciateApp, manifest and
 * resources under Robolectric, against the backend replacement, which "text_server" points at.
 * It holds the host's part the tests share: starting activities and returning their results,
 * signing up through the login page, installing packages, running the services the app starts,
 * clicking the links of served pages, and the requests the backend replacement received.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

	protected static BackendServer sServer;
	protected AppreciateApp mApp;

	/** Service starts the app asked for and no test ran yet, oldest first. */
	private final ArrayList<Intent> mlstStartedServices = new ArrayList<Intent>();

	@Before
	public void pointAppAtBackend() throws Exception {
		if (sServer == null) {
			sServer = new BackendServer().start(0);
			sServer.startBackupHost();
		}
		mApp = (AppreciateApp) RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(mApp).edit()
				.putString("text_server", sServer.getBaseUrl()).commit();
	}

	@After
	public void forgetProcessState() {
		// A device starts a new process with each app start; the sandbox keeps statics.
		for (int i = 0; i < MemoryDatabase.ID_LAST; i++) {
			TiMemoryDatabase.clearItemInstance(i);
		}
		// The persistent log's open file belongs to this run's files directory.
		com.torvirix.common.util.PersistentLogger.close();
		// Nor the Facebook stand-in's active session and the activities that followed it, which
		// would hear of a later sign-in with their old user.
		try {
			java.lang.reflect.Field field = com.facebook.Session.class.getDeclaredField("sActiveSession");
			field.setAccessible(true);
			field.set(null, null);
			field = com.facebook.Session.class.getDeclaredField("sarActiveSessionCallbacks");
			field.setAccessible(true);
			((java.util.List<?>) field.get(null)).clear();
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
	}

	/** Runs the main looper, advancing its clock, until the condition holds (the app's threads run meanwhile). */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
				throw new AssertionError(ex);
			}
		}
	}

	/** The launcher start, as the home screen does it. */
	protected static ActivityController<? extends Activity> launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(RuntimeEnvironment.getApplication(), "com.torvirix.apprec.activities.SplashActivity");
		return start(intent);
	}

	/** The host's part of startActivity: creates and shows the activity the intent names. */
	protected static ActivityController<? extends Activity> start(Intent intent) {
		return build(intent).setup();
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

	@SuppressWarnings("unchecked")
	private static ActivityController<? extends Activity> build(Intent intent) {
		try {
			return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException ex) {
			throw new AssertionError(ex);
		}
	}

	/** Waits until the app asks to start an activity of the class, then starts it. */
	protected static ActivityController<? extends Activity> followStart(Class<? extends Activity> cls) {
		Intent[] started = new Intent[1];
		waitFor("start of " + cls.getSimpleName(), () -> (started[0] = nextStartedActivityOf(cls)) != null);
		return start(started[0]);
	}

	/** Takes the app's activity starts up to the first of the class, and returns that one (null: none yet). */
	protected static Intent nextStartedActivityOf(Class<? extends Activity> cls) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	/** The host's part when a started activity finishes: its result goes back to the activity that started it. */
	protected static void returnResult(Activity finished, Activity caller) {
		waitFor(finished.getClass().getSimpleName() + " to finish", finished::isFinishing);
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** A new install signs up with a nickname through the login page's form; returns the home screen it leads to. */
	protected Activity signUpWithNickname(String strNickname) {
		Activity splash = launch().get();
		clickLink(loginPageOfNewInstall(splash), "login_standard");
		fillProfile(splash, strNickname, true);
		splash.findViewById(R.id.btn_done).performClick();
		return homeAfterSignUp();
	}

	/** A new install signs up with Facebook from the login page (the stand-in signs in); returns the home screen. */
	protected Activity signUpWithFacebook() {
		Activity splash = launch().get();
		clickLink(loginPageOfNewInstall(splash), "login_facebook");
		return homeAfterSignUp();
	}

	/** Waits for the login page of a new install and runs the scan of the device's apps the start asked for. */
	private WebView loginPageOfNewInstall(Activity splash) {
		WebView login = waitForLoginPage(splash);
		runStartedServices(DogService.class);
		return login;
	}

	/**
	 * Follows the sign-up to the home screen and runs the app sync it started; the starts of
	 * other services (push registration) are left to the test.
	 */
	private Activity homeAfterSignUp() {
		Activity home = followStart(MainActivity.class).get();
		runStartedServices(DogService.class);
		assertNotNull(userId());
		return home;
	}

	/** Waits for the sign-up choice page the splash screen loads after the splash time. */
	protected static WebView waitForLoginPage(Activity splash) {
		return waitForPage(splash, "/pages/login");
	}

	/** Fills the nickname form; Done is left to the caller. */
	protected static void fillProfile(Activity activity, String strNickname, boolean bAcceptTerms) {
		waitFor("nickname form", () -> primary(activity) instanceof LoginStandardMethodFragment
				&& activity.findViewById(R.id.text_nickname) != null);
		((EditText) activity.findViewById(R.id.text_nickname)).setText(strNickname);
		((CheckBox) activity.findViewById(R.id.chk_legal_terms)).setChecked(bAcceptTerms);
	}

	/** The id of the user this install signed up, or null. */
	protected static String userId() {
		return ((UserMe) MemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class)).getUserId();
	}

	/** An app with a launcher activity on the device, as the PackageManager knows it after its install. */
	protected static void installPackage(String strPackageName, String strLabel) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = strPackageName;
		pi.versionCode = 1;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = strPackageName;
		pi.applicationInfo.nonLocalizedLabel = strLabel;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
		ComponentName launcher = new ComponentName(strPackageName, strPackageName + ".Main");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(launcher);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(launcher, filter);
	}

	/** Takes the starts of the service class the app asked for so far (null: those naming no class, another package's service). */
	protected ArrayList<Intent> takeStartedServices(Class<? extends Service> cls) {
		return takeStartedServices(intent -> (cls == null) ? intent.getComponent() == null
				: intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName()));
	}

	private ArrayList<Intent> takeStartedServices(Predicate<Intent> which) {
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			mlstStartedServices.add(intent);
		}
		ArrayList<Intent> lstTaken = new ArrayList<Intent>();
		for (Iterator<Intent> it = mlstStartedServices.iterator(); it.hasNext();) {
			Intent started = it.next();
			if (which.test(started)) {
				lstTaken.add(started);
				it.remove();
			}
		}
		return lstTaken;
	}

	/** The host's part of the starts of the service class asked for so far: runs each to its end; returns how many. */
	protected int runStartedServices(Class<? extends Service> cls) {
		ArrayList<Intent> lstIntents = takeStartedServices(cls);
		for (Intent intent : lstIntents) {
			runService(cls, intent);
		}
		return lstIntents.size();
	}

	/** The host's part of startService for every service of the app: each start asked for so far, and those they ask for, runs to its end. */
	@SuppressWarnings("unchecked")
	protected void runStartedServices() {
		ArrayList<Intent> lstIntents;
		while (!(lstIntents = takeStartedServices(intent -> intent.getComponent() != null)).isEmpty()) {
			for (Intent intent : lstIntents) {
				try {
					runService((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()), intent);
				} catch (ClassNotFoundException ex) {
					throw new AssertionError(ex);
				}
			}
		}
	}

	/** Creates the service, hands it the intent and waits until it stops itself (IntentService: work done). */
	protected static <T extends Service> T runService(Class<T> cls, Intent intent) {
		ServiceController<T> controller = Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		waitFor(cls.getSimpleName() + " done", () -> shadowOf(controller.get()).isStoppedBySelf());
		return controller.get();
	}

	/** Opens an app's details screen with the intent its openers (pages, widget, push) build. */
	protected static ApplicationActivity openAppDetails(String strPackageName, String strName, String strUrlIcon, String strPrice) {
		return (ApplicationActivity) start(appDetailsIntent(strPackageName, strName, strUrlIcon, strPrice)).get();
	}

	/** The intent the openers of an app's details screen (pages, widget, push) build. */
	protected static Intent appDetailsIntent(String strPackageName, String strName, String strUrlIcon, String strPrice) {
		return BaseActivity.getLaunchAppActivityIntent(RuntimeEnvironment.getApplication(), strName, strPackageName,
				strUrlIcon, strPrice, null, null, null, BaseActivity.getServerClickContext("ID_SCREEN_TEST", "ID_OPEN_APP"));
	}

	/** Waits until an app's details screen shows the app's overview page, and returns its web view. */
	protected static WebView appOverviewPage(Activity activity) {
		return waitForPage(activity, "/pages/app?tab=overview");
	}

	protected static Fragment primary(Activity activity) {
		return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("primary_fragment");
	}

	/** Waits until a web view of the activity has loaded a URL with the path, and returns it. */
	protected static WebView waitForPage(Activity activity, String strPath) {
		WebView[] found = new WebView[1];
		waitFor("page " + strPath, () -> {
			for (WebView webView : findWebViews(activity.getWindow().getDecorView())) {
				String strUrl = shadowOf(webView).getLastLoadedUrl();
				if (strUrl != null && strUrl.contains(strPath)) {
					found[0] = webView;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The first WebView in a view tree, or null. */
	protected static WebView findWebView(View view) {
		List<WebView> arWebViews = findWebViews(view);
		return arWebViews.isEmpty() ? null : arWebViews.get(0);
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

	/** The text of the activity's text view of that id. */
	protected static String text(Activity activity, int nId) {
		return ((TextView) activity.findViewById(nId)).getText().toString();
	}

	/** The shown text view under the view whose text is the text, or null. */
	protected static TextView findShownText(View view, String strText) {
		if (view instanceof TextView && view.isShown() && strText.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView tv = findShownText(((ViewGroup) view).getChildAt(i), strText);
				if (tv != null) {
					return tv;
				}
			}
		}
		return null;
	}

	/**
	 * The host's part of a click on a served page: the page's HTML from the backend replacement,
	 * the href of the link with the id handed to the page's web view client (a
	 * NativeBridgeWebViewClient); returns whether the client took the link.
	 */
	protected static boolean clickLink(WebView webView, String strLinkId) {
		String strUrl = shadowOf(webView).getLastLoadedUrl();
		Matcher matcher = Pattern.compile("<a id=\"" + Pattern.quote(strLinkId) + "\" href=\"([^\"]*)\"").matcher(fetchPage(strUrl));
		if (!matcher.find()) {
			throw new AssertionError("no link " + strLinkId + " on " + strUrl);
		}
		return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, matcher.group(1).replace("&amp;", "&"));
	}

	/** GET of a page the backend replacement serves. */
	protected static String fetchPage(String strUrl) {
		try (InputStream is = new URL(strUrl).openStream()) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException ex) {
			throw new AssertionError("cannot fetch " + strUrl, ex);
		}
	}

	/** A request another user's device sends to the backend replacement, which must accept it. */
	protected static void postFromAnotherDevice(String strPath, JSONObject jsonBody) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(sServer.getBaseUrl() + strPath).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream os = connection.getOutputStream()) {
				os.write(jsonBody.toString().getBytes(StandardCharsets.UTF_8));
			}
			JSONObject jsonReply = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			if (!"ok".equals(jsonReply.optString("status"))) {
				throw new AssertionError("refused: " + strPath + " " + jsonBody + ": " + jsonReply);
			}
		} catch (IOException | org.json.JSONException ex) {
			throw new AssertionError("cannot post " + strPath, ex);
		}
	}

	/**
	 * The requests the backend replacement received on the path whose field (a dotted path such
	 * as user.uid) has the value, oldest first (it keeps every test's requests).
	 */
	protected static List<JSONObject> receivedRequests(String strPath, String strField, String strValue) {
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

	/** The requests the backend replacement received on the path from this test's user, oldest first. */
	protected static List<JSONObject> receivedFromThisUser(String strPath) {
		return receivedRequests(strPath, "uid", userId());
	}

	/** What the last app sync of this user told the server of a package, or null. */
	protected static JSONObject lastSynced(String strPackageName) {
		JSONObject jsonLast = null;
		for (JSONObject jsonSync : receivedFromThisUser("/m/applist/updateapplist")) {
			for (int i = 0; i < jsonSync.optJSONArray("applist").length(); i++) {
				JSONObject jsonApp = jsonSync.optJSONArray("applist").optJSONObject(i);
				if (strPackageName.equals(jsonApp.optString("package_name"))) {
					jsonLast = jsonApp;
				}
			}
		}
		return jsonLast;
	}

	/** The server's record of one of this user's apps (empty when it has none). */
	protected static JSONObject appOnServer(String strPackageName) {
		JSONArray jsonApps = sServer.getUser(userId()).optJSONArray("apps");
		for (int i = 0; i < jsonApps.length(); i++) {
			if (strPackageName.equals(jsonApps.optJSONObject(i).optString("package_name"))) {
				return jsonApps.optJSONObject(i);
			}
		}
		return new JSONObject();
	}
}
