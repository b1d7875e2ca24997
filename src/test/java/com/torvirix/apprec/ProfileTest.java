/*
 * Tests profile editing and the upgrade of an anonymous account, each driven from the home page.
 * clickSettingsEntry opens the settings dialog through a link on the home page, waits until the
 * dialog's view exists, then clicks one entry. openEditorWithNickname and editNickname build on
 * it: the editor opens as the SplashActivity the click starts, the form is filled, and
 * editNickname also submits it. The tests return the editor's result to the home activity and then
 * check the server's user record, the local user_data preferences, the logged requests and that
 * home is finishing.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;

import com.torvirix.apprec.activities.SplashActivity;
import com.torvirix.apprec.fragments.LoginStandardMethodFragment;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;

/** Editing the profile of a signed-up user, and upgrading an anonymous account to Facebook. */
public class ProfileTest extends LoginRun {

	/** The settings dialog the home page opens, and the click on one of its entries. */
	static void clickSettingsEntry(Activity home, int nEntryId) {
		clickLink(waitForPage(home, "/pages/home"), "open_settings");
		// A one-element array lets the lambda store the fragment it finds, since a lambda can only
		// capture effectively final locals.
		DialogFragment[] dialog = new DialogFragment[1];
		// The fragment is found by its class-name tag, and the wait also needs its view, which
		// stays null until the dialog is created.
		waitFor("settings dialog", () -> (dialog[0] = (DialogFragment) ((FragmentActivity) home).getSupportFragmentManager()
				.findFragmentByTag("com.torvirix.apprec.dialogs.SettingsStandardDialog")) != null && dialog[0].getView() != null);
		dialog[0].getView().findViewById(nEntryId).performClick();
	}

	/** Opens the profile editor from the settings dialog and fills in the nickname; returns the editor. */
	static Activity openEditorWithNickname(Activity home, String strNickname) {
		clickSettingsEntry(home, R.id.tv_change_profile);
		// followStart picks up the activity that the settings click started and brings it up.
		Activity edit = followStart(SplashActivity.class).get();
		fillProfile(edit, strNickname, true);
		return edit;
	}

	/** Opens the profile editor from the settings dialog and submits the nickname; returns the editor. */
	static Activity editNickname(Activity home, String strNickname) {
		Activity edit = openEditorWithNickname(home, strNickname);
		edit.findViewById(R.id.btn_done).performClick();
		return edit;
	}

	@Test
	public void editProfileStoresTheNewNickname() throws Exception {
		Activity home = signUpWithNickname("Tove");
		clickSettingsEntry(home, R.id.tv_change_profile);
		Activity edit = followStart(SplashActivity.class).get();
		// The form appears only after the editor loads, so the test waits before reading the
		// nickname field.
		waitFor("nickname form", () -> edit.findViewById(R.id.text_nickname) != null);
		assertEquals("Tove", ((EditText) edit.findViewById(R.id.text_nickname)).getText().toString());

		fillProfile(edit, "Tove B", true);
		edit.findViewById(R.id.btn_done).performClick();
		// Delivering the editor's result to home is what leads home to finish.
		returnResult(edit, home);

		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("Tove B", sServer.getUser(userId()).getString("name"));
		// The new nickname is stored locally as well as on the server.
		assertEquals("Tove B", prefs("user_data").getString("nickname", null));
		// At least one update request must carry this user's uid.
		assertFalse(receivedRequests("/m/user/update", "user.uid", userId()).isEmpty());
		assertTrue(home.isFinishing());
	}

	@Test
	public void editRefusedByTheServerGoesBackToTheForm() throws Exception {
		Activity home = signUpWithNickname("Ugo");
		Activity edit = openEditorWithNickname(home, "Ugo B");
		// The current form fragment is kept so the wait below can tell when a new form replaces
		// it.
		Fragment form = primary(edit);
		// While the server is down, the submit fails; the finally block clears it so the retry
		// below reaches the server even if the wait fails.
		sServer.setDownMessage("maintenance");
		try {
			edit.findViewById(R.id.btn_done).performClick();
			// The failure must bring back a new fragment of the form type, not keep the old one.
			waitFor("the form again", () -> primary(edit) != form && primary(edit) instanceof LoginStandardMethodFragment);
		} finally {
			sServer.setDownMessage(null);
		}
		// The form is new, so it is filled again before the second submit.
		fillProfile(edit, "Ugo B", true);
		edit.findViewById(R.id.btn_done).performClick();
		returnResult(edit, home);
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertEquals("Ugo B", sServer.getUser(userId()).getString("name"));
	}

	@Test
	public void pickedImageThatCannotBeReadOffersNoRotation() throws Exception {
		Activity home = signUpWithNickname("Vera");
		Activity edit = openEditorWithNickname(home, "Vera");
		// Tapping the photo area starts a GET_CONTENT picker, which the shadow records.
		edit.findViewById(R.id.rl_profile_photo).performClick();
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		// a picked file that can no longer be read
		File file = new File(edit.getCacheDir(), "gone.png");
		// receiveResult hands the picker result to the editor as if the user had chosen this file.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		// The rotate button stays invisible because no image could be loaded.
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.btn_rotate_clockwise).getVisibility());
	}

	@Test
	public void upgradeAnonymousAccountToFacebook() throws Exception {
		Activity home = signUpWithNickname("Pia");
		// The uid before the upgrade, compared after it to show the account is kept, not replaced.
		String strUid = userId();
		clickLink(waitForPage(home, "/pages/home"), "fb_connect");
		Activity upgrade = followStart(SplashActivity.class).get();
		returnResult(upgrade, home);

		assertEquals(Activity.RESULT_OK, shadowOf(upgrade).getResultCode());
		assertEquals(strUid, userId());
		assertTrue(prefs("user_data").getBoolean("is_facebook", false));
		JSONObject jsonUser = sServer.getUser(strUid);
		assertTrue(jsonUser.getBoolean("is_facebook"));
		// The nickname chosen at sign-up survives the upgrade.
		assertEquals("Pia", jsonUser.getString("name"));
		assertTrue(home.isFinishing());
	}
}
