/*
 * Keeps the list of recommendations the widget rotates through, in static fields shared across the
 * process. loadFeeds queries the recommendations provider, builds a new list and swaps it in
 * through setFeeds. The widget calls needToRefreshFeeds to decide whether to fetch again, and
 * getNextFeed to take the entries in turn. Every read and write of the shared fields goes through
 * sLock, but the query itself runs outside the lock, so readers see either the whole old set or
 * the whole new one.
 */
package com.torvirix.apprec.view.appwidget;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.torvirix.apprec.service.AppWidgetRequest;

import java.util.ArrayList;
import java.util.Date;

/**
 * AppWidgetFeedsManager maintains a list of app recs that can be showed by the app widget.
 */
public class AppWidgetFeedsManager {
  private static final String MODULE_NAME = "AppWidgetFeedsManager";

  private static final int LOG_BITMASK = 0;

  public static final int MIN_FEED_COUNT = 10;

  public static final int DESIRED_FEED_COUNT = 20;

  /**
   * Starts as false, so needToRefreshFeeds reports true until a load finishes with enough fresh
   * feeds and no missing images.
   */
  private static boolean sbLastFetchWasComplete;

  private static long snExpiryTimeInGmt;

  private static ArrayList<AppWidgetAppFeed> sarFeeds = new ArrayList<AppWidgetAppFeed>();

  /**
   * Index of the next feed to hand out. setFeeds resets it to 0 so that it stays valid for each
   * new list.
   */
  private static int snCurrentFeed = 0;

  private static Object sLock = new Object();

  private static void setFeeds(ArrayList<AppWidgetAppFeed> arFeeds, long nExpiryTimeInGmt, boolean bLastFetchWasComplete) {
    synchronized (sLock) {
      sarFeeds = arFeeds;
      snCurrentFeed = 0;
      snExpiryTimeInGmt = nExpiryTimeInGmt;
      sbLastFetchWasComplete = bLastFetchWasComplete;
    }
  }

  /**
   * Tells if feeds need to be refreshed.
   *
   * @param nTimeInGmt
   *          Current time.
   * @return true if feeds need to be refreshed, false otherwise.
   */
  public static boolean needToRefreshFeeds(long nTimeInGmt) {
    synchronized (sLock) {
      boolean bHaveToRefresh = (!sbLastFetchWasComplete) || (nTimeInGmt >= snExpiryTimeInGmt);

      return (bHaveToRefresh);
    }
  }

  public static AppWidgetAppFeed getNextFeed() {
    synchronized (sLock) {
      AppWidgetAppFeed feed = null;

      if (!sarFeeds.isEmpty()) {
        feed = sarFeeds.get(snCurrentFeed);

        // Wraps to the start. Example: with three feeds and index 2, the third feed is returned
        // and the index becomes 0.
        snCurrentFeed = (snCurrentFeed + 1) % sarFeeds.size();
      }

      return (feed);
    }
  }

  /*
   * Expensive. Do not call from UI thread.
   */
  public static void loadFeeds(Context context) {
    ContentResolver resolver = context.getContentResolver();
    Uri uriRecomms = Uri.withAppendedPath(RecommsTable.CONTENT_URI, "recomms");
    String[] arImageIcon = new String[] {
        "apps._id",
        "apps.server_context",
        "apps.pname",
        "apps.title",
        "apps.category",
        "apps.teaser",
        "apps.star_rating",
        "apps.price",
        "apps.expiry_gmt",
        "images.url",
        "images.path"
    };
    // Only rows whose icon image has been fetched are read, so recommendations without a fetched
    // icon never reach the widget.
    String strFilter = "images.fetched = 1";
    ArrayList<AppWidgetAppFeed> arFreshFeeds = new ArrayList<AppWidgetAppFeed>();
    ArrayList<AppWidgetAppFeed> arExpiredFeeds = new ArrayList<AppWidgetAppFeed>();
    Date date = new Date();
    long nCurrentTimeInGmt = date.getTime();
    Cursor cursor = resolver.query(uriRecomms,
        arImageIcon, strFilter,
        null, null);

    /*
     * Start by getting a list of recommendations
     */
    while (cursor.moveToNext()) {
      // The column indexes follow the projection order above, so changing one means changing the
      // other.
      long nRecordId = cursor.getLong(0);
      String strServerContext = cursor.getString(1);
      String strPackageName = cursor.getString(2);
      String strTitle = cursor.getString(3);
      String strCategory = cursor.getString(4);
      String strTeaser = cursor.getString(5);
      float nStarRating = cursor.getFloat(6);
      String strPrice = cursor.getString(7);
      long nExpiryInGmt = cursor.getLong(8);
      String strIconUrl = cursor.getString(9);
      String strIconPath = cursor.getString(10);
      AppWidgetAppFeed feed = new AppWidgetAppFeed(nRecordId, strServerContext, strPackageName, strTitle, strCategory,
          strTeaser, nStarRating, strPrice, nExpiryInGmt,
          strIconUrl, strIconPath);

      if (nCurrentTimeInGmt < nExpiryInGmt) // not expired
        arFreshFeeds.add(feed);
      else
        // expired - secondary list
        arExpiredFeeds.add(feed);
    }

    cursor.close();

    int nFreshFeedCount = arFreshFeeds.size();
    boolean bLastFetchWasComplete = true;

    /*
     * If we have less than MIN_FEED_COUNT, supplement with expired ones
     */
    if (nFreshFeedCount < MIN_FEED_COUNT) {
      bLastFetchWasComplete = false;

      int nExpiredFeedCount = arExpiredFeeds.size();

      for (int i = 0; i < nExpiredFeedCount; ++i) {
        arFreshFeeds.add(arExpiredFeeds.get(i));
        ++nFreshFeedCount;
        if (nFreshFeedCount >= DESIRED_FEED_COUNT)
          break;
      }
    }
    /*
     * Are we missing fresh, unexpired images? Check my pending list.
     */
    SharedPreferences preferences = context.getSharedPreferences("recomms", Context.MODE_PRIVATE);
    // Defaults to true when the preference was never written, which also keeps the fetch marked
    // incomplete.
    boolean bMissingImages = preferences.getBoolean("missing_images", true);

    bLastFetchWasComplete &= !bMissingImages;

    /*
     * Stash the new feed set; get the expiry time.
     */
    long nExpiryTimeInGmt = AppWidgetRequest.getExpiryInGmt(context);

    // Replaces the shared list and restarts the rotation at its first entry.
    setFeeds(arFreshFeeds, nExpiryTimeInGmt, bLastFetchWasComplete);
  }
}
