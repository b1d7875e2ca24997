/*
 * Robolectric tests that drive an app's details screen and the user's own apps screen through
 * clicks, then check the local database row, the requests the test server got from this user, and
 * the intents that were started. Each test installs packages and signs up as it needs, opens the
 * app, and acts through native buttons or links on the overview page. When a change must reach the
 * server, DogService is run and waitForSynced is given the field name and the expected value. UI
 * changes that come later are checked with waitFor rather than a direct assert.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvirix.apprec.activities.ApplicationActivity;
import com.torvirix.apprec.activities.UserMeActivity;
import com.torvirix.apprec.dialogs.AppsPermissionsDialog;
import com.torvirix.apprec.model.AppWithBadgesParcelable;
import com.torvirix.apprec.service.DogService;
import com.torvirix.appreclib.Database;
import com.torvirix.appreclib.DatabaseInstance;
import com.torvirix.common.TiBaseDialog;
import com.torvirix.common.model.AppParcelable;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/** The actions on one app: like, hide, screenshots, reject, permissions, share, run, uninstall. */
public class AppActionsTest extends AppsRun {

	/**
	 * SKY and BEAM are installed with installPackage before use; TRAIL is opened without being
	 * installed.
	 */
	private static final String SKY = "com.example.skyglance";
	private static final String TRAIL = "com.example.trailmate";
	private static final String BEAM = "com.example.brightbeam";

	/**
	 * Reads the stored SKY row through the database of the activity's context, after the change
	 * has been synced.
	 */
	private boolean isFavourite(ApplicationActivity app) {
		return Database.readApp(DatabaseInstance.getDB(app), SKY).isFavorite;
	}

	@Test
	public void likeAndUnlike() {
		installPackage(SKY, "Sky Glance");
		signUpWithNickname("Lia");
		ApplicationActivity app = openApp(SKY, "Sky Glance Weather", "FREE");
		TextView tbLike = (TextView) app.findViewById(R.id.tb_like_unlike);
		assertEquals("Like", tbLike.getText().toString());

		tbLike.performClick();
		// Runs the started DogService here, so the toggle is sent before the test waits for the
		// synced value.
		runStartedServices(DogService.class);
		waitForSynced(SKY, "is_favorite", true);
		assertTrue(isFavourite(app));
		// The label may change after the stored value, so the test waits for it instead of
		// asserting.
		waitFor("the button to say Unlike", () -> "Unlike".equals(tbLike.getText().toString()));

		tbLike.performClick();
		runStartedServices(DogService.class);
		waitForSynced(SKY, "is_favorite", false);
		assertFalse(isFavourite(app));
		waitFor("the button to say Like", () -> "Like".equals(tbLike.getText().toString()));

		// A third route through a link in the overview page, which must set the same flag as the
		// native button.
		clickLink(appOverviewPage(app), "like");
		runStartedServices(DogService.class);
		waitForSynced(SKY, "is_favorite", true);
		assertTrue(isFavourite(app));
	}

