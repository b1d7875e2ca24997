/*
 * Drives a home-screen widget that shows one app recommendation at a time and steps to the next
 * one on a repeating alarm every ten seconds. Update broadcasts that carry the widget scheme set
 * by createUpdatePendingIntent go on to onUpdate, while other update broadcasts only re-arm the
 * alarm through updateAlarm. While the screen is on, onUpdate takes the next feed from
 * AppWidgetFeedsManager. It then either renders that feed with buildUpdate or shows the loading
 * panel, and asks the fetch service for new data at most once an hour. Deleting or disabling
 * widgets runs updateAlarm again, which cancels the alarm once no widget instance remains.
 */
package com.torvirix.apprec.view.appwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.model.App;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.UserMe;
import com.torvirix.common.TiMemoryDatabase;

import java.util.Date;

public class ApprecAppWidget extends AppWidgetProvider {
  private static final String MODULE_NAME = "ApprecAppWidget";

  private static final int LOG_BITMASK = 0;

  /**
   * Alarm period in milliseconds between steps to the next feed.
   */
  private static final int UPDATE_INTERVAL = 10000;

  private static final int STATE_UNKNOWN = 0;

  private static final int STATE_UNREGISTERED = 1;

  private static final int STATE_LOADING = 2;

  private static final int STATE_FEEDS = 3;

  public static final String URI_SCHEME = "widget";

  private static int snState = STATE_UNKNOWN;

  private static PowerManager sPowerManager;

  /**
   * Epoch milliseconds of the last fetch request, shared by every provider instance in the
   * process. Its starting value of 0 lets the first request through.
   */
  private static long snLastFeedFetch = 0;

