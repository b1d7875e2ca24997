package com.torvirix.apprec;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.torvirix.apprec.activities.SplashActivity;
import com.torvirix.apprec.fragments.SplashFragment;

import org.junit.Test;

public class StartTest extends AppRun {

	@Test
	public void launcherShowsTheSplash() {
		Activity activity = launch().get();
		assertTrue(activity instanceof SplashActivity);
		assertNotNull(((SplashActivity) activity).getSupportFragmentManager().findFragmentByTag("primary_fragment"));
		assertTrue(((SplashActivity) activity).getSupportFragmentManager().findFragmentByTag("primary_fragment") instanceof SplashFragment);
		assertNotNull(activity.findViewById(R.id.iv_pbar));
	}
}
