/*
 * Tests another user's page, UserPeerActivity, against users seeded on the test server. The header
 * counts match the server record, the timeline groups apps by update age, follow and
 * remove-follower round-trip through the server, and the avatar opens a Facebook profile on the
 * web or in the app. Pages are reached either through a link on the home page or by starting the
 * activity with peerIntent. Actions by the other user are simulated with postFromAnotherDevice.
 * Refusals come from sServer.setDownMessage, cleared in a finally block so later tests run against
 * a live server.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvirix.apprec.activities.ApplicationActivity;
import com.torvirix.apprec.activities.UserPeerActivity;
import com.torvirix.apprec.dialogs.RemoveFriendDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Another user's page: header, timeline, follow, remove follower, Facebook profile. */
public class PeerTest extends SocialRun {

	@Test
	public void peerPageShowsHeaderAndTimelineWhoseAppOpensDetails() {
		Activity main = signUpWithNickname("Tess");
		clickLink(waitForPage(main, "/pages/home"), "user_u1001");
		Activity peer = follow(UserPeerActivity.class);
		// Waits until the follower count is shown, the sign that the peer info reply was applied.
		waitServing("peer info", () -> peer.findViewById(R.id.tv_followers_value).isShown());

		assertEquals("Mira", text(peer, R.id.tv_label_user_name));
		JSONObject jsonMira = sServer.getUser("u1001");
		// The shown counts equal the lengths of the server's followers and thanks arrays.
		assertEquals(String.valueOf(jsonMira.optJSONArray("followers").length()), text(peer, R.id.tv_followers_value));
		assertEquals(String.valueOf(jsonMira.optJSONArray("thanks").length()), text(peer, R.id.tv_thankers_value));
		// The info request carries the viewer's uid.
		assertEquals(userId(), receivedFromThisUser("/m/applist/otheruserinfo").get(0).optString("uid"));

		// The timeline tab: Mira's apps in sections by the age of their update.
		findShownText(peer.findViewById(R.id.headers_large), "Recent apps").performClick();
		waitServing("timeline", () -> findShownText(peer.findViewById(R.id.panorama), "Tile Merge Deluxe") != null);
		// Mira's four apps were updated today, this week, this month and earlier: four sections of a
		// header and one row each.
		View view = findShownText(peer.findViewById(R.id.panorama), "Tile Merge Deluxe");
		// Climbs the parents of the label until it reaches the timeline's ListView.
		while (!(view instanceof ListView)) {
			view = (View) view.getParent();
		}
		ListView lvTimeline = (ListView) view;
		// Four sections, each with one header and one row, give 4 × 2 = 8 adapter items.
		assertEquals(8, lvTimeline.getAdapter().getCount());
		assertNotNull(findShownText(lvTimeline, "Today"));
		assertNotNull(findShownText(lvTimeline, "This week"));
		((View) findShownText(lvTimeline, "Tile Merge Deluxe").getParent()).performClick();
		Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ApplicationActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("com.example.tilemerge", details.getStringExtra("_app_pname"));
	}

	@Test
	@Config(qualifiers = "w100dp")
	public void screenWithRoomForOneColumnShowsTheTimeline() {
		clickLink(waitForPage(signUpWithNickname("Nell"), "/pages/home"), "user_u1001");
		Activity peer = follow(UserPeerActivity.class);
		waitServing("peer info", () -> peer.findViewById(R.id.tv_followers_value).isShown());
		findShownText(peer.findViewById(R.id.headers_large), "Recent apps").performClick();
		waitServing("timeline", () -> findShownText(peer.findViewById(R.id.panorama), "Tile Merge Deluxe") != null);
	}

	@Test
	public void followThenUnfollowUpdatesServerButtonAndCount() {
		signUpWithNickname("Tess");
		Activity peer = start(peerIntent("u1003", "Ayla", true)).get();
		TextView tvFollow = (TextView) peer.findViewById(R.id.tv_follow_unfollow);
		waitServing("peer info", () -> tvFollow.isShown());
		assertEquals("FOLLOW", tvFollow.getText().toString());
		// The count before following, used to check the +1 and the return to it.
		int nFollowers = Integer.parseInt(text(peer, R.id.tv_followers_value));

		tvFollow.performClick();
		// After the server accepts, the label changes to a lower-case "following".
		waitServing("following", () -> "following".equals(tvFollow.getText().toString()));
		assertEquals(String.valueOf(nFollowers + 1), text(peer, R.id.tv_followers_value));
		assertTrue(sServer.getUser(userId()).optJSONArray("following").toString().contains("u1003"));

		tvFollow.performClick();
		waitServing("unfollowed", () -> "FOLLOW".equals(tvFollow.getText().toString()));
		assertEquals(String.valueOf(nFollowers), text(peer, R.id.tv_followers_value));
		// Unfollowing leaves the viewer's following list on the server empty.
		assertEquals(0, sServer.getUser(userId()).optJSONArray("following").length());
	}

