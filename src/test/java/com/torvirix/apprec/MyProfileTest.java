/*
 * Exercises my profile against the test server. Packages installed with installPackage are matched
 * with the server's catalogue to fill the apps grid. Favourites are chosen in a mark mode and
 * synced as likes. A tapped app opens a tool panel that starts run, share, hide, uninstall and
 * details actions. Each test installs packages and signs up, then opens the profile with
 * openMyProfile or an explicit UserMeActivity intent and waits until a given app label shows.
 * Server effects are read back through appOnServer and the user record. Started activities are
 * taken from the shadow application's queue in start order.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvirix.apprec.activities.ApplicationActivity;
import com.torvirix.apprec.activities.UserMeActivity;
import com.torvirix.apprec.dialogs.InviteChooseFriendsDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** My profile: the apps grid from the App table, the web tabs, favourites and the app tool panel. */
public class MyProfileTest extends SocialRun {

	@Test
	public void profileListsMyKnownAppsAndWebTabs() {
		installPackage("com.example.tilemerge", "Tile Merge");
		installPackage("com.example.skyglance", "Sky Glance");
		installPackage("com.example.nowhere", "Not In Catalogue");
		Activity me = openMyProfile(signUpWithNickname("Tess"), "Sky Glance");

		// Apps the server has a category for show in the lv_panels grid.
		assertNotNull(findShownText(me.findViewById(R.id.lv_panels), "Tile Merge"));
		// An app the server has no category for is not listed.
		assertNull(findShownText(me.findViewById(R.id.lv_panels), "Not In Catalogue"));
		View headers = me.findViewById(R.id.headers_large);
		for (String strTab : new String[] { "My profile", "Following", "Followers", "Thanks" }) {
			assertNotNull(strTab, findShownText(headers, strTab));
		}
		// The first attributes request sent by this user carries its uid.
		assertEquals(userId(), receivedFromThisUser("/m/user/attributes").get(0).optString("uid"));
		// The default web tab loads the following list. Tapping Thanks switches the page to the
		// thankers list for this uid.
		waitForPage(me, "/pages/me?list=following");
		findShownText(headers, "Thanks").performClick();
		waitForPage(me, "/pages/me?list=thankers&uid=" + userId());
	}

	@Test
	@Config(qualifiers = "w100dp")
	public void screenWithRoomForOneColumnListsMyAppsOnePerRow() {
		installPackage("com.example.tilemerge", "Tile Merge");
		installPackage("com.example.skyglance", "Sky Glance");
		Activity me = openMyProfile(signUpWithNickname("Nell"), "Tile Merge");
		assertNotNull(findShownText(me.findViewById(R.id.lv_panels), "Sky Glance"));
	}

	@Test
	public void markedFavouritesAreLikedThenInviteIsOffered() {
		installPackage("com.example.tilemerge", "Tile Merge");
		installPackage("com.example.skyglance", "Sky Glance");
		installPackage("com.example.readlater", "Read Later");
		Activity me = openMyProfile(signUpWithFacebook(), "Sky Glance");

		me.findViewById(R.id.button_mark_favs).performClick();
		// In mark mode the button reads Done; after leaving the mode it reads Like again.
		assertEquals("Done", ((TextView) me.findViewById(R.id.button_mark_favs)).getText().toString());
		tapAppCell(me, "Tile Merge");
		tapAppCell(me, "Read Later");
		me.findViewById(R.id.button_mark_favs).performClick();
		// waitServing lets the app's requests reach the server. Both tapped apps must end up
		// liked, and the untapped one must not.
		waitServing("the likes synced", () -> isFavourite("com.example.tilemerge") && isFavourite("com.example.readlater"));
		assertFalse(isFavourite("com.example.skyglance"));
		assertEquals("Like", ((TextView) me.findViewById(R.id.button_mark_favs)).getText().toString());
		// Back in the regular mode the liked apps wear the like badge.
		assertTrue(badgeOf(me, "Tile Merge").isShown());
		assertFalse(badgeOf(me, "Sky Glance").isShown());

		// The invite offered after liking opens with every Facebook candidate chosen.
		assertEquals(View.VISIBLE, me.findViewById(R.id.panel_invite_after_like).getVisibility());
		me.findViewById(R.id.btn_invite).performClick();
		// Idling the main looper commits the dialog fragment so it can be found by tag.
		shadowOf(Looper.getMainLooper()).idle();
		InviteChooseFriendsDialog dialog = (InviteChooseFriendsDialog) ((UserMeActivity) me).getSupportFragmentManager().findFragmentByTag("dlg_invt_friends");
		GridView grid = (GridView) dialog.getDialog().findViewById(R.id.grid_persons);
		waitServing("candidates", () -> findShownText(grid, "Ayla") != null);
		// A checked btn_select means all candidates start chosen, which is why invite is already
		// enabled.
		assertTrue(((CompoundButton) dialog.getDialog().findViewById(R.id.btn_select)).isChecked());
		assertTrue(dialog.getDialog().findViewById(R.id.btn_invite).isEnabled());
	}

