/*
 * Tests InviteChooseFriendsDialog, opened from the feed menu's invite button, and the Facebook
 * actions that served pages start through links. For a Facebook user the dialog fills a grid with
 * candidates from the server; choosing any enables the invite button, and inviting posts
 * /m/fb/invited and then /m/fb/report_fb_response, after which the dialog is gone. A standard user
 * is offered instead to share an invite link through a chooser, or to connect Facebook, which runs
 * sign-up again through SplashActivity and reopens the dialog on the restarted feed. The dialog is
 * looked up by its fragment tag only after the main looper has idled, so the fragment transaction
 * has run. waitServing waits wherever a result depends on a server reply.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.GridView;

import com.torvirix.apprec.activities.MainActivity;
import com.torvirix.apprec.activities.SplashActivity;
import com.torvirix.apprec.dialogs.InviteChooseFriendsDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Inviting friends (the menu's invite dialog) and the Facebook actions of served pages. */
public class InviteTest extends SocialRun {

	@Test
	public void facebookUserInvitesChosenCandidates() {
		Activity main = signUpWithFacebook();
		main.findViewById(R.id.btn_menu_invite).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		InviteChooseFriendsDialog dialog = (InviteChooseFriendsDialog) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("dlg_invt_friends");
		GridView grid = (GridView) dialog.getDialog().findViewById(R.id.grid_persons);
		// The grid's rows come from the server's reply, so the wait lasts until both named
		// candidates are shown.
		waitServing("candidates", () -> findShownText(grid, "Mira") != null && findShownText(grid, "Ayla") != null);
		CompoundButton btnSelectAll = (CompoundButton) dialog.getDialog().findViewById(R.id.btn_select);
		View btnInvite = dialog.getDialog().findViewById(R.id.btn_invite);
		// With nothing chosen, invite stays disabled.
		assertFalse(btnInvite.isEnabled());

		// The grid lists the other Facebook users the server knows: Mira, Ayla and any signed up before.
		int nAyla = grid.indexOfChild((View) findShownText(grid, "Ayla").getParent());
		grid.performItemClick(grid.getChildAt(nAyla), nAyla, nAyla);
		assertTrue(btnInvite.isEnabled());
		// With one of several candidates chosen, select-all stays unchecked; checking it chooses
		// all, and unchecking it clears all and disables invite again.
		assertFalse(btnSelectAll.isChecked());
		btnSelectAll.performClick();
		assertTrue(btnSelectAll.isChecked());
		btnSelectAll.performClick();
		assertFalse(btnSelectAll.isChecked());
		assertFalse(btnInvite.isEnabled());
		// Only this one candidate is chosen again, so the invite must carry exactly one id.
		grid.performItemClick(grid.getChildAt(nAyla), nAyla, nAyla);

		btnInvite.performClick();
		waitServing("invite reported", () -> !receivedFromThisUser("/m/fb/invited").isEmpty());
		// Both the posted body and the server's stored invited_fb_ids hold just the chosen id.
		assertEquals("[\"100003\"]", receivedFromThisUser("/m/fb/invited").get(0).optJSONArray("friends").toString());
		assertEquals("[\"100003\"]", sServer.getUser(userId()).optJSONArray("invited_fb_ids").toString());
		waitServing("Facebook response reported", () -> !receivedFromThisUser("/m/fb/report_fb_response").isEmpty());
		JSONObject jsonReport = receivedFromThisUser("/m/fb/report_fb_response").get(0);
		assertEquals("invite", jsonReport.optString("action_type"));
		assertEquals("success", jsonReport.optJSONObject("fb_response").optString("status"));
		// After the reported response the dialog has been removed.
		assertNull(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("dlg_invt_friends"));
	}

	@Test
	public void refusedCandidatesLeaveTheDialogUsable() {
		Activity main = signUpWithFacebook();
		// sServer is shared by the tests, so the finally block brings it back up even when an
		// assertion fails.
		sServer.setDownMessage("maintenance");
		try {
			main.findViewById(R.id.btn_menu_invite).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			InviteChooseFriendsDialog dialog = (InviteChooseFriendsDialog) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("dlg_invt_friends");
			View btnSelectAll = dialog.getDialog().findViewById(R.id.btn_select);
			// Select-all becomes enabled once the refused reply is handled, and the progress bar
			// is no longer shown.
			waitServing("candidates refused", btnSelectAll::isEnabled);
			assertFalse(dialog.getDialog().findViewById(R.id.pbar).isShown());
		} finally {
			sServer.setDownMessage(null);
		}
	}

