package com.torvirix.apprec;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.shadows.ShadowApplication;

/**
 * Base of the background-job tests: the host's part of installing and uninstalling packages
 * while the app runs, and of delivering the broadcasts the system sends to its receivers.
 */
public abstract class BackgroundRun extends AppRun {

	/** The host's part of installing an app with a launcher activity: the package, then PACKAGE_ADDED. */
	protected void installApp(String strPackageName, String strLabel) {
		installPackage(strPackageName, strLabel);
		sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED, strPackageName);
	}

	/** The host's part of uninstalling: the package goes, then PACKAGE_REMOVED. */
	protected void uninstallApp(String strPackageName) {
		shadowOf(mApp.getPackageManager()).removeActivity(new ComponentName(strPackageName, strPackageName + ".Main"));
		shadowOf(mApp.getPackageManager()).removePackage(strPackageName);
		sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED, strPackageName);
	}

	private void sendPackageBroadcast(String strAction, String strPackageName) {
		Intent intent = new Intent(strAction, Uri.parse("package:" + strPackageName));
		intent.putExtra(Intent.EXTRA_UID, 10123);
		deliver(intent);
	}

	/**
	 * The host's delivery of a broadcast to the receivers the manifest declares for its action.
	 * Robolectric registers manifest receivers by action only (no data scheme), so an intent with
	 * data, such as package:..., would reach none of them through sendBroadcast.
	 */
	protected void deliver(Intent intent) {
		for (ShadowApplication.Wrapper wrapper : shadowOf(mApp).getRegisteredReceivers()) {
			if (wrapper.intentFilter.hasAction(intent.getAction())) {
				wrapper.broadcastReceiver.onReceive(wrapper.context, intent);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The host's delivery of an explicit broadcast (alarm or PendingIntent naming a receiver): to
	 * that receiver whatever its filters, as Robolectric's action-only manifest filters would
	 * drop one carrying data.
	 */
	protected void deliverExplicit(Intent intent) {
		try {
			BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName())
					.getDeclaredConstructor().newInstance();
			receiver.onReceive(mApp, intent);
		} catch (ReflectiveOperationException ex) {
			throw new AssertionError(ex);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
