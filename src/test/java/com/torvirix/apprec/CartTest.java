/*
 * Tests the cart from both ends: entries go in through an app page's add_to_cart link, or straight
 * through AppsCart, and come out through the appsInCart content provider, the cart notification
 * and CartActivity's list. A Market visit is played by taking the ACTION_VIEW request the cart
 * started for a result and answering it with RESULT_CANCELED, as when the user comes back. Each
 * visit is bracketed by two report_market posts: one on the way out without time_in_market and one
 * on return with it. The cart screen finishes once its last row is gone.
 */
package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvirix.apprec.activities.ApplicationActivity;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.activities.CartActivity;
import com.torvirix.apprec.cart.AppsCart;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** The cart: adding from an app's page, the cart screen's install one, install all and remove. */
public class CartTest extends AppsRun {

	private static final String TRAIL = "com.example.trailmate";
	private static final String BEAM = "com.example.brightbeam";
	private static final String CHORD = "com.example.chordbook";

	/**
	 * Counts the cart rows through the content provider, so the checks do not depend on when the
	 * list on screen refreshes; the cursor is closed before returning.
	 */
	private int cartRows() {
		Cursor cursor = mApp.getContentResolver().query(Uri.parse("content://com.torvirix.apprec.appsInCart/appsInCart"),
				new String[] { "pname" }, null, null, null);
		int nRows = cursor.getCount();
		cursor.close();
		return nRows;
	}

	@Test
	public void addToCartFromTheAppsPage() {
		signUpWithNickname("Cara");
		ApplicationActivity app = openApp(TRAIL, "TrailMate Hiking Maps", "FREE");
		clickLink(appOverviewPage(app), "add_to_cart");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, cartRows());
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		// The cart notification is looked up under id 2, and its title carries the count, for
		// example "1 apps" after one add.
		Notification notification = shadowOf(nm).getNotification(2);
		assertNotNull(notification);
		assertTrue(shadowOf(notification).getContentTitle().toString().contains("1 apps"));
		waitFor("the cart indicator", () -> app.findViewById(R.id.btn_menu_cart_indicator).getVisibility() == View.VISIBLE);