  @Override
  public void onReceive(Context context, Intent intent) {
    String strAction = intent.getAction();

    if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(strAction)) {
      // Rendering happens only for intents carrying the widget scheme, so the alarm sets the pace
      // of the rotation.
      if (!URI_SCHEME.equals(intent.getScheme())) {
        updateAlarm(context);
      } else
        super.onReceive(context, intent);
    } else {
      super.onReceive(context, intent);
    }
  }

  @Override
  public void onEnabled(Context context) {
    super.onEnabled(context);

    UserMe user = (UserMe) TiMemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class);
    String strUserId = user.getUserId();

    // A null user id means there is no registered user, so both panels are hidden and no fetch is
    // started.
    if (strUserId != null) {
      Date d = new Date();
      long nCurrentTimeInGmt = d.getTime();

      // The fetch is requested before the loading panel is pushed, and the hourly gate in
      // initiateFeedsUpdate may still skip it.
      initiateFeedsUpdate(context, nCurrentTimeInGmt);
      setWidgetUiState(context, STATE_LOADING);
    } else
      setWidgetUiState(context, STATE_UNREGISTERED);
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    super.onUpdate(context, appWidgetManager, appWidgetIds);

    // Cached lazily in a static field so that later updates reuse it.
    if (sPowerManager == null)
      sPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

    // With the screen off nothing is rendered, rotated or fetched, so the feed index does not
    // advance.
    if (sPowerManager.isScreenOn()) {
      boolean bInitiateReloadFeeds = false;
      Date d = new Date();
      long nCurrentTimeInGmt = d.getTime();

      /*
       * Check if feeds have expired; if so, need to refresh them
       */
      if (AppWidgetFeedsManager.needToRefreshFeeds(nCurrentTimeInGmt))
        bInitiateReloadFeeds = true;

      /*
       * Get next app. Even if all have expired, get one more cycle before refetching.
       */
      AppWidgetAppFeed feed = AppWidgetFeedsManager.getNextFeed();

      // A feed is null only when the list is empty, as it is before the first load finishes.
      if (feed != null) {
        setWidgetUiState(context, STATE_FEEDS);

        // Create the update
        final AppWidgetManager awm = AppWidgetManager.getInstance(context);
        final ComponentName cn = new ComponentName(context, ApprecAppWidget.class);
        final RemoteViews views = buildUpdate(context, feed);

        if (views != null) {
          /*
           * Update
           */
          awm.updateAppWidget(cn, views);
        }
      } else { // no more feeds -- are we missing images?
        setWidgetUiState(context, STATE_LOADING);
        // Forces a reload request even when the feeds have not expired, though the hourly gate may
        // still hold it back.
        bInitiateReloadFeeds = true;
      }

      /*
       * Do we need to reload feed list -- expensive op
       */
      if (bInitiateReloadFeeds)
        initiateFeedsUpdate(context, nCurrentTimeInGmt);
    }
  }

  @Override
  public void onDeleted(Context context, int[] appWidgetIds) {
    super.onDeleted(context, appWidgetIds);

    updateAlarm(context);
  }

  @Override
  public void onDisabled(Context context) {
    super.onDisabled(context);

    updateAlarm(context);
  }

  public static PendingIntent createUpdatePendingIntent(Context context, int[] appWidgetIds) {
    // A null array stands for every instance of this provider.
    if (appWidgetIds == null) {
      final AppWidgetManager awm = AppWidgetManager.getInstance(context);
      final ComponentName cn = new ComponentName(context, ApprecAppWidget.class);

      appWidgetIds = awm.getAppWidgetIds(cn);
    }

    // Update the widgets via a broadcast to this provider
    Intent intent = new Intent(context, ApprecAppWidget.class);
    intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

    // The widget scheme marks this broadcast, so that onReceive passes it on to onUpdate instead
    // of only re-arming the alarm.
    Uri uriBase = Uri.parse(URI_SCHEME + "://" + "appreciate/");
    Uri data = uriBase;

    intent.setData(data);

    // Request code 0 with FLAG_UPDATE_CURRENT yields one shared PendingIntent whose extras are
    // refreshed on each call. PendingIntent matching ignores extras, so the cancel in updateAlarm
    // finds the same alarm whatever ids it was built with.
    return (PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
  }

  public static void updateAlarm(Context context) {
    final AppWidgetManager awm = AppWidgetManager.getInstance(context);
    final ComponentName cn = new ComponentName(context, ApprecAppWidget.class);
    int[] arAppWidgetIds = awm.getAppWidgetIds(cn);
    final PendingIntent pending = createUpdatePendingIntent(context, arAppWidgetIds);
    final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    if ((arAppWidgetIds != null) && (arAppWidgetIds.length > 0)) {
      // ELAPSED_REALTIME does not wake the device, and setting the same PendingIntent again
      // replaces the previous alarm instead of adding a second one.
      am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(), UPDATE_INTERVAL, pending);
    } else {
      am.cancel(pending);
    }
  }

  /**
   * Called to apply the current state of the app recs
   */
  public static void setWidgetUiState(Context context, int nNewState) {
    // A fresh RemoteViews pushed to every instance replaces its layout, and only the two panel
    // visibilities are set here.
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.nui_appwidget4x1);
    final AppWidgetManager awm = AppWidgetManager.getInstance(context);
    final ComponentName cn = new ComponentName(context, ApprecAppWidget.class);

    switch (nNewState) {
    case STATE_UNREGISTERED:
      views.setViewVisibility(R.id.panel_loading, View.INVISIBLE);
      views.setViewVisibility(R.id.panel_app, View.INVISIBLE);
      break;

    case STATE_LOADING:
      views.setViewVisibility(R.id.panel_loading, View.VISIBLE);
      views.setViewVisibility(R.id.panel_app, View.INVISIBLE);
      break;

    case STATE_FEEDS:
      views.setViewVisibility(R.id.panel_loading, View.INVISIBLE);
      views.setViewVisibility(R.id.panel_app, View.VISIBLE);
      break;

    // An unknown state pushes the layout with its default visibilities.
    default:
      break;
    }

    awm.updateAppWidget(cn, views);
  }

  /**
   * Create the update using remote views
   */
  public static RemoteViews buildUpdate(Context context, AppWidgetAppFeed feed) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.nui_appwidget4x1);

    views.setTextViewText(R.id.label_app_title, feed.getTitle());
    views.setTextViewText(R.id.label_teaser, feed.getTeaser());

    /*
     * Assign the star rating
     */
    updateStarRating(views, feed.getStarRating());

    /*
     * Icon images
     */
    Bitmap bmp = BitmapFactory.decodeFile(feed.getIconPath());

    // Falls back to the bundled placeholder when the icon file cannot be decoded.
    if (bmp != null)
      views.setImageViewBitmap(R.id.img_app_icon, bmp);
    else
      views.setImageViewResource(R.id.img_app_icon, R.drawable.some_app);

    /*
     * Badge for paid apps
     */
    if (!App.getIsPaid(feed.getPrice()))
      views.setViewVisibility(R.id.img_badge_top_right, View.GONE);
    else {
      views.setImageViewResource(R.id.img_badge_top_right, R.drawable.user_icon_paid);
      views.setViewVisibility(R.id.img_badge_top_right, View.VISIBLE);
    }

    /*
     * Open the app activity on click
     */
    final String strServerContext = feed.getServerContext();

    // Clicking the app panel opens the activity built by getLaunchAppActivityIntent, carrying this
    // feed's title, package, icon URL, price and server context.
    Intent intentLaunchAppActivity = BaseActivity.getLaunchAppActivityIntent(context, feed.getTitle(), feed.getPackageName(), feed.getIconUrl(), feed.getPrice(),
        null, null, null, strServerContext); // category
    // not
    // passed
    // onwards
    PendingIntent pending = PendingIntent.getActivity(context, 0, intentLaunchAppActivity, PendingIntent.FLAG_UPDATE_CURRENT);

    // Display something
    views.setOnClickPendingIntent(R.id.panel_app, pending);

    /*
     * Logo button
     */
    Intent intentLaunchSplashActivity = BaseActivity.getLaunchSplashActivityIntent(context);
    pending = PendingIntent.getActivity(context, 0, intentLaunchSplashActivity, PendingIntent.FLAG_UPDATE_CURRENT);

    // Display something
    views.setOnClickPendingIntent(R.id.img_logo, pending);

    return (views);
  }

  private static void updateStarRating(RemoteViews views, float nStarRating) {
    final int[] arStarResIds = {
        R.id.img_star_rating_1,
        R.id.img_star_rating_2,
        R.id.img_star_rating_3,
        R.id.img_star_rating_4,
        R.id.img_star_rating_5
    };

    for (int i = 0; i < 5; ++i) {
      // Star i is full above i + 0.75 and half above i + 0.25. Example: 3.6 gives three full
      // stars, a half fourth star because 3.6 > 3.25, and an empty fifth star. A rating of exactly
      // 3.75 leaves the fourth star at half.
      if (nStarRating > (i + 0.75))
        views.setImageViewResource(arStarResIds[i], R.drawable.widget_star_on);
      else if (nStarRating > (i + 0.25))
        views.setImageViewResource(arStarResIds[i], R.drawable.widget_star_half);
      else
        views.setImageViewResource(arStarResIds[i], R.drawable.widget_star_off);
    }
  }

  private void initiateFeedsUpdate(Context context, long nCurrentTimeInGmt) {
    // at most one feed request per hour
    final boolean bRefresh = ((nCurrentTimeInGmt - snLastFeedFetch) > 60 * 60 * 1000);

    if (bRefresh) {
      // The time is recorded before the service starts, so the hour runs from this request whether
      // or not the fetch succeeds.
      snLastFeedFetch = nCurrentTimeInGmt;

      Intent intent = new Intent(context, OctopusService.class);

      intent.putExtra("req_id", 6);

      context.startService(intent);
    }
  }
}
