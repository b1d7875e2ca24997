/*
 * Refreshes the data behind the home-screen widget. handle first reads shared preferences to
 * decide whether the stored recommendations have expired and whether any images are still missing.
 * If they have expired, it fetches a new list from the server and blocks on a semaphore until the
 * callback stores the items and a new expiry time. The rows are then inserted into the apps and
 * images tables, rows older than two days are purged, pending icons are downloaded, feeds are
 * reloaded and a widget update intent is fired.
 */
package com.torvirix.apprec.service;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.torvirix.apprec.model.AppUtils;
import com.torvirix.apprec.model.LocalApps;
import com.torvirix.apprec.msgs.elements.AppInfoMsgElement;
import com.torvirix.apprec.msgs.elements.AppListMsgElement;
import com.torvirix.apprec.msgs.elements.AppMsgElement;
import com.torvirix.apprec.msgs.reqs.GetWidgetAppListRequestMsg;
import com.torvirix.apprec.msgs.resps.GetWidgetAppListResponseMsg;
import com.torvirix.apprec.view.appwidget.AppWidgetFeedsManager;
import com.torvirix.apprec.view.appwidget.ApprecAppWidget;
import com.torvirix.apprec.view.appwidget.AppsTable;
import com.torvirix.apprec.view.appwidget.ImagesTable;
import com.torvirix.common.GenericController;
import com.torvirix.common.http.HttpDownloadTask;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.TiLog;
import com.torvirix.common.view.RemoteIcon;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class AppWidgetRequest extends Request
{
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	
	public static final int REQID_WIDGET_FEED = 6;
	
	private static final String MODULE_NAME = "AppWidgetRequest";

	private static final int FETCH_MAX_RETRIES = 5;
	private static final int FETCH_TIMEOUT = 10000; // ms
	
	/**
	 * Used in purgeOldRecords as a cutoff on updated_at, so a row survives as long as a download
	 * or insert keeps touching it.
	 */
	private static final int MAX_AGE_IN_DAYS = 2; // If recommendation or image is older than MAX_AGE_IN_DAYS, delete it
	private static final int DEFAULT_EXPIRY_IN_HOURS = 6; // If expiry_secs is set to 0 by the recommender server, use this value as a default
	
	private static final int DEFAULT_MAX_APPS_PER_LIST = 20;

	public static final int FETCHED_FALSE = 0;
	public static final int FETCHED_TRUE  = 1;
	
	public static final String SHARED_PREFS = "recomms";

	public static final String PREF_KEY_EXPIRY_GMT = "expiry_gmt";
	public static final String PREF_KEY_MISSING_IMAGES = "missing_images";
	public static final String PREF_KEY_STATE = "state";
	
	private boolean mbShouldRefreshRecomms;
	private boolean mbShouldFetchImages;
	
	/**
	 * Set by the response callback and written into every app row by saveNewRecords, so the
	 * callback must finish before saveNewRecords runs.
	 */
	private long mnExpiryTimeInGmt;
	
	/**
	 * Recreated in handle with zero permits, so downloadRecomms' acquire blocks until onResponse
	 * or onError releases a permit.
	 */
	private Semaphore mlock;
	
	/**
	 * Filled by onResponse and read by saveNewRecords; it stays as it was when the fetch fails or
	 * the response carries no list.
	 */
	private ArrayList<AppInfoMsgElement> marItems;
	
	public AppWidgetRequest(Context context, Intent intent) {
		super(context, intent);
	}

	/*
	 * This AppWidgetRequest does not need to process any arguments
	 */
	@Override
	protected void processInvocationArguments(Bundle bundleArguments) {
	}
	
	@Override
	public int handle() {
		// A fresh zero-permit semaphore per call keeps a permit left over from an earlier run from
		// letting acquire return before this run's response arrives.
		mlock = new Semaphore(0);
		checkIfNeedsToFetch();
		
		// Images are downloaded after the recommendations, so icons for rows inserted in this same
		// run are picked up.
		if (mbShouldRefreshRecomms) downloadRecomms();
		if (mbShouldFetchImages) downloadImages();
		
		// Load widget feeds
		AppWidgetFeedsManager.loadFeeds(mContext);
		
		// Fire update of appwidget
		PendingIntent pending = ApprecAppWidget.createUpdatePendingIntent(mContext, null);
		
		try {
			// Sending the pending intent asks the widget to redraw from the tables just updated; a
			// cancelled intent is only printed.
			pending.send();
		}
		catch (PendingIntent.CanceledException ex) {
			ex.printStackTrace();
		}
		
		return 0;
	}
	
	private void checkIfNeedsToFetch() {
		mbShouldRefreshRecomms = false;
		mbShouldFetchImages = false;
		
		// Sequence here is deliberate: mbShouldFetchImages should be false only when no images need be fetched
		
		SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFS, 0);
		
		// An expiry of 0 means nothing has been stored yet, so a refresh is forced; otherwise a
		// refresh happens once wall-clock time reaches the stored value.
		long nExpiryTimeInGmt = prefs.getLong(PREF_KEY_EXPIRY_GMT, 0);
		if (nExpiryTimeInGmt != 0) {
			Date d = new Date();
			long nCurrentTimeInGmt = d.getTime();
			if (nCurrentTimeInGmt >= nExpiryTimeInGmt) mbShouldRefreshRecomms = true;
		}
		else mbShouldRefreshRecomms = true; // if not set, it means nothing has been fetched before
		
		mbShouldFetchImages = prefs.getBoolean(PREF_KEY_MISSING_IMAGES, true); // if preference for missing_images is not set, that probably means downloadRecomms() has not been called before
		
		if (mbShouldRefreshRecomms) mbShouldFetchImages = true; // when new recommendations are downloaded, their images should be fetched
	}

	/**
	 * Returns the stored expiry in epoch milliseconds, or 0 when no recommendations have been
	 * saved.
	 */
	public static long getExpiryInGmt(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, 0);
		long nExpiryInGmt = prefs.getLong(PREF_KEY_EXPIRY_GMT, 0);
		return nExpiryInGmt;
	}
	
	/**
	 * Both paths release the lock, and onResponse does so in a finally block, so the thread
	 * waiting in downloadRecomms resumes even on a bad cast or a parsing error.
	 */
	private GenericController.OnFetchResponse mOnRecomsResponse = new GenericController.OnFetchResponse() {
		@Override
		public void onResponse(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
			try {
				GetWidgetAppListResponseMsg msg = (GetWidgetAppListResponseMsg)msgResponse;
				if (msg != null) {
					AppListMsgElement alme = msg.getAppList();

					if (alme != null) {
						long nExpiresInSecs = alme.getExpiresInSecs();
						marItems = alme.getApps();
						
						// Expiry logic
						if (nExpiresInSecs == 0) nExpiresInSecs = DEFAULT_EXPIRY_IN_HOURS * 3600;
						// Example: when the server sends 0 seconds, the default is 6 * 3600 =
						// 21600 s, so the stored expiry is now + 21,600,000 ms.
						Date d = new Date();
						mnExpiryTimeInGmt = d.getTime() + (nExpiresInSecs * 1000);
						SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFS, 0);
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong(PREF_KEY_EXPIRY_GMT, mnExpiryTimeInGmt);
						// The expiry is committed before filtering, so an exception raised by the
						// filter still leaves the new expiry saved.
						editor.commit();
						
						// Additional Apprec logic: need to exclude app recommendations that are already installed locally
						HashSet<String> setLocalApps = LocalApps.getAllInstalledAppPackageNames(mContext);
						AppUtils.filterOutLocallyInstalledApps(marItems, setLocalApps);
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
			finally {
				mlock.release();
			}
		}
		
		@Override
		public void onError(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
			mlock.release();
		}
	};
	
	// Called if time > mnExpiryTimeInGmt, to download a new set of recommendations
	private void downloadRecomms() {
		// Without a user id, nothing is fetched and the semaphore is never awaited, so no inserts
		// or purges happen in this run.
		String strUserId = mUserMe.getUserId();
		if (strUserId != null) {
			int nAppAttributesMask = 9;
			GetWidgetAppListRequestMsg msgRequest = new GetWidgetAppListRequestMsg(strUserId, nAppAttributesMask, DEFAULT_MAX_APPS_PER_LIST);
			msgRequest.setTimeout(45000);
			msgRequest.setRetryCount(1);
			GenericController.fetch(mContext, null, null, msgRequest, mOnRecomsResponse);
			
			// Wait for recomms to be fetched
			try {
				// Blocks until the callback has stored marItems and mnExpiryTimeInGmt; only then
				// is it valid to write rows.
				mlock.acquire();
			
				ContentResolver resolver = mContext.getContentResolver();
				Uri uriImages = Uri.withAppendedPath(ImagesTable.CONTENT_URI, "images");
				Uri uriApps = Uri.withAppendedPath(AppsTable.CONTENT_URI, "apps");
				// Inserting before purging means new rows carry the current timestamp and are
				// never caught by the age cutoff.
				saveNewRecords(resolver, uriApps, uriImages); 		// INSERT into tables
				purgeOldRecords(resolver, uriApps, uriImages); 		// DELETE from tables
			}
			catch (InterruptedException ex) {
				ex.printStackTrace();
				TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "downloadRecomms(): InterruptedException");
			}
		}
		else {
			TiLog.p(LOG_BITMASK, TiLog.W, MODULE_NAME, "downloadRecomms(): strUserId is NULL, can't download recomms");
		}
	}

	// INSERT ROW IN TABLES 
	private void saveNewRecords(ContentResolver resolver, Uri uriApps, Uri uriImages) {
		ContentValues values = new ContentValues();
		// Icon files go in the app's cache directory; the image row stores this full path so
		// downloadImages knows where to write.
		String strFilePath = mContext.getCacheDir().getAbsolutePath() + File.separator;
		// One timestamp shared by every row inserted in this batch, so they all age out together.
		Long nTimeNow = System.currentTimeMillis();
		
		// Insert downloaded recomms 
		if (marItems != null) {
			for (AppInfoMsgElement aime : marItems) {
				AppMsgElement app = aime.getApp();
				String strUrlIcon = RemoteIcon.canonizeUrlExternalImage(app.getUrlIcon());
				String strFileName = RemoteIcon.getCacheFilename("rcm_", 1, strUrlIcon);
				
				// The same ContentValues object is reused for both inserts, so it must be cleared
				// each time to avoid leaking image columns into the app row.
				values.clear();
				values.put("url", strUrlIcon);
				values.put("path", strFilePath + strFileName);
				values.put("fetched", AppWidgetRequest.FETCHED_FALSE);
				values.put("created_at", nTimeNow);
				values.put("updated_at", nTimeNow);
				// New image rows start with fetched = FETCHED_FALSE, which is what downloadImages
				// queries for.
				Uri uriAppIcon = resolver.insert(uriImages, values);
				if (uriAppIcon != null) {
					// The image id is taken from the first path segment of the returned Uri and
					// stored as fk_image_icon; if the insert returned null, the app row is skipped
					// entirely.
					String strImageId = uriAppIcon.getPathSegments().get(0);
					
					values.clear();
					values.put("pname", app.getPackageName());
					values.put("title", app.getName());
					values.put("category", app.getCategory());
					values.put("star_rating", app.getRating());
					values.put("price", app.getPrice());
					values.put("teaser", app.getTeaser());
					
					values.put("fk_image_icon", strImageId);

					// App type and timespan are not supplied, mark them invalid
					values.put("app_type", -1);
					values.put("app_timespan", -1);
					
					values.put("expiry_gmt", mnExpiryTimeInGmt);
					values.put("created_at", nTimeNow);
					values.put("updated_at", nTimeNow);
					values.put("server_context", aime.getContext());
					resolver.insert(uriApps, values);
				}
			}
		}
	}

	private void purgeOldRecords(ContentResolver resolver, Uri uriApps, Uri uriImages) {
		// Delete old images from the cache directory
		
		long nTimeCutoff = System.currentTimeMillis() - 24L * 60 * 60 * 1000 * MAX_AGE_IN_DAYS;
		Cursor cursor;
		
		// Cached files are deleted before their rows, because the row is the only record of each
		// file's path.
		cursor = resolver.query(uriImages, new String[] { "path" }, "updated_at" + " <= " + nTimeCutoff, null, null);
		while (cursor.moveToNext()) {
			String strPath = cursor.getString(0);
			try {
				File file = new File(strPath);
				file.delete();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		cursor.close();
		
		// Purge old records from database
		resolver.delete(uriImages, "updated_at" + " <= " + nTimeCutoff, null);
		// App rows are purged by their own updated_at, which downloadImages refreshes when the
		// linked icon is fetched.
		resolver.delete(uriApps, "updated_at" + " <= " + nTimeCutoff, null);
	}
	
	private void downloadImages() {
		ContentResolver resolver = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		Uri uriImages = Uri.withAppendedPath(ImagesTable.CONTENT_URI, "images");
		Uri uriApps = Uri.withAppendedPath(AppsTable.CONTENT_URI, "apps");
		
		Map<Long, String[]> mapIdToFields = new HashMap<Long, String[]>();
		
		// Assemble list of images to fetch
		Cursor cursor = resolver.query(uriImages, new String[] { "_id", "url", "path" }, "fetched" + " = " + FETCHED_FALSE, null, null);
		while (cursor.moveToNext()) {
			long nRowId = cursor.getLong(0);
			String strUrl = cursor.getString(1);
			String strPath = cursor.getString(2);
			mapIdToFields.put(nRowId, new String[] { strUrl, strPath });
		}
		cursor.close();
		
		// Download images until all images are fetched
		int nFetchedCount = 0;
		for (Map.Entry<Long, String[]> entry : mapIdToFields.entrySet()) {
			Long nId = entry.getKey();
			String[] arFields = entry.getValue();
			String strUrl = arFields[0];
			String strFilePath = arFields[1];
			
			// A non-null result counts as success; only then is the image marked fetched and every
			// app row pointing to it touched, keeping both out of the next purge.
			if (HttpDownloadTask.doDownload(strUrl, strFilePath, FETCH_TIMEOUT, FETCH_MAX_RETRIES, false, true) != null) {
				long nTimeNow = System.currentTimeMillis();
				
				values.clear();
				values.put("fetched", FETCHED_TRUE);
				values.put("updated_at", nTimeNow);
				resolver.update(uriImages, values, "_id" + " = " + nId, null);
				
				values.clear();
				values.put("updated_at", nTimeNow);
				resolver.update(uriApps, values, "fk_image_icon" + " = " + nId, null);
				
				++nFetchedCount;
			}
		}
		
		// Example: 5 pending images with 3 downloaded leaves the flag true, so the next
		// checkIfNeedsToFetch retries them; with no pending images, 0 == 0 stores false.
		boolean bMissingImages = nFetchedCount != mapIdToFields.size();
		SharedPreferences prefs = mContext.getSharedPreferences(SHARED_PREFS, 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_KEY_MISSING_IMAGES, bMissingImages);
		editor.commit();
	}
	
	public static class Creator implements RequestCreator {
		@Override
		public Request create(Context context, Intent intent) {
			return new AppWidgetRequest(context, intent);
		}
	}
}