		// A tap on the notification is played by starting the intent its PendingIntent wraps.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		Activity cart = start(tap).get();
		assertTrue(cart instanceof CartActivity);
		ListView lv = (ListView) cart.findViewById(R.id.cart_listview);
		waitFor("the cart list", () -> lv.getAdapter().getCount() == 1);
	}

	/** Signs up, adds the apps from their pages and opens the cart from the menu. */
	private CartActivity cartWith(String... arPackageNames) {
		signUpWithNickname("Cole");
		ApplicationActivity app = null;
		for (String strPackageName : arPackageNames) {
			app = openApp(strPackageName, strPackageName, "FREE");
			clickLink(appOverviewPage(app), "add_to_cart");
		}
		// app is the last page opened, so the cart is opened from that page's menu; with no
		// package names it stays null and this line throws.
		app.findViewById(R.id.btn_menu_cart).performClick();
		CartActivity cart = (CartActivity) followStart(CartActivity.class).get();
		ListView lv = (ListView) cart.findViewById(R.id.cart_listview);
		// Waits for laid-out child views rather than the adapter count, because row() reads the
		// children.
		waitFor("the cart list", () -> lv.getChildCount() == arPackageNames.length);
		return cart;
	}

	private static View row(CartActivity cart, int nIndex, int nId) {
		// nIndex counts among the list's laid-out children, so 0 is the first visible row.
		return ((ListView) cart.findViewById(R.id.cart_listview)).getChildAt(nIndex).findViewById(nId);
	}

	/** The host's part of the Market: the request the app made, answered when the user comes back. */
	private static ShadowActivity.IntentForResult returnFromMarket(CartActivity cart, String strPackageName) {
		ShadowActivity.IntentForResult market = nextMarketRequest(cart);
		assertEquals("market://details?id=" + strPackageName, market.intent.getDataString());
		// The answer is RESULT_CANCELED, yet the cart still treats the visit as done: the second
		// report and the install-all sequence both follow it.
		shadowOf(cart).receiveResult(market.intent, Activity.RESULT_CANCELED, null);
		return market;
	}

	private JSONObject lastMarketReport() {
		List<JSONObject> arReports = receivedFromThisUser("/m/appinfo/report_market");
		// The newest report_market body from this user; it throws if none has arrived.
		return arReports.get(arReports.size() - 1);
	}

	@Test
	public void installOneFromTheCart() {
		CartActivity cart = cartWith(BEAM, CHORD);
		row(cart, 0, R.id.btn_checkout_install).performClick();
		waitFor("the report on the way to the Market", () -> receivedFromThisUser("/m/appinfo/report_market").size() == 1);
		assertEquals(BEAM, lastMarketReport().optString("package_name"));
		assertTrue(!lastMarketReport().has("time_in_market"));
		// Of the two rows, the one sent to the Market has already left the cart when the request
		// goes out.
		assertEquals(1, cartRows());
		// Installing one row uses request code 900, while install all uses 901.
		assertEquals(900, returnFromMarket(cart, BEAM).requestCode);
		waitFor("the report of the time in the Market", () -> receivedFromThisUser("/m/appinfo/report_market").size() == 2);
		assertTrue(lastMarketReport().has("time_in_market"));
		// The other row is still in the cart, so the screen stays open.
		assertTrue(!cart.isFinishing());
	}

	@Test
	public void installAllGoesToTheMarketOnceForEachApp() {
		CartActivity cart = cartWith(BEAM, CHORD);
		cart.findViewById(R.id.tv_install_all).performClick();
		assertEquals(901, returnFromMarket(cart, BEAM).requestCode);
		// Install all makes the second Market request only after the first one returns, so the two
		// answers are taken in order.
		assertEquals(901, returnFromMarket(cart, CHORD).requestCode);
		assertEquals(0, cartRows());
		assertTrue(cart.isFinishing());
		// Two apps, each reported once on the way out and once on return, give four reports.
		waitFor("four Market reports", () -> receivedFromThisUser("/m/appinfo/report_market").size() == 4);
	}

	@Test
	public void removeFromTheCart() {
		CartActivity cart = cartWith(BEAM, CHORD);
		row(cart, 0, R.id.btn_checkout_remove).performClick();
		assertEquals(1, cartRows());
		assertTrue(!cart.isFinishing());
		ListView lv = (ListView) cart.findViewById(R.id.cart_listview);
		waitFor("one row", () -> lv.getChildCount() == 1);
		row(cart, 0, R.id.btn_checkout_remove).performClick();
		assertEquals(0, cartRows());
		// Removing the last row finishes the cart screen, as emptying it by install all does.
		assertTrue(cart.isFinishing());
	}


	@Test
	public void anAppAddedBeforeItsDetailsLoadedIsListed() {
		// The details screen adds what it has so far: no description until its details arrive.
		new AppsCart(mApp).addApp("{}", "Bright Beam Torch", BEAM, null, null, "FREE", "market://details?id=" + BEAM, null, 0);
		// The cart is started directly, with no app page in between, so the row shown comes only
		// from what addApp stored.
		CartActivity cart = (CartActivity) start(BaseActivity.getLaunchCartActivityIntent(mApp, "{}")).get();
		ListView lv = (ListView) cart.findViewById(R.id.cart_listview);
		waitFor("the cart list", () -> lv.getChildCount() == 1);
		assertEquals("Bright Beam Torch", ((TextView) row(cart, 0, R.id.label_app_name)).getText().toString());
		// A null description shows as an empty label, not as text.
		assertEquals("", ((TextView) row(cart, 0, R.id.label_desc)).getText().toString());
	}
}
