/*
 * Drives app sync from the host's side: each test signs up, moves the main looper past the sync
 * interval, installs or removes a package through BackgroundRun's broadcast delivery, then runs
 * the DogService starts that the broadcast queued. The checks cover three places in order: the
 * local App row read back through Database, the body last synced for the package, and the user
 * record on the test server. The row first holds the label with CAT_UNSORTED and takes its
 * category from the server's reply. needToUpdateServer drops to 0 once that reply is applied.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.torvirix.apprec.model.App;
import com.torvirix.apprec.service.DogService;
import com.torvirix.appreclib.Database;
import com.torvirix.appreclib.DatabaseInstance;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

/**
 * App sync as the system drives it: package broadcasts and Wi-Fi, through DogService to
 * /m/applist/updateapplist and back into the App table; a like and a cart install on the way.
 */
public class AppSyncTest extends BackgroundRun {

	/**
	 * The package used by the install, removal and Wi-Fi tests, always with the label "Bright
	 * Beam".
	 */
	private static final String PNAME = "com.example.brightbeam";

	@Test
	public void installedAppIsRecordedSyncedAndCategorised() throws Exception {
		signUpWithFacebook();
		String strUid = userId();
		// An hour after the sign-up's sync, the next one is due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));

		// The row is read before any service has run, so the package broadcast alone must have
		// stored the label and left the category unsorted.
		installApp(PNAME, "Bright Beam");
		App app = Database.readApp(DatabaseInstance.getDB(mApp), PNAME);
		assertEquals("Bright Beam", app.name);
		assertEquals(App.CAT_UNSORTED, app.category);

		// The PACKAGE_ADDED broadcast queues exactly one DogService start, and running it performs
		// the sync.
		assertEquals(1, runStartedServices(DogService.class));
		JSONObject jsonSent = lastSynced(PNAME);
		assertFalse(jsonSent.optBoolean("uninstalled"));
		assertTrue(sServer.getUser(strUid).getJSONArray("apps").toString().contains(PNAME));
		app = Database.readApp(DatabaseInstance.getDB(mApp), PNAME);
		// The category comes from the server's reply, and needToUpdateServer at 0 shows that the
		// reply was applied to the row.
		assertEquals("Tools", app.category);
		assertEquals(0, app.needToUpdateServer);
	}

	@Test
	public void removedAppIsMarkedUninstalledAndSynced() throws Exception {
		signUpWithFacebook();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		installApp(PNAME, "Bright Beam");
		runStartedServices(DogService.class);
		assertFalse(appOnServer(PNAME).getBoolean("uninstalled"));
		// The second hour puts the removal's sync past the interval as well; without it the
		// removal would be recorded but not sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));

		uninstallApp(PNAME);
		// The row is kept and flagged as uninstalled rather than deleted, so the flag can be
		// synced.
		assertTrue(Database.readApp(DatabaseInstance.getDB(mApp), PNAME).uninstalled);
		assertEquals(1, runStartedServices(DogService.class));
		assertTrue(lastSynced(PNAME).getBoolean("uninstalled"));
		assertTrue(appOnServer(PNAME).getBoolean("uninstalled"));
	}

	@Test
	public void appAddedToCartThenInstalledIsSentAsViaUs() throws Exception {
		signUpWithFacebook();
		clickLink(appOverviewPage(openAppDetails("com.example.chordbook", "Chord Book", null, null)), "add_to_cart");
		// Adding to the cart queues a DogService start of its own; it is run here so that it does
		// not count in the check after the install.
		assertEquals(1, runStartedServices(DogService.class));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));

		installApp("com.example.chordbook", "Chord Book");
		// viaUs is set because the package was in the cart when PACKAGE_ADDED arrived.
		assertTrue(Database.readApp(DatabaseInstance.getDB(mApp), "com.example.chordbook").viaUs);
		assertEquals(1, runStartedServices(DogService.class));
		JSONObject jsonSent = lastSynced("com.example.chordbook");
		assertTrue(jsonSent.getBoolean("via_us"));
		assertTrue(jsonSent.getString("context").contains("ID_ADD_TO_CART"));
		assertTrue(appOnServer("com.example.chordbook").getBoolean("via_us"));
	}

	@Test
	public void wifiSyncWaitsForTheSyncInterval() throws Exception {
		signUpWithFacebook();
		String strUid = userId();
		// Within the sync interval of the sign-up, the install is recorded but not sent.
		installApp(PNAME, "Bright Beam");
		// Inside the interval the service still runs once but posts nothing, as the check on the
		// server's app list shows.
		assertEquals(1, runStartedServices(DogService.class));
		assertFalse(sServer.getUser(strUid).getJSONArray("apps").toString().contains(PNAME));
		((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		// Wi-Fi turning off starts no sync at all.
		assertEquals(0, takeStartedServices(DogService.class).size());

		((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
		mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, runStartedServices(DogService.class));
		// Wi-Fi coming on starts the service, but the sign-up's sync is still under an hour old,
		// so nothing is sent.
		assertFalse(sServer.getUser(strUid).getJSONArray("apps").toString().contains(PNAME));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
		mApp.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, runStartedServices(DogService.class));
		// An hour on, the same broadcast with Wi-Fi still on finally sends the install.
		assertTrue(sServer.getUser(strUid).getJSONArray("apps").toString().contains(PNAME));
	}

}
