/*
 * Tests of the settings flow. A page link opens the settings dialog found under SETTINGS_DIALOG,
 * and its entry starts SettingsActivity. check() toggles a checkbox after asserting its previous
 * state, and closeSettings() backs out and hands the result to the main activity; the app then
 * sends the change to /m/user/update. If sServer accepts the change, it stores the fields, the app
 * restarts through SplashActivity and the SettingsUser in MemoryDatabase reflects the change. If
 * sServer refuses it through a down message, the preference is reverted and an alert shows. The
 * @After method clears the down message after every test.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.torvirix.apprec.activities.SettingsActivity;
import com.torvirix.apprec.activities.SplashActivity;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.SettingsUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings dialog and screen. */
public class SettingsTest extends WebJobsRun {

	/**
	 * Tag under which the settings dialog fragment is looked up after the page's settings link.
	 */
	private static final String SETTINGS_DIALOG = "com.torvirix.apprec.dialogs.SettingsStandardDialog";

	@After
	public void serviceUp() {
		// Runs after each test, so a refusal set by one test is not left in place for the next.
		sServer.setDownMessage(null);
	}

	@Test
	public void settingsEntryOpensTheSettingsAndAChangeIsSentAndApplied() {
		Activity main = signUpWithNickname("Tom");
		String strUid = userId();
		Activity settings = openSettings(main);
		// Each check first asserts the opposite state, so this also proves the defaults: visible
		// and post likes start on, charts homescreen starts off.
		check(settings, "chk_visible_in_feeds", false);
		check(settings, "chk_post_likes_to_wall", false);
		check(settings, "use_charts_as_homescreen", true);
		closeSettings(main, settings);

		// Polls on the field that flipped from false, since the other two expected values equal
		// the defaults optBoolean returns for an absent field.
		waitFor("settings update", () -> sServer.getUser(strUid).optBoolean("charts_homescreen"));
		JSONObject jsonUser = sServer.getUser(strUid);
		assertFalse(jsonUser.optBoolean("visible"));
		assertFalse(jsonUser.optBoolean("fb_publish_actions"));
		assertTrue(jsonUser.optBoolean("charts_homescreen"));
		// Applying the settings restarts the app at SplashActivity; polling on the next started
		// activity waits for that restart.
		waitFor("restart", () -> {
			Intent intent = shadowOf(mApp).getNextStartedActivity();
			return intent != null && SplashActivity.class.getName().equals(intent.getComponent().getClassName());
		});
		// The local copy the app reads changes along with the server copy.
		SettingsUser settingsUser = (SettingsUser) MemoryDatabase.getItemInstance(MemoryDatabase.ID_SETTINGS_USER, SettingsUser.class);
		assertFalse(settingsUser.getIsSocialVisible());
		assertFalse(settingsUser.getIsFacebookShareActivity());
		assertTrue(settingsUser.getUseChartsAsHomescreen());
	}

	@Test
	public void aRefusedChangeIsRolledBackWithTheNotSavedAlert() {
		Activity main = signUpWithNickname("Uma");
		Activity settings = openSettings(main);
		check(settings, "use_charts_as_homescreen", true);
		// The refusal is switched on after the change but before the screen closes, so it hits the
		// update request itself.
		sServer.setDownMessage("maintenance");
		closeSettings(main, settings);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mApp);
		// Both parts are needed: the request must have reached sServer, and only then is the
		// reverted preference (false) the result of the rollback rather than the state before the
		// change was made.
		waitFor("rollback", () -> !receivedRequests("/m/user/update", "user.uid", userId()).isEmpty()
				&& !sp.getBoolean("use_charts_as_homescreen", true));
		waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// startsWith, because the alert's message may carry more text after the not-saved label.
		assertTrue(shadowOf(alert).getMessage().toString().startsWith(mApp.getString(R.string.label_settings_not_saved)));
		assertFalse(((SettingsUser) MemoryDatabase.getItemInstance(MemoryDatabase.ID_SETTINGS_USER, SettingsUser.class)).getUseChartsAsHomescreen());
		// A preference this test did not touch keeps its default of true through the rollback.
		assertTrue(sp.getBoolean("chk_visible_in_feeds", false));
	}

	@Test
	public void facebookEntryUpgrades() {
		Activity main = signUpWithNickname("Val");
		clickLink(webViewOf(main), "open_settings");
		// The dialog's Facebook connect entry starts the sign-up again for a result instead of
		// opening the settings.
		dialog(main, SETTINGS_DIALOG).getDialog().findViewById(R.id.tv_fb_connect).performClick();
		ShadowActivity.IntentForResult upgrade = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SplashActivity.class.getName(), upgrade.intent.getComponent().getClassName());
		// The same code, 554, is both the request code and the signup_type extra.
		assertEquals(554, upgrade.requestCode);
		assertEquals(554, upgrade.intent.getIntExtra("signup_type", 0));
	}

	/** The page's settings link, then the dialog's settings entry. */
	private static Activity openSettings(Activity main) {
		clickLink(webViewOf(main), "open_settings");
		DialogFragment dialog = dialog(main, SETTINGS_DIALOG);
		// The dialog's settings entry starts the activity from main; startFrom(main) picks up that
		// start.
		dialog.getDialog().findViewById(R.id.tv_settings).performClick();
		Activity settings = startFrom(main).get();
		assertTrue(settings instanceof SettingsActivity);
		return settings;
	}

	/** The user ticks or clears a checkbox of the settings screen. */
	@SuppressWarnings("deprecation")
	private static void check(Activity settings, String strKey, boolean bChecked) {
		// Deprecated PreferenceActivity lookup, hence the suppression; a missing key would fail
		// the cast or throw a NullPointerException.
		CheckBoxPreference preference = (CheckBoxPreference) ((PreferenceActivity) settings).findPreference(strKey);
		// Precondition: the box must start in the opposite state, so each call is a real change.
		assertEquals(!bChecked, preference.isChecked());
		preference.setChecked(bChecked);
	}

	/** Back on the settings screen: it closes and the caller gets its result. */
	private static void closeSettings(Activity main, Activity settings) {
		// Back finishes the screen, the idle runs the resulting main-looper work, and only then is
		// the result handed to main; reversing these steps would deliver a result before the
		// screen has finished.
		settings.onBackPressed();
		ShadowLooper.idleMainLooper();
		returnResult(settings, main);
	}
}
