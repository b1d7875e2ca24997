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
import com.torvirix.common.widgets.PanoramaView;

import org.junit.Test;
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
		SettingsServer settings = (SettingsServer) MemoryDatabase.getItemInstance(MemoryDatabase.ID_SETTINGS_SERVER, SettingsServer.class);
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
