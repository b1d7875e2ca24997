/*
 * Tests of starting the app as an existing user, built on LoginRun. Each test signs up first and
 * then calls forgetProcessState, so the next launch starts without in-memory state while sServer
 * and the stored data keep the user. The tests then check which requests the restart sends: hello,
 * app sync, and a Facebook sign-in again when the token has expired or when a screen reports a
 * failing session.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.torvirix.apprec.activities.MainActivity;
import com.torvirix.apprec.activities.SplashActivity;
import com.torvirix.apprec.fragments.SplashFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Starts of a registered user, and signing in to Facebook again when the server asks for it. */
public class SignInTest extends LoginRun {

	@Test
	public void registeredUserStartsStraightIntoTheApp() throws Exception {
		// Installed before sign-up; the second package is installed only after, so the sync on
		// restart must report it.
		installPackage("com.example.pocketledger", "Pocket Ledger");
		signUpWithNickname("Ola");
		String strUid = userId();
		forgetProcessState();
		installPackage("com.example.skyglance", "Sky Glance Weather");

		Activity splash = launch().get();
		assertTrue(primary(splash) instanceof SplashFragment);
		// Two hello requests for this uid: one from the sign-up, one from this start.
		waitFor("hello", () -> receivedRequests("/m/user/hello", "user.uid", strUid).size() == 2);
		// Runs the services the start launched; the app-list sync waited on below depends on them.
		runStartedServices();
		followStart(MainActivity.class);
		waitFor("app sync", () -> receivedRequests("/m/applist/updateapplist", "uid", strUid).stream()
				.anyMatch(json -> json.toString().contains("com.example.skyglance")));
		// Still one account creation and one newuser request, so the restart did not register the
		// user again.
		assertEquals(1, receivedRequests("/m/account/create", "install_id", installId()).size());
		assertEquals(1, receivedRequests("/m/user/newuser", "user.install_id", installId()).size());
	}

	@Test
	public void helloAsksForFacebookSignInAgain() throws Exception {
		signUpWithFacebook();
		String strUid = userId();
		String strOldToken = sServer.getUser(strUid).getString("fb_token");
		// With the token expired on sServer, the hello answer makes the app sign in to Facebook
		// again.
		sServer.expireFacebookToken(strUid);
		forgetProcessState();

		launch();
		followStart(MainActivity.class);
		JSONObject jsonUser = sServer.getUser(strUid);
		assertNotEquals(strOldToken, jsonUser.getString("fb_token"));
		assertTrue(jsonUser.getLong("fb_expires_at") > System.currentTimeMillis());
		// The new sign-in is sent as a newuser request with relogin set, and the stored token is
		// replaced by one that has not expired.
		assertTrue(receivedRequests("/m/user/newuser", "user.uid", strUid).stream()
				.anyMatch(json -> json.optJSONObject("user").optBoolean("relogin")));
	}

	@Test
	public void facebookSignInAgainFromAScreen() throws Exception {
		Activity home = signUpWithFacebook();
		String strUid = userId();
		String strOldToken = sServer.getUser(strUid).getString("fb_token");

		// event 4: a screen found the Facebook session failing
		((MainActivity) home).onDialogEvent(4, null);
		Activity relogin = followStart(SplashActivity.class).get();
		// Hands the sign-in screen's result back to home, which renews the token and shows the
		// success toast.
		returnResult(relogin, home);

		assertEquals(Activity.RESULT_OK, shadowOf(relogin).getResultCode());
		assertNotEquals(strOldToken, sServer.getUser(strUid).getString("fb_token"));
		assertEquals(mApp.getString(R.string.facebook_relogin_success, "Facebook"), ShadowToast.getTextOfLatestToast());
	}
}