	@Test
	public void standardUserConnectsFacebookOrInvitesByMessage() {
		Activity main = signUpWithNickname("Tess");
		main.findViewById(R.id.btn_menu_invite).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		InviteChooseFriendsDialog dialog = (InviteChooseFriendsDialog) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("dlg_invt_friends");
		dialog.getDialog().findViewById(R.id.btn_other_options).performClick();
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent invite = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps a share intent whose text carries the invite link with this user's id
		// and via=sms.
		assertTrue(invite.getStringExtra(Intent.EXTRA_TEXT).contains(sServer.getBaseUrl() + "/pages/invite?from=" + userId() + "&via=sms"));

		// The dialog is opened again to try the other option.
		main.findViewById(R.id.btn_menu_invite).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		dialog = (InviteChooseFriendsDialog) ((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("dlg_invt_friends");
		dialog.getDialog().findViewById(R.id.btn_fb_connect).performClick();
		Intent upgrade = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), upgrade.getComponent().getClassName());
		assertEquals(554, upgrade.getIntExtra("signup_type", 0));
		// The upgrade intent carries the sign-up type, and the preference is set so the dialog is
		// shown again after the upgrade.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("needShowInviteAfterUpgrade", false));

		// The upgrade signs in through the Facebook stand-in; back on the feed, now as a Facebook
		// user, the invite dialog opens with every candidate chosen.
		Activity splash = start(upgrade).get();
		waitServing("upgrade done", () -> splash.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
		// The splash's OK result is fed back to the feed, which then restarts as a new
		// MainActivity.
		shadowOf(main).receiveResult(upgrade, Activity.RESULT_OK, null);
		Activity restarted = follow(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		InviteChooseFriendsDialog dialogAfter = (InviteChooseFriendsDialog) ((FragmentActivity) restarted).getSupportFragmentManager().findFragmentByTag("dlg_invt_friends");
		GridView grid = (GridView) dialogAfter.getDialog().findViewById(R.id.grid_persons);
		waitServing("candidates", () -> findShownText(grid, "Mira") != null && findShownText(grid, "Ayla") != null);
		// After the upgrade every candidate is chosen, so select-all starts checked.
		assertTrue(((CompoundButton) dialogAfter.getDialog().findViewById(R.id.btn_select)).isChecked());
	}

	@Test
	public void pageInvitesByFacebookIdsAndPostsToTheWall() {
		Activity main = signUpWithFacebook();
		WebView wvHome = waitForPage(main, "/pages/home");
		clickLink(wvHome, "fb_invite");
		waitServing("invite reported", () -> !receivedFromThisUser("/m/fb/invited").isEmpty());
		String strInvited = sServer.getUser(userId()).optJSONArray("invited_fb_ids").toString();
		// The page's fb_invite link names its own ids; both must be stored on the server for this
		// user.
		assertTrue(strInvited, strInvited.contains("\"100001\"") && strInvited.contains("\"100003\""));

		clickLink(wvHome, "fb_post_wall");
		waitServing("wall post reported", () -> receivedFromThisUser("/m/fb/report_fb_response").toString().contains("post_wall"));
		// The newest report is taken, because earlier Facebook actions of the session can report
		// under the same endpoint.
		JSONObject jsonReport = receivedFromThisUser("/m/fb/report_fb_response").get(receivedFromThisUser("/m/fb/report_fb_response").size() - 1);
		assertEquals("post_wall", jsonReport.optString("action_type"));
		assertEquals("success", jsonReport.optJSONObject("fb_response").optString("status"));
		assertTrue(jsonReport.optJSONObject("fb_response").optJSONObject("params").has("post_id"));
		// No wait dialog is left open after the wall post.
		assertNull(((FragmentActivity) main).getSupportFragmentManager().findFragmentByTag("PleaseWaitDialog"));
	}

	@Test
	public void pageViewNativeOpensTheNativeUriOrFallsBack() {
		signUpWithNickname("Tess");
		Activity peer = start(PeerTest.peerIntent("u1001", "Mira", true)).get();
		WebView wvOverview = waitForPage(peer, "/pages/user?tab=overview");
		clickLink(wvOverview, "fb_profile");
		assertEquals("fb://profile/100001", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		// No app handles fb:// here: the web profile opens instead.
		Intent intentWeb = new Intent(Intent.ACTION_VIEW, Uri.parse("http://touch.facebook.com/profile.php?id=100001"));
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intentWeb, browser());
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		try {
			clickLink(wvOverview, "fb_profile");
		} finally {
			shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		}
		assertEquals("http://touch.facebook.com/profile.php?id=100001", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	private static ResolveInfo browser() {
		// A minimal activity entry for a browser, with the package name set on both the activity
		// and its application info.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.browser";
		info.activityInfo.name = "com.example.browser.Browser";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = "com.example.browser";
		return info;
	}
}
