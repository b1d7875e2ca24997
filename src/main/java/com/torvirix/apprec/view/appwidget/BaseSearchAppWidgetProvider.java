/*
 * Fills every instance of the search widget with a label and a tap action that opens the search
 * screen. onUpdate calls onPreUpdateRemoteViews once to compute the label and PendingIntent into
 * fields. It then builds a RemoteViews for each widget id, and updateRemoteViews copies those
 * fields onto it. Subclasses override the two hooks to change the label or the layout.
 */
package com.torvirix.apprec.view.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.RemoteViews;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;

public class BaseSearchAppWidgetProvider extends AppWidgetProvider {

    /**
     * Both fields are written by onPreUpdateRemoteViews and read by updateRemoteViews, so they
     * must be set before the loop in onUpdate.
     */
    protected String mstrSearchLabel;
    protected PendingIntent mpiLaunchSearch;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        String strPackageName = context.getPackageName();
        // Called before the loop, so the label and intent are built once and shared by all widget
        // ids.
        onPreUpdateRemoteViews(context);

        for (int i = 0; i < appWidgetIds.length; i++) {
            RemoteViews views = new RemoteViews(strPackageName,
                                                R.layout.nui_search_appwidget);
            updateRemoteViews(views);
            appWidgetManager.updateAppWidget(appWidgetIds[i], views);
        }
    }

    protected void onPreUpdateRemoteViews(Context context) {
        Resources res = context.getResources();
        mstrSearchLabel = res.getString(R.string.label_search_desc)
                                .toUpperCase();

        String strServerContext = BaseActivity.getServerClickContext(
                "ID_WIDGET_SEARCH", "ID_CLICK_WIDGET");
        Intent intent = BaseActivity.getLaunchSearchActivityIntent(context,
                                                strServerContext, null);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent across updates and
        // replaces its extras with those of the latest intent.
        mpiLaunchSearch = PendingIntent.getActivity(context, 0, intent,
                                        PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected void updateRemoteViews(RemoteViews views) {
        // Tapping anywhere in panel_search fires the search intent.
        views.setOnClickPendingIntent(R.id.panel_search, mpiLaunchSearch);
        views.setTextViewText(R.id.tv_search, mstrSearchLabel);
    }

}
