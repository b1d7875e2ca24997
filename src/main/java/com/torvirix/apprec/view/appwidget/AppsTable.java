/*
 * Names the apps table, its columns, and the content URI and MIME types that AppsProvider reports
 * for it.
 */
package com.torvirix.apprec.view.appwidget;

import android.net.Uri;
import android.provider.BaseColumns;

public class AppsTable implements BaseColumns {

    /**
     * Built from AppsProvider.AUTHORITY so the two stay in step; it holds the authority alone,
     * with no table segment.
     */
    public static final Uri CONTENT_URI =
            Uri.parse("content://" + AppsProvider.AUTHORITY);
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/app";
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/apps";

    public static final String TWIG_APPS = "apps";
    /**
     * One string is both the URI path segment AppsProvider matches and the SQL table name.
     */
    public static final String TABLE_NAME = TWIG_APPS;

    public static final String COL_APP_TYPE = "app_type";
    public static final String COL_STAR_RATING = "star_rating";
    public static final String COL_PRICE = "price";
    public static final String COL_CATEGORY = "category";
    public static final String COL_TEASER = "teaser";
    public static final String COL_CREATED_AT = "created_at";
    public static final String COL_UPDATED_AT = "updated_at";
    public static final String COL_SERVER_CONTEXT = "server_context";
    public static final String COL_EXPIRY_GMT = "expiry_gmt";
    public static final String COL_APP_TIMESPAN = "app_timespan";
    public static final String COL_TITLE = "title";
    /**
     * Holds an images row _id; RecommsProvider joins on this column to attach each app's icon row.
     */
    public static final String COL_ICON = "fk_image_icon";
    public static final String COL_PACKAGE_NAME = "pname";

}
