package com.torvirix.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.TiViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.torvirix.apprec.AppRun;
import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.UserPeerActivity;
import com.torvirix.apprec.fragments.SplashFragment;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.SettingsServer;
import com.torvirix.apprec.model.adapters.FbCandidatesAdapter;
import com.torvirix.apprec.msgs.elements.FacebookUserMsgElement;
import com.torvirix.apprec.view.MultiSelectGridView;
import com.torvirix.common.view.DualImageView;
import com.torvirix.common.widgets.PanoramaView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of the framework classes that jobs rest on, each through the app's own screens.
 */
public class FrameworkRulesTest extends AppRun {

	/** Login steps that come while the splash is paused wait for its resume (BaseLoginStateMachine.step). */
	@Test
	public void currentActivityOutlivesItsPauseSoLoginStepsWait() {
		ActivityController<? extends Activity> splash = launch();
		assertSame(splash.get(), TiBaseActivity.getCurrentActivity());
		splash.pause();
		assertSame(splash.get(), TiBaseActivity.getCurrentActivity());
		// Meanwhile the server check answers and the splash's minimum showing time runs out.
		SettingsServer settings = (SettingsServer) MemoryDatabase.getItemInstance(2, SettingsServer.class);
		waitFor("the account reply", () -> settings.getValue("_url_login") != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(((FragmentActivity) splash.get()).getSupportFragmentManager()
				.findFragmentByTag("primary_fragment") instanceof SplashFragment);
		splash.resume();
		waitFor("the screen after the splash", () -> !(((FragmentActivity) splash.get())
				.getSupportFragmentManager().findFragmentByTag("primary_fragment") instanceof SplashFragment));
		splash.pause().stop().destroy();
		assertNull(TiBaseActivity.getCurrentActivity());
	}

	/** The peer screen's pane shows the retry panel on error, and the spinner while the retry loads. */
	@Test
	public void paneStateShowsTheRetryPanelThenTheSpinner() {
		Activity peer = start(peerIntent("no-such-user")).get();
		View pane = peer.findViewById(R.id.panorama);
		// The panel's own status views, beside the pane (its tabs hold status views of their own).
		View spinner = beside(pane, R.id.pbar);
		View error = beside(pane, R.id.panel_comm_error);
		waitFor("the retry panel", () -> error.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, spinner.getVisibility());
		assertNull(spinner.getAnimation());
		assertEquals(View.INVISIBLE, pane.getVisibility());
		assertEquals(View.GONE, beside(pane, R.id.label_message).getVisibility());

		error.performClick();
		assertEquals(View.VISIBLE, spinner.getVisibility());
		assertNotNull(spinner.getAnimation());
		assertEquals(View.GONE, error.getVisibility());
		assertEquals(View.INVISIBLE, pane.getVisibility());
		waitFor("the retry panel again", () -> error.getVisibility() == View.VISIBLE);
	}

	/** A tap on a candidate of the invite grid selects it, a second tap deselects it. */
	@Test
	public void inviteGridTapTogglesTheCandidate() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		host.setContentView(R.layout.nui_popup_invite_with_text_fb);
		final MultiSelectGridView grid = (MultiSelectGridView) host.findViewById(R.id.grid_persons);
		final FbCandidatesAdapter adapter = new FbCandidatesAdapter(host);
		adapter.setData(new ArrayList<FacebookUserMsgElement>(Arrays.asList(
				new FacebookUserMsgElement("11", "Ann Lee", null, true),
				new FacebookUserMsgElement("12", "Bob Ray", null, true))), false);
		grid.setAdapter(adapter);
		// As InviteChooseFriendsDialog's item listener does.
		grid.setOnItemClickListener((parent, view, position, id) -> adapter.invertCellSelection(position, view));
		grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 480, 800);
		View cell = grid.getChildAt(1);
		DualImageView mark = (DualImageView) cell.findViewById(R.id.chkSelected);

		grid.performItemClick(cell, 1, 1);
		assertTrue(grid.isItemCheckedTorvirix(1));
		assertEquals(1, adapter.getSelectedCells().size());
		assertEquals("12", adapter.getSelectedCells().iterator().next().getItem().getFacebookId());
		assertEquals(DualImageView.STATE_CHECKED, mark.getCheckState());

		grid.performItemClick(cell, 1, 1);
		assertFalse(grid.isItemCheckedTorvirix(1));
		assertTrue(adapter.getSelectedCells().isEmpty());
		assertEquals(DualImageView.STATE_UNCHECKED, mark.getCheckState());
	}

	/** A tab change on the peer screen reports the old tab hidden and the new one visible. */
	@Test
	public void pagerReportsTabVisibilityOnChange() {
		Activity peer = start(peerIntent("no-such-user")).get();
		PanoramaView panorama = (PanoramaView) peer.findViewById(R.id.panorama);
		final List<String> events = new ArrayList<String>();
		panorama.addOnPageVisibilityChangeListener(new TiViewPager.OnPageVisibilityChangeListener() {
			@Override
			public void onPageBecameVisible(int position) {
				events.add("visible " + position);
			}

			@Override
			public void onPageBecameHidden(int position) {
				events.add("hidden " + position);
			}
		});
		panorama.setActiveTab(2, true);
		assertEquals(Arrays.asList("hidden 0", "visible 2"), events);
	}

	private static View beside(View pane, int nId) {
		ViewGroup panel = (ViewGroup) pane.getParent();
		for (int i = 0; i < panel.getChildCount(); i++) {
			if (panel.getChildAt(i).getId() == nId) {
				return panel.getChildAt(i);
			}
		}
		throw new AssertionError("no view " + nId + " beside the pane");
	}

	private static Intent peerIntent(String strPeerUserId) {
		return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), UserPeerActivity.class)
				.putExtra("_peer_uid", strPeerUserId)
				.putExtra("_peer_nickname", "Peer")
				.putExtra("_peer_is_fb_user", false);
	}
}
