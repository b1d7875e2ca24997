/*
 * A narrow search widget that replaces the base label with a shorter word and hides img_loupe.
 */
package com.torvirix.apprec.view.appwidget;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;

import com.torvirix.apprec.R;

public class SearchAppWidgetProvider2x1 extends BaseSearchAppWidgetProvider {

    @Override
    protected void onPreUpdateRemoteViews(Context context) {
        super.onPreUpdateRemoteViews(context);

        Resources res = context.getResources();
        // Overwrites the label the super call set; the super call is still needed for the
        // PendingIntent.
        mstrSearchLabel = res.getString(R.string.word_search)
                                .toUpperCase();
    }

    @Override
    protected void updateRemoteViews(RemoteViews views) {
        super.updateRemoteViews(views);
        // Runs after the base views are applied, so only visibility changes.
        views.setViewVisibility(R.id.img_loupe, View.GONE);
    }

}