	@Test
	public void removeFollowerFromThePageAsksThenRemoves() throws Exception {
		signUpWithNickname("Tess");
		// Jonas follows the new user from his own device.
		postFromAnotherDevice("/m/user/follow", new JSONObject().put("uid", "u1002").put("fuid", userId()).put("follow", true));
		UserPeerActivity peer = (UserPeerActivity) start(peerIntent("u1002", "Jonas", false)).get();
		// The remove link is on the overview page; idling commits the confirmation dialog
		// fragment.
		clickLink(waitForPage(peer, "/pages/user?tab=overview"), "remove_follower");
		shadowOf(Looper.getMainLooper()).idle();
		RemoveFriendDialog dialog = (RemoveFriendDialog) peer.getSupportFragmentManager().findFragmentByTag("dlg_remove_friend");
		// The confirmation message names the follower being removed.
		assertTrue(((TextView) dialog.getDialog().findViewById(R.id.label_message)).getText().toString().contains("Jonas"));

		dialog.getDialog().findViewById(R.id.tv_remove).performClick();
		waitServing("dialog closed", () -> peer.getSupportFragmentManager().findFragmentByTag("dlg_remove_friend") == null);
		// The viewer has no followers left, and the request named the removed follower as fuid.
		assertEquals(0, sServer.getUser(userId()).optJSONArray("followers").length());
		assertEquals("u1002", receivedFromThisUser("/m/user/remove_follower").get(0).optString("fuid"));
	}

	@Test
	public void refusedFollowAndRemovalLeaveThingsAsTheyWere() throws Exception {
		signUpWithNickname("Tess");
		postFromAnotherDevice("/m/user/follow", new JSONObject().put("uid", "u1002").put("fuid", userId()).put("follow", true));
		UserPeerActivity peer = (UserPeerActivity) start(peerIntent("u1002", "Jonas", false)).get();
		TextView tvFollow = (TextView) peer.findViewById(R.id.tv_follow_unfollow);
		waitServing("peer info", () -> tvFollow.isShown());
		String strFollowers = text(peer, R.id.tv_followers_value);
		WebView wvOverview = waitForPage(peer, "/pages/user?tab=overview");
		sServer.setDownMessage("maintenance");
		try {
			tvFollow.performClick();
			// While the request is pending the button is not clickable. It becomes clickable again
			// when the refusal arrives, with the label and count unchanged.
			assertFalse(tvFollow.isClickable());
			waitServing("follow refused", () -> tvFollow.isClickable());
			assertEquals("FOLLOW", tvFollow.getText().toString());
			assertEquals(strFollowers, text(peer, R.id.tv_followers_value));

			clickLink(wvOverview, "remove_follower");
			shadowOf(Looper.getMainLooper()).idle();
			RemoveFriendDialog dialog = (RemoveFriendDialog) peer.getSupportFragmentManager().findFragmentByTag("dlg_remove_friend");
			dialog.getDialog().findViewById(R.id.tv_remove).performClick();
			// The dialog closes even though the removal is refused.
			waitServing("dialog closed", () -> peer.getSupportFragmentManager().findFragmentByTag("dlg_remove_friend") == null);
		} finally {
			sServer.setDownMessage(null);
		}
		// After both refusals, the follower added from the other device remains and the viewer
		// follows no one.
		assertEquals(1, sServer.getUser(userId()).optJSONArray("followers").length());
		assertEquals(0, sServer.getUser(userId()).optJSONArray("following").length());
	}

	@Test
	public void facebookPeerIconOpensTheProfileOnTheWebOrInTheFacebookApp() {
		signUpWithNickname("Tess");
		Activity peer = start(peerIntent("u1001", "Mira", true)).get();
		waitServing("peer info", () -> peer.findViewById(R.id.img_badge_bottom_right).isShown());
		peer.findViewById(R.id.panel_user_icon).performClick();
		Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// Without the app installed, the profile opens as a web URL built from the peer's Facebook
		// id.
		assertEquals("http://touch.facebook.com/profile.php?id=100001", web.getDataString());

		// With the Facebook app installed, its profile screen: by URI from version 62348 on.
		installFacebookApp(70000);
		peer.findViewById(R.id.panel_user_icon).performClick();
		assertEquals("fb://profile/100001", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		// A lower version code gets an explicit component, with the Facebook id as a long extra.
		installFacebookApp(1000);
		peer.findViewById(R.id.panel_user_icon).performClick();
		Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.facebook.katana.ProfileTabHostActivity", profile.getComponent().getClassName());
		assertEquals(100001L, profile.getLongExtra("extra_user_id", 0));
	}

	/**
	 * Registers a minimal PackageInfo for com.facebook.katana with the given version code, so the
	 * app's version lookup sees it.
	 */
	private static void installFacebookApp(int nVersionCode) {
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.facebook.katana";
		pi.versionCode = nVersionCode;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}

	/** The intent a page's link to a user builds (BackendPages.userLink), as the bridge starts it. */
	static Intent peerIntent(String strUid, String strNickname, boolean bIsFacebook) {
		// Only the uid, nickname and Facebook flag vary per call; the avatar, tab id and menu
		// state are fixed.
		return new Intent(RuntimeEnvironment.getApplication(), UserPeerActivity.class)
				.putExtra("_peer_uid", strUid).putExtra("_peer_nickname", strNickname)
				.putExtra("_peer_url_avatar", sServer.getBaseUrl() + "/avatars/builtin_1.png")
				.putExtra("_peer_is_fb_user", bIsFacebook).putExtra("_tab_id", "ID_OVERVIEW").putExtra("_menu_state", 1);
	}

}
