/*
 * Keeps the apps a user has put in the cart in three places: an in-memory list in insertion order,
 * a set of package names for quick membership checks, and rows reached through the cart content
 * provider. addApp, removeApp and clear update memory first, then the stored rows, then the
 * status-bar notification that shows the count. A new instance starts empty, and restoreCartFromDB
 * is the call that refills both collections from the stored rows in creation order. The static
 * methods getCartAppsCount and notifyIfCartNotEmpty work without an instance.
 */
package com.torvirix.apprec.cart;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.torvirix.apprec.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class AppsCart {

	public AppsCart(Context context) {
		mContext = context;
	}
	
	/**
	 * Returns the internal list itself, so a caller that changes it goes around the package-name
	 * set, the stored rows and the notification.
	 */
	public List<AppInCartData> getCachedAppsInCart() {
		return marApps;
	}
	
	public int getCachedCartSize() {
		return marApps.size();
	}
	
	public void addApp(
			String strServerContext,
			String strAppName,
			String strPackageName,
			String strDescription,
			String strUrlIcon,
			String strPrice,
			String strUrlDownload,
			String strUrlDownloadFallback,
			int nDownloadMode) {
		// A package already in the cart is ignored without notice: nothing is stored and no
		// notification is posted.
		if (isAppInCart(strPackageName)) {
			return;
		}
		
		// Save in memory
		AppInCartData aicd = new AppInCartData(
				strServerContext,
				strAppName,
				strPackageName,
				strDescription,
				strUrlIcon,
				strPrice,
				strUrlDownload,
				strUrlDownloadFallback,
				nDownloadMode);
		// Memory is updated before the provider insert, so isAppInCart reports the app even if the
		// insert returns no row.
		marApps.add(aicd);
		msetPackageNamesInCart.add(strPackageName);
		
		// Save in DB
		insertAppToCartDB(strServerContext, strAppName, strPackageName, strDescription, strUrlIcon, strPrice, strUrlDownload, strUrlDownloadFallback, nDownloadMode);
		
		// The ticker names the added app, and the count shown is the list size after the add, e.g.
		// 3 when a third app goes in.
		String strTicker = mContext.getString(R.string.label_cart_notification_ticker_app_added, strAppName);
		CartNotificationManager notificationInvoker = new CartNotificationManager(mContext);
		notificationInvoker.showNotification(strTicker, marApps.size());
	}
	
	public void removeApp(String strPackageName) {
		if (!isAppInCart(strPackageName)) {
			return;
		}
		
		// A linear scan removes the first list entry with this package name; the isAppInCart check
		// above means one is expected to exist.
		for (int i = 0; i < marApps.size(); i++) {
			if (marApps.get(i).getPackageName().equals(strPackageName)) {
				marApps.remove(i);
				break;
			}
		}
		msetPackageNamesInCart.remove(strPackageName);
		
		deleteAppFromCartDB(strPackageName);
		
		// With apps left, the notification is reposted with a null ticker so the new count shows
		// without a ticker message; after the last app it is cancelled instead.
		int nAppsCount = marApps.size();
		CartNotificationManager notificationInvoker = new CartNotificationManager(mContext);
		if (nAppsCount > 0) {
			notificationInvoker.showNotification(null, nAppsCount);
		} else {
			notificationInvoker.removeNotification();
		}
	}
	
	/**
	 * Empties memory and every stored row, then cancels the cart notification whether or not one
	 * is showing.
	 */
	public void clear() {
		marApps.clear();
		msetPackageNamesInCart.clear();
		
		deleteAllAppsFromCartDB();
		
		CartNotificationManager notificationInvoker = new CartNotificationManager(mContext);
		notificationInvoker.removeNotification();
	}
	
	public boolean isAppInCart(String packageName) {
		return msetPackageNamesInCart.contains(packageName);
	}
	
	/**
	 * Posts the cart notification only for a positive count; zero or less does nothing and leaves
	 * any existing notification in place.
	 */
	public static void notifyIfCartNotEmpty(Context context, int nAppsCount) {
		if (nAppsCount > 0) {
			String strTicker = context.getString(R.string.label_cart_notification_ticker_cart_not_empty);
			
			CartNotificationManager notificationInvoker = new CartNotificationManager(context);
			notificationInvoker.showNotification(strTicker, nAppsCount);
		}
	}
	
	/**
	 * Any state held only in memory is discarded before the stored rows are read.
	 */
	public void restoreCartFromDB() {
		// Clear in mem
		marApps.clear();
		msetPackageNamesInCart.clear();
		
		// Fill in mem from DB
		ContentResolver resolver = mContext.getContentResolver();
		Uri uriApps = Uri.withAppendedPath(AppsInCartTable.CONTENT_URI, AppsInCartTable.TWIG_APPS_IN_CART);
        // The order of this projection fixes the indexes 0 to 8 read in the loop below, so the two
        // must change together.
        String[] columnNames = new String[]{
        		AppsInCartTable.COL_SERVER_CONTEXT,
        		AppsInCartTable.COL_TITLE,
        		AppsInCartTable.COL_PACKAGE_NAME,
        		AppsInCartTable.COL_DESCRIPTION,
        		AppsInCartTable.COL_URL_ICON,
        		AppsInCartTable.COL_PRICE,
        		AppsInCartTable.COL_URL_DOWNLOAD,
        		AppsInCartTable.COL_URL_DOWNLOAD_FALLBACK,
        		AppsInCartTable.COL_DOWNLOAD_MODE
        	};
        String[] selectionArgs = null;
        // Sorting by creation time, which insertAppToCartDB sets to the insert moment, restores
        // the list in the order apps were added.
        Cursor cursor = resolver.query(uriApps, columnNames, null, selectionArgs, AppsInCartTable.COL_CREATED_AT);
        // A null cursor leaves the cart empty, since both collections were cleared above.
        if (cursor != null) {
        	while (cursor.moveToNext()) {
        		String strServerContext = cursor.getString(0);
        		String strName = cursor.getString(1);
        		String strPackageName = cursor.getString(2);
        		String strDescription = cursor.getString(3);
        		String strUrlIcon = cursor.getString(4);
        		String strPrice = cursor.getString(5);
        		String strUrlDownload = cursor.getString(6);
        		String strUrlDownloadFeedback = cursor.getString(7);
        		int nDownloadMode = cursor.getInt(8);
        		
        		AppInCartData aicd = new AppInCartData(
        				strServerContext,
        				strName,
        				strPackageName,
        				strDescription,
        				strUrlIcon,
        				strPrice,
        				strUrlDownload,
        				strUrlDownloadFeedback,
        				nDownloadMode);
        		marApps.add(aicd);
        		msetPackageNamesInCart.add(strPackageName);
        	}
        	cursor.close();
        }
	}
	
	/**
	 * Writes one row and stamps created_at with the current time in milliseconds, the key
	 * restoreCartFromDB sorts on.
	 */
	private void insertAppToCartDB(
			String strServerContext,
			String name,
			String packageName,
			String description,
			String iconUrl,
			String price,
			String strUrlDownload,
			String strUrlDownloadFallback,
			int nDownloadMode) {
		ContentResolver resolver = mContext.getContentResolver();
        Uri uriApps = Uri.withAppendedPath(AppsInCartTable.CONTENT_URI, AppsInCartTable.TWIG_APPS_IN_CART);
        ContentValues values = new ContentValues();
        values.put(AppsInCartTable.COL_SERVER_CONTEXT, strServerContext);
        values.put(AppsInCartTable.COL_PACKAGE_NAME, packageName);
        values.put(AppsInCartTable.COL_TITLE, name);
        values.put(AppsInCartTable.COL_DESCRIPTION, description);
        values.put(AppsInCartTable.COL_URL_ICON, iconUrl);
        values.put(AppsInCartTable.COL_PRICE, price);
        values.put(AppsInCartTable.COL_CREATED_AT, System.currentTimeMillis());
        values.put(AppsInCartTable.COL_URL_DOWNLOAD, strUrlDownload);
        values.put(AppsInCartTable.COL_URL_DOWNLOAD_FALLBACK, strUrlDownloadFallback);
        values.put(AppsInCartTable.COL_DOWNLOAD_MODE, nDownloadMode);
        resolver.insert(uriApps, values);
	}
	
	private void deleteAppFromCartDB(String packageName) {
		ContentResolver resolver = mContext.getContentResolver();
        Uri uriApps = Uri.withAppendedPath(AppsInCartTable.CONTENT_URI, AppsInCartTable.TWIG_APPS_IN_CART);
        // The package name is passed as a bound argument and every row with that name is deleted,
        // so duplicate rows for one package would all go.
        resolver.delete(uriApps, AppsInCartTable.COL_PACKAGE_NAME + " = ?", new String[]{packageName});
	}
	
	private void deleteAllAppsFromCartDB() {
		ContentResolver resolver = mContext.getContentResolver();
        Uri uriApps = Uri.withAppendedPath(AppsInCartTable.CONTENT_URI, AppsInCartTable.TWIG_APPS_IN_CART);
        // A null selection deletes all rows in the table.
        resolver.delete(uriApps, null, null);
	}
	
	/**
	 * Counts stored rows by opening the database file directly through the helper rather than the
	 * provider, so it reflects the file, not any instance's memory. Any exception is printed and
	 * gives 0, and the database is closed in every case.
	 */
	public static int getCartAppsCount(Context context) {
		int nAppsCount = 0;
		SQLiteDatabase db = null;
		try {
			AppsInCartDatabaseHelper appsInCartDatabaseHelper = new AppsInCartDatabaseHelper(context);
			db = appsInCartDatabaseHelper.getReadableDatabase();
			nAppsCount = (int) DatabaseUtils.queryNumEntries(db, AppsInCartTable.TABLE_NAME);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return nAppsCount;
	}
	
	/**
	 * Value holder for one cart entry, built from addApp arguments or from a restored row; it has
	 * no setters, and as an inner class each instance holds a reference to its AppsCart.
	 */
	public class AppInCartData {
		public AppInCartData(
				String strServerContext,
				String strName,
				String strPackageName,
				String strDescription,
				String strUrlIcon,
				String strPrice,
				String strUrlDownload,
				String strUrlDownloadFallback,
				int nDownloadMode) {
			mstrServerContext = strServerContext;
			mstrName = strName;
			mstrPackageName = strPackageName;
			mstrDescription = strDescription;
			mstrUrlIcon = strUrlIcon;
			mstrPrice = strPrice;
			mstrUrlDownload = strUrlDownload;
			mstrUrlDownloadFallback = strUrlDownloadFallback;
			mnDownloadMode = nDownloadMode;
		}
		
		public String getServerContext() {
			return mstrServerContext;
		}
		
		public String getName() {
			return mstrName;
		}
		
		public String getPackageName() {
			return mstrPackageName;
		}
		
		public String getDescription() {
			return mstrDescription;
		}
		
		public String getUrlIcon() {
			return mstrUrlIcon;
		}
		
		public String getPrice() {
			return mstrPrice;
		}
		
		public String getUrlDownload() {
			return mstrUrlDownload;
		}
		
		public String getUrlDownloadFallback() {
			return mstrUrlDownloadFallback;
		}
		
		public int getDownloadMode() {
			return mnDownloadMode;
		}
		
		@Override
		public String toString() {
			// Package name first, then the name in parentheses, e.g. package com.example.x named X
			// gives "com.example.x (X)".
			return String.format("%s (%s)", mstrPackageName, mstrName);
		}
		
		private String mstrServerContext;
		private String mstrName;
		private String mstrPackageName;
		private String mstrDescription;
		private String mstrUrlIcon;
		private String mstrPrice;
		private String mstrUrlDownload;
		private String mstrUrlDownloadFallback;
		private int mnDownloadMode;
	}
	/**
	 * Entries in the order they were added or restored; every add, remove, clear and restore
	 * changes this list and msetPackageNamesInCart together.
	 */
	private ArrayList<AppInCartData> marApps = new ArrayList<AppInCartData>();
	/**
	 * Backs isAppInCart; the package name is the cart key, so addApp admits each package only
	 * once.
	 */
	private HashSet<String> msetPackageNamesInCart = new HashSet<String>();
	
	/**
	 * Source of the content resolver, string resources and notifications.
	 */
	private Context mContext;
}