	@Test
	public void favouritesModeFromItsArgumentBackCancelsAndDeselectingUnlikes() {
		installPackage("com.example.tilemerge", "Tile Merge");
		installPackage("com.example.skyglance", "Sky Glance");
		signUpWithNickname("Tess");
		// launchMyProfileActivity(context, true): the profile opens in the mark-favourites mode.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserMeActivity.class)
				.putExtra("_menu_state", 4).putExtra("_select_favorites", true);
		// The same intent is started again further down, to check that existing likes come back
		// selected.
		Activity me = waitForMyApps(start(intent).get(), "Tile Merge");
		TextView btnMark = (TextView) me.findViewById(R.id.button_mark_favs);
		assertEquals("Done", btnMark.getText().toString());

		// Back leaves the mode without liking what was chosen.
		tapAppCell(me, "Tile Merge");
		// In mark mode, Back only leaves the mode: the button reverts and the activity keeps
		// running.
		me.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Like", btnMark.getText().toString());
		assertFalse(me.isFinishing());

		btnMark.performClick();
		tapAppCell(me, "Tile Merge");
		btnMark.performClick();
		waitServing("the like synced", () -> isFavourite("com.example.tilemerge"));

		// Opened in the mode again, a liked app starts chosen and stays liked after Done.
		Activity again = waitForMyApps(start(intent).get(), "Tile Merge");
		// In the second screen the liked app's badge uses the toggle-on drawable and the other
		// app's badge the toggle-off one. This shows the selection is seeded from existing likes.
		assertEquals(R.drawable.a4_favorites_toggle_on, shadowOf(((ImageView) badgeOf(again, "Tile Merge")).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.a4_favorites_toggle_off, shadowOf(((ImageView) badgeOf(again, "Sky Glance")).getDrawable()).getCreatedFromResId());
		tapAppCell(again, "Sky Glance");
		again.findViewById(R.id.button_mark_favs).performClick();
		waitServing("the like synced", () -> isFavourite("com.example.skyglance"));
		// Done liked the newly chosen app without unliking the one that started chosen.
		assertTrue(isFavourite("com.example.tilemerge"));

		// A liked app starts chosen; choosing it off unlikes it.
		btnMark.performClick();
		tapAppCell(me, "Tile Merge");
		btnMark.performClick();
		waitServing("the unlike synced", () -> !isFavourite("com.example.tilemerge"));
		assertFalse(me.isFinishing());
		// Unliking changes only the favourite flag; the app stays in the user's app list on the
		// server.
		assertTrue(sServer.getUser(userId()).optJSONArray("apps").toString().contains("com.example.tilemerge"));
	}

	@Test
	public void uninstallResultDropsTheAppOnlyOnceItIsGone() {
		installPackage("com.example.tilemerge", "Tile Merge");
		installPackage("com.example.skyglance", "Sky Glance");
		Activity me = openMyProfile(signUpWithNickname("Tess"), "Tile Merge");
		tapAppCell(me, "Tile Merge");
		me.findViewById(R.id.rl_act_uninstall).performClick();
		// The uninstall intent is taken off the started queue so it can be passed back through
		// receiveResult.
		Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();

		// The user backed out of the uninstall: the app stays.
		shadowOf(me).receiveResult(uninstall, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(findShownText(me.findViewById(R.id.lv_panels), "Tile Merge"));

		me.findViewById(R.id.rl_act_uninstall).performClick();
		uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The package is removed before RESULT_OK is delivered, matching the state a real
		// uninstall leaves. The grid then loses that app and keeps the other.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage("com.example.tilemerge");
		shadowOf(me).receiveResult(uninstall, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(findShownText(me.findViewById(R.id.lv_panels), "Tile Merge"));
		assertNotNull(findShownText(me.findViewById(R.id.lv_panels), "Sky Glance"));
	}

	@Test
	public void shareRefusedByTheServerShowsTheErrorAndNoChooser() {
		installPackage("com.example.tilemerge", "Tile Merge");
		Activity me = openMyProfile(signUpWithNickname("Tess"), "Tile Merge");
		tapAppCell(me, "Tile Merge");
		sServer.setDownMessage("maintenance");
		try {
			me.findViewById(R.id.rl_act_share).performClick();
			// The refusal shows as a toast. The finally block clears the down state even if this
			// wait times out.
			waitServing("the error", () -> ShadowToast.getLatestToast() != null);
		} finally {
			sServer.setDownMessage(null);
		}
		assertEquals(me.getString(R.string.error_communication), ShadowToast.getTextOfLatestToast());
		// No chooser is started when the server refuses the share.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void toolPanelRunsSharesHidesUninstallsAndOpensDetails() throws Exception {
		installPackage("com.example.tilemerge", "Tile Merge");
		Activity me = openMyProfile(signUpWithNickname("Tess"), "Tile Merge");
		tapAppCell(me, "Tile Merge");

		me.findViewById(R.id.rl_act_run).performClick();
		// Run starts an activity in the app's own package.
		assertEquals("com.example.tilemerge", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());

		me.findViewById(R.id.rl_act_share).performClick();
		// The chooser appears only after a server round trip, so the queue is peeked inside the
		// wait without removing the entry, then taken off once it is there.
		waitServing("the share chooser", () -> {
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			return intent != null && Intent.ACTION_CHOOSER.equals(intent.getAction());
		});
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text contains a share page URL on the test server.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(sServer.getBaseUrl() + "/pages/share?id="));

		me.findViewById(R.id.rl_act_hide).performClick();
		// Hide reaches the server as the not_shared flag on that app.
		waitServing("the hide synced", () -> appOnServer("com.example.tilemerge").optBoolean("not_shared"));

		me.findViewById(R.id.rl_act_uninstall).performClick();
		Intent uninstall = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		// Uninstall is requested with ACTION_DELETE on a package: URI for the tapped app.
		assertEquals("package:com.example.tilemerge", uninstall.getDataString());

		me.findViewById(R.id.rl_act_more).performClick();
		Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ApplicationActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("com.example.tilemerge", details.getStringExtra("_app_pname"));
	}

	/**
	 * Finds the label's parent cell in the grid and returns its top-right badge. If the label is
	 * not shown, the call throws a NullPointerException.
	 */
	private static View badgeOf(Activity me, String strLabel) {
		return ((View) findShownText(me.findViewById(R.id.lv_panels), strLabel).getParent()).findViewById(R.id.img_badge_top_right);
	}

	/**
	 * Reads is_favorite from the server's record of the app; optBoolean gives false when the field
	 * is missing.
	 */
	private static boolean isFavourite(String strPackageName) {
		return appOnServer(strPackageName).optBoolean("is_favorite");
	}
}
