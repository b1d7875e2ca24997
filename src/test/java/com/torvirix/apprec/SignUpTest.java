/*
 * Tests of a fresh install, built on LoginRun. The splash screen comes first, then a web sign-up
 * page; a nickname or Facebook sign-up then ends on the home screen. The tests check the stored
 * prefs, the user on sServer and the requests the app sent. A cancelled Facebook sign-in, forced
 * through TiLoginCore2.sbCancelNextLogin, falls back to an anonymous user with a recovery dialog.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.facebook.TiLoginCore2;
import com.torvirix.apprec.activities.MainActivity;
import com.torvirix.apprec.dialogs.FacebookLoginRecoveryDialog;
import com.torvirix.apprec.fragments.GenericWebFragment;
import com.torvirix.apprec.fragments.SplashFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** New installs: the start with its sign-up choice, and signing up with a nickname or with Facebook. */
public class SignUpTest extends LoginRun {

	@After
	public void signInAgainNormally() {
		// The cancel flag is static, so it is reset after every test so that a cancelled login
		// does not carry into the next one.
		TiLoginCore2.sbCancelNextLogin = false;
	}

	@Test
	public void newInstallShowsSplashThenSignUpChoice() {
		Activity splash = launch().get();
		assertTrue(primary(splash) instanceof SplashFragment);

		// waitForLoginPage returns once the splash has given way to the web sign-up page.
		waitForLoginPage(splash);
		assertTrue(primary(splash) instanceof GenericWebFragment);
		// Exactly one account creation for this install, made before any sign-up.
		assertEquals(1, receivedRequests("/m/account/create", "install_id", installId()).size());
	}

	@Test
	public void signUpWithNicknameRegistersAndSyncs() throws Exception {
		// Installed before sign-up, so the first sync lists it as the only app, at index 0.
		installPackage("com.example.brightbeam", "Bright Beam Torch");
		Activity home = signUpWithNickname("Mira");

		// The home screen is started with a URL extra pointing at this user's home page.
		assertTrue(home.getIntent().getStringExtra("_url").contains("/pages/home?uid=" + userId()));
		assertEquals("Mira", prefs("user_data").getString("nickname", null));
		assertNotNull(prefs("user_data").getString("avatar", null));
		JSONObject jsonUser = sServer.getUser(userId());
		assertEquals("Mira", jsonUser.getString("name"));
		assertFalse(jsonUser.getBoolean("is_facebook"));
		JSONObject jsonSync = receivedRequests("/m/applist/updateapplist", "uid", userId()).get(0);
		assertEquals("com.example.brightbeam", jsonSync.getJSONArray("applist").getJSONObject(0).getString("package_name"));
		// every request carries the app version HttpPostHelper adds to the base fields
		assertTrue(jsonSync.has("ver"));
		// A single hello follows the sign-up.
		assertEquals(1, receivedRequests("/m/user/hello", "user.uid", userId()).size());
	}

	@Test
	public void signUpWithFacebookSignsIn() throws Exception {
		signUpWithFacebook();

		assertTrue(prefs("user_data").getBoolean("is_facebook", false));
		JSONObject jsonUser = sServer.getUser(userId());
		assertTrue(jsonUser.getBoolean("is_facebook"));
		// the server decrypted the Facebook parameters the profile upload carried
		assertTrue(jsonUser.getString("fb_token").startsWith("standin."));
		assertTrue(jsonUser.getLong("fb_expires_at") > System.currentTimeMillis());
	}

	@Test
	public void cancelledFacebookSignUpRegistersAnonymously() throws Exception {
		Activity splash = launch().get();
		WebView login = waitForLoginPage(splash);
		// Set before the click, so the Facebook sign-in this link starts is cancelled.
		TiLoginCore2.sbCancelNextLogin = true;
		clickLink(login, "login_facebook");

		Activity main = followStart(MainActivity.class).get();
		// The recovery dialog is attached to the splash activity, while the start still goes on to
		// MainActivity.
		assertTrue(((FragmentActivity) splash).getSupportFragmentManager()
				.findFragmentByTag("FacebookLoginRecoveryDialog") instanceof FacebookLoginRecoveryDialog);
		assertEquals("Anonymous", sServer.getUser(userId()).getString("name"));
		assertFalse(sServer.getUser(userId()).getBoolean("is_facebook"));
		// The anonymous sign-up marks what's new as seen.
		ShadowLooper.idleMainLooper();
		assertNull(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("dlg_whats_new"));
	}
}
