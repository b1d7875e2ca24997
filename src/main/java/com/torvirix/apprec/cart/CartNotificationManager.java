/*
 * Builds and posts the status-bar notification for the cart under one fixed id, so each post
 * replaces the last and removeNotification cancels whichever one is showing. showNotification
 * shows the cart size and opens the cart screen when tapped, while showInstallNextAppNotification
 * names an app and starts CartInstallNextAppService when tapped. Both catch and drop any exception
 * raised while building or posting.
 */
package com.torvirix.apprec.cart;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.support.v4.app.TiNotificationCompat;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.service.CartInstallNextAppService;

public class CartNotificationManager {
	
	/**
	 * Shared by both kinds of notification, so the cart-count and install-next notifications
	 * replace each other.
	 */
	private static final int APPS_IN_CART_NOTIFICATION_ID = 2;
	
	public CartNotificationManager(Context context) {
		mContext = context;
	}
	
	public void showNotification(String strTicker, int nAppsCount) {
		Context context = mContext;
		Resources res = context.getResources();
		
		int nSmallIconResId = R.drawable.notify;
		int nLargeIConResId = R.drawable.ic_launcher;
		long nWhen = System.currentTimeMillis();
		
		String strAppName = res.getString(R.string.app_name);
		String strContentTitle = res.getString(R.string.label_cart_notification_content_title, strAppName, nAppsCount);
		String strContentText = res.getString(R.string.label_cart_notification_content_text, strAppName);
		
		// A failure while building or posting is caught and dropped, so callers such as addApp
		// carry on, though no notification then appears.
		try {
			TiNotificationCompat.TiBuilder builder = new TiNotificationCompat.TiBuilder(context);
			builder.setSmallIcon(nSmallIconResId);
			builder.setLargeIcon(BitmapFactory.decodeResource(res, nLargeIConResId));
			builder.setContentTitle(strContentTitle);
			builder.setContentText(strContentText);
			// A null ticker, as removeApp passes, reposts the updated count without a ticker
			// message.
			builder.setTicker(strTicker);
			builder.setWhen(nWhen);
			// With only-alert-once, reposting under the same id while the notification is showing
			// updates it without alerting again.
			builder.setOnlyAlertOnce(true);
			
			String strServerContext = BaseActivity.getServerClickContext("ID_CART_NOTIFICATION", "ID_CLICK_NOTIFICATION");
			Intent intent = BaseActivity.getLaunchCartActivityIntent(context, strServerContext);
			// With request code 0 and no flags, an equal PendingIntent that already exists is
			// returned as it is, keeping its original extras.
			PendingIntent intentContent = PendingIntent.getActivity(context, 0, intent, 0);
			builder.setContentIntent(intentContent);
			
			Notification notification = builder.getNotification();
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(APPS_IN_CART_NOTIFICATION_ID, notification);
		} catch (Exception ex) {
			// ignore
		}
	}
	
	public void showInstallNextAppNotification(String strAppName) {
		Context context = mContext;
		
		Resources res = context.getResources();
		
		int nSmallIconResId = R.drawable.notify;
		int nLargeIConResId = R.drawable.ic_launcher;
		long nWhen = System.currentTimeMillis();
		
		String strTicker = res.getString(R.string.label_cart_notification_ticker_next_app, strAppName);
		String strContentTitle = res.getString(R.string.label_cart_notification_content_title_next_app);
		String strContentText = res.getString(R.string.label_cart_notification_content_text_next_app, strAppName);
		
		try {
			TiNotificationCompat.TiBuilder builder = new TiNotificationCompat.TiBuilder(mContext);
			builder.setSmallIcon(nSmallIconResId);
			builder.setLargeIcon(BitmapFactory.decodeResource(res, nLargeIConResId));
			builder.setContentTitle(strContentTitle);
			builder.setContentText(strContentText);
			builder.setTicker(strTicker);
			builder.setWhen(nWhen);
			builder.setOnlyAlertOnce(true);
			
			Intent intent = new Intent(context, CartInstallNextAppService.class);
			PendingIntent pi = PendingIntent.getService(
					context,
					0,
					intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pi);
			
			Notification notification = builder.getNotification();
			NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(APPS_IN_CART_NOTIFICATION_ID, notification);
		} catch (Exception ex) {
			// ignore
		}
	}
	
	public void removeNotification() {
		NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels whichever cart notification is showing under the shared id; with none showing,
		// nothing changes.
		nm.cancel(APPS_IN_CART_NOTIFICATION_ID);
	}
	
	private Context mContext;
}
