package com.torvirix.apprec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.torvirix.apprec.activities.CartActivity;

import org.junit.Test;

/** The cart notification: what adding to the cart shows, and where its tap leads. */
public class CartNotificationTest extends BackgroundRun {

	@Test
	public void addingToCartShowsTheCountAndItsTapOpensTheCart() {
		signUp();
		addToCart("com.example.chordbook", "Chord Book");
		Notification notification = cartNotification();
		assertEquals("Chord Book was added to your cart", notification.tickerText.toString());
		assertEquals(mApp.getString(R.string.label_cart_notification_content_title, mApp.getString(R.string.app_name), 1),
				shadowOf(notification).getContentTitle().toString());

		addToCart("com.example.stepcount", "StepCount Daily");
		assertEquals(mApp.getString(R.string.label_cart_notification_content_title, mApp.getString(R.string.app_name), 2),
				shadowOf(cartNotification()).getContentTitle().toString());

		Intent intentTap = shadowOf(cartNotification().contentIntent).getSavedIntent();
		assertTrue(intentTap.getStringExtra("_scontext").contains("ID_CART_NOTIFICATION"));
		Activity activity = start(intentTap).get();
		assertTrue(activity instanceof CartActivity);
	}

	private Notification cartNotification() {
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
	}

	/** "Add to cart" on the app's details page. */
	private void addToCart(String strPackageName, String strName) {
		click(appPage(openAppDetails(strPackageName, strName, null)), "add_to_cart");
	}
}
