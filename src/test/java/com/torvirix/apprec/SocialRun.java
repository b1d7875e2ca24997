package com.torvirix.apprec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.torvirix.apprec.activities.UserMeActivity;

import java.util.function.BooleanSupplier;

/**
 * Runs of the people and social jobs, whose screens wait on the services the app starts: the
 * host runs each of them while the test waits. My profile's apps grid as the user taps it.
 */
public abstract class SocialRun extends AppRun {

	/** waitFor, doing meanwhile the host's part of startService: each service the app starts runs. */
	protected void waitServing(String strWhat, BooleanSupplier condition) {
		waitFor(strWhat, () -> {
			runStartedServices();
			return condition.getAsBoolean();
		});
	}

	/** followStart, running the services the app starts meanwhile. */
	protected Activity follow(Class<? extends Activity> cls) {
		Intent[] started = new Intent[1];
		waitServing("start of " + cls.getSimpleName(), () -> (started[0] = nextStartedActivityOf(cls)) != null);
		return start(started[0]).get();
	}

	/** Opens my profile from the home feed's menu and waits for the apps grid to list the label. */
	protected Activity openMyProfile(Activity main, String strFirstAppLabel) {
		main.findViewById(R.id.panel_profile).performClick();
		return waitForMyApps(follow(UserMeActivity.class), strFirstAppLabel);
	}

	/** Waits for my profile's apps grid to list the label. */
	protected Activity waitForMyApps(Activity me, String strFirstAppLabel) {
		waitServing("my apps in the grid", () -> me.findViewById(R.id.lv_panels) != null
				&& findShownText(me.findViewById(R.id.lv_panels), strFirstAppLabel) != null);
		return me;
	}

	/** The user taps the grid cell of an app (the cell holds its icon and name). */
	protected static void tapAppCell(Activity me, String strLabel) {
		((View) findShownText(me.findViewById(R.id.lv_panels), strLabel).getParent()).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
