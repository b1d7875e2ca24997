package com.torvirix.apprec;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torvirix.apprec.activities.ApplicationActivity;
import com.torvirix.appreclib.Database;
import com.torvirix.appreclib.DatabaseInstance;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Base of the app-job tests (details, like, hide, cart, install...): an app's details screen
 * as its openers open it, the Market requests it makes, and the app syncs it leads to.
 */
public abstract class AppsRun extends AppRun {

	/** Opens an app's details as its launching intent (widget, push, links) does, and waits for the details. */
	protected static ApplicationActivity openApp(String strPackageName, String strName, String strPrice) {
		ApplicationActivity activity = openAppDetails(strPackageName, strName, sServer.getBaseUrl() + "/icons/" + strPackageName + ".png", strPrice);
		waitFor("the details of " + strPackageName, () -> activity.getAppDescription() != null);
		return activity;
	}

	/** Waits for the activity's next request to the Market (an ACTION_VIEW started for a result). */
	protected static ShadowActivity.IntentForResult nextMarketRequest(Activity activity) {
		ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
		waitFor("a Market request", () -> {
			ShadowActivity.IntentForResult request;
			while (found[0] == null && (request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
				if (Intent.ACTION_VIEW.equals(request.intent.getAction())) {
					found[0] = request;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Waits for the last sync of the package to carry the value and for its reply to be taken in
	 * (the row no longer flagged for the server), so that the next sync starts afresh.
	 */
	protected static void waitForSynced(String strPackageName, String strKey, boolean bValue) {
		waitFor(strKey + "=" + bValue + " synced", () -> lastSynced(strPackageName) != null
				&& lastSynced(strPackageName).optBoolean(strKey) == bValue
				&& Database.readApp(DatabaseInstance.getDB(RuntimeEnvironment.getApplication()), strPackageName).needToUpdateServer == 0);
	}
}