	@Test
	public void hideAndUnhideFromThePage() {
		installPackage(SKY, "Sky Glance");
		signUpWithNickname("Hal");
		ApplicationActivity app = openApp(SKY, "Sky Glance Weather", "FREE");
		// The top-left badge shows the hidden state and the top-right badge shows the like state.
		ImageView imgBadge = (ImageView) app.findViewById(R.id.img_badge_top_left);
		ImageView imgLikeBadge = (ImageView) app.findViewById(R.id.img_badge_top_right);
		app.findViewById(R.id.tb_like_unlike).performClick();
		runStartedServices(DogService.class);
		waitForSynced(SKY, "is_favorite", true);
		waitFor("the like badge", () -> imgLikeBadge.getVisibility() == View.VISIBLE);

		clickLink(appOverviewPage(app), "hide");
		// Idles the main looper so the page's click handling has run before the badges are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, imgBadge.getVisibility());
		// getCreatedFromResId tells which drawable the badge now shows.
		assertEquals(R.drawable.user_icon_hidden, shadowOf(imgBadge.getDrawable()).getCreatedFromResId());
		runStartedServices(DogService.class);
		waitForSynced(SKY, "not_shared", true);
		assertTrue(Database.readApp(DatabaseInstance.getDB(app), SKY).isHidden);

		// A hidden app's details show the hidden panel instead of its tabs.
		ApplicationActivity again = openHidden();
		assertEquals(View.VISIBLE, again.findViewById(R.id.panel_app_hidden).getVisibility());
		assertTrue(((TextView) again.findViewById(R.id.tv_hidden_msg)).getText().length() > 0);

		// Unhides through the first activity's page, not the one opened for the hidden panel.
		clickLink(appOverviewPage(app), "unhide");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, imgBadge.getVisibility());
		// The like badge comes back after unhide because the app was liked before it was hidden;
		// the final check shows the like outlived hide and unhide.
		assertEquals(View.VISIBLE, imgLikeBadge.getVisibility());
		assertEquals(R.drawable.a4_action_like, shadowOf(imgLikeBadge.getDrawable()).getCreatedFromResId());
		runStartedServices(DogService.class);
		waitForSynced(SKY, "not_shared", false);
		assertFalse(Database.readApp(DatabaseInstance.getDB(app), SKY).isHidden);
		assertTrue(isFavourite(app));
	}

	private ApplicationActivity openHidden() {
		// Builds the launch intent directly, with the icon URL on the test server and the trailing
		// extras left null.
		Intent intent = com.torvirix.apprec.activities.BaseActivity.getLaunchAppActivityIntent(mApp, "Sky Glance Weather", SKY,
				sServer.getBaseUrl() + "/icons/" + SKY + ".png", "FREE", null, null, null, null);
		return (ApplicationActivity) start(intent).get();
	}

	@Test
	public void screenshotsPageThroughWithTheCounter() {
		signUpWithNickname("Sam");
		ApplicationActivity app = openApp(TRAIL, "TrailMate Hiking Maps", "FREE");
		// Opening at the second screenshot makes the counter start at "2 / 3".
		clickLink(appOverviewPage(app), "screenshot_2");
		shadowOf(Looper.getMainLooper()).idle();
		TiBaseDialog dialog = (TiBaseDialog) app.getSupportFragmentManager().findFragmentByTag("dlg_screenshots_viewer");
		TextView labelCounter = (TextView) dialog.findViewById(R.id.label_counter);
		assertEquals("2 / 3", labelCounter.getText().toString());
		dialog.findViewById(R.id.btn_next).performClick();
		assertEquals("3 / 3", labelCounter.getText().toString());
		// At the last screenshot the next button is INVISIBLE, so it keeps its layout space while
		// hidden.
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.btn_next).getVisibility());
		dialog.findViewById(R.id.btn_previous).performClick();
		// Two presses go from 3 back to 1, where the previous button is hidden the same way.
		dialog.findViewById(R.id.btn_previous).performClick();
		assertEquals("1 / 3", labelCounter.getText().toString());
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.btn_previous).getVisibility());
	}

	@Test
	public void rejectSendsEachReason() {
		signUpWithNickname("Rex");
		ApplicationActivity app = openApp(TRAIL, "TrailMate Hiking Maps", "FREE");
		// The index of each button is the reason it must send, e.g. btn_had_it gives reason 2.
		int[] arButtons = { R.id.btn_not_interested, R.id.btn_offensive, R.id.btn_had_it };
		for (int nReason = 0; nReason < 3; nReason++) {
			// Each pass opens the dialog again through the reject link.
			clickLink(appOverviewPage(app), "reject");
			shadowOf(Looper.getMainLooper()).idle();
			TiBaseDialog dialog = (TiBaseDialog) app.getSupportFragmentManager()
					.findFragmentByTag("com.torvirix.apprec.dialogs.RejectAppDialog");
			dialog.findViewById(arButtons[nReason]).performClick();
			final int nCount = nReason + 1;
			// Requests pile up over the passes, so the test waits for the count to reach pass + 1;
			// nCount is a final copy for the lambda.
			waitFor("reject " + nReason, () -> receivedFromThisUser("/m/appinfo/reject").size() >= nCount);
			// get(nReason) relies on the requests being recorded in the order they were sent.
			assertEquals(nReason, receivedFromThisUser("/m/appinfo/reject").get(nReason).optInt("reason"));
			assertEquals(TRAIL, receivedFromThisUser("/m/appinfo/reject").get(nReason).optString("package_name"));
			assertEquals(userId(), receivedFromThisUser("/m/appinfo/reject").get(nReason).optString("uid"));
		}
	}

	@Test
	public void permissionsGroupedByTheDevicesGroups() {
		addPermission("android.permission-group.LOCATION", "Location", "android.permission.ACCESS_FINE_LOCATION", "precise location");
		addPermission("android.permission-group.NETWORK", "Network", "android.permission.INTERNET", "full network access");
		// This permission is filed under the network group, so the dialog must group by each
		// permission's group field, not by its name.
		addPermission("android.permission-group.NETWORK", "Network", "android.permission.WRITE_EXTERNAL_STORAGE", "modify storage");
		signUpWithNickname("Pia");
		ApplicationActivity app = openApp(TRAIL, "TrailMate Hiking Maps", "FREE");
		ArrayList<AppParcelable> arApps = new ArrayList<AppParcelable>();
		// The app list is built in the test with all three flags false and handed straight to the
		// dialog.
		arApps.add(new AppWithBadgesParcelable(TRAIL, "TrailMate Hiking Maps", null, false, false, false));
		AppsPermissionsDialog.newInstance(userId(), arApps).showPopup(app.getSupportFragmentManager(), "dlg_perms");
		// Showing the dialog sends exactly one permissions request for this user.
		waitFor("the permissions", () -> receivedFromThisUser("/m/appinfo/permissions").size() == 1);
		TiBaseDialog dialog = (TiBaseDialog) app.getSupportFragmentManager().findFragmentByTag("dlg_perms");
		android.view.ViewGroup vgList = (android.view.ViewGroup) dialog.findViewById(R.id.ll_container);
		waitFor("the list", () -> vgList.getChildCount() > 0);
		ArrayList<String> arTexts = new ArrayList<String>();
		for (int i = 0; i < vgList.getChildCount(); i++) {
			collectTexts(vgList.getChildAt(i), arTexts);
		}
		assertEquals("TrailMate Hiking Maps", arTexts.get(0));
		// The six texts are the app name, two group labels and three permission labels.
		assertEquals(6, arTexts.size());
		// Inside a group, the group label comes first and its permission labels follow it.
		assertEquals("precise location", arTexts.get(arTexts.indexOf("Location") + 1));
		assertEquals("full network access", arTexts.get(arTexts.indexOf("Network") + 1));
		assertEquals("modify storage", arTexts.get(arTexts.indexOf("Network") + 2));
	}

	/**
	 * Registers the group and the permission with Robolectric's package manager, where the dialog
	 * looks them up.
	 */
	private void addPermission(String strGroup, String strGroupLabel, String strName, String strLabel) {
		PermissionGroupInfo pgi = new PermissionGroupInfo();
		pgi.name = strGroup;
		pgi.nonLocalizedLabel = strGroupLabel;
		shadowOf(mApp.getPackageManager()).addPermissionGroupInfo(pgi);
		PermissionInfo pi = new PermissionInfo();
		pi.name = strName;
		pi.group = strGroup;
		pi.nonLocalizedLabel = strLabel;
		shadowOf(mApp.getPackageManager()).addPermissionInfo(pi);
	}

	/**
	 * Depth-first in child order; only TextView leaves are collected, which also takes in TextView
	 * subclasses such as Button.
	 */
	private static void collectTexts(View view, ArrayList<String> arTexts) {
		if (view instanceof TextView) {
			arTexts.add(((TextView) view).getText().toString());
		} else if (view instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
				collectTexts(((android.view.ViewGroup) view).getChildAt(i), arTexts);
			}
		}
	}

	@Test
	public void shareOffersTheServersUrlInAChooser() {
		signUpWithNickname("Sol");
		ApplicationActivity app = openApp(TRAIL, "TrailMate Hiking Maps", "FREE");
		clickLink(appOverviewPage(app), "share");
		// The shared text holds a URL on the test server, so the test waits until the chooser has
		// been started.
		waitFor("the chooser", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(sServer.getBaseUrl() + "/pages/share?id="));
		// package_name is sent as an array even when only one app is shared.
		assertEquals(TRAIL, receivedFromThisUser("/m/share/share_url").get(0).optJSONArray("package_name").optString(0));
	}

	@Test
	public void runAndUninstallFromThePage() {
		installPackage(SKY, "Sky Glance");
		signUpWithNickname("Ron");
		ApplicationActivity app = openApp(SKY, "Sky Glance Weather", "FREE");
		clickLink(appOverviewPage(app), "launch");
		// The launch is checked at once, with no wait, so it must start during the click.
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(SKY, launch.getComponent().getPackageName());
		clickLink(appOverviewPage(app), "uninstall");
		// Unlike launch, uninstall is started for a result, and its request code is checked as
		// well.
		ShadowActivity.IntentForResult uninstall = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_DELETE, uninstall.intent.getAction());
		assertEquals("package:" + SKY, uninstall.intent.getDataString());
		assertEquals(301, uninstall.requestCode);
	}

	@Test
	public void shareFromMyAppsShareMode() {
		installPackage(SKY, "Sky Glance");
		installPackage(BEAM, "Bright Beam");
		Activity home = signUpWithNickname("Shay");
		home.findViewById(R.id.panel_profile).performClick();
		// followStart picks up the UserMeActivity started by the profile panel click.
		Activity me = followStart(UserMeActivity.class).get();
		waitFor("my apps", () -> findShownText(me.findViewById(R.id.lv_panels), "Sky Glance") != null);
		// The first press enters share mode, the row click then selects Sky Glance, and the second
		// press shares the selection.
		me.findViewById(R.id.button_share_apps).performClick();
		((View) findShownText(me.findViewById(R.id.lv_panels), "Sky Glance").getParent()).performClick();
		me.findViewById(R.id.button_share_apps).performClick();
		waitFor("the chooser", () -> shadowOf(me).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(me).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Only the selected SKY is sent; BEAM is installed but not chosen.
		assertEquals("[\"" + SKY + "\"]", receivedFromThisUser("/m/share/share_url").get(0).optJSONArray("package_name").toString());
	}
}
