/*
 * A read-only content provider that returns apps rows joined to their icon rows from the images
 * table. Its UriMatcher sends the bare recomms URI to all joined rows, and recomms plus a number
 * to one app. query builds the join, and getType gives the MIME types. insert, update and delete
 * always throw.
 */
package com.torvirix.apprec.view.appwidget;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

public class RecommsProvider extends ContentProvider {

    public static final String AUTHORITY =
            "com.torvirix.apprec.recomms";
    private static final long INVALID_ROW_ID = -1L;

    private static final int RECOMMS = 301;
    private static final int RECOMMS_ID = 302;

    private static final UriMatcher sUriMatcher;
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, RecommsTable.TWIG_RECOMMS, RECOMMS);
        sUriMatcher.addURI(AUTHORITY,
                        RecommsTable.TWIG_RECOMMS + "/#", RECOMMS_ID);
    }

    private AppWidgetDatabaseHelper mDatabaseHelper;

    @Override
    public boolean onCreate() {
        mDatabaseHelper = new AppWidgetDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String limit = null;

        // The inner join keeps only apps whose fk_image_icon equals some images _id, so an app
        // without a matching image row is left out.
        String strTables = AppsTable.TABLE_NAME + " INNER JOIN " +
                            ImagesTable.TABLE_NAME + " ON (" +
                            AppsTable.TABLE_NAME + "." + AppsTable.COL_ICON +
                            " = " + ImagesTable.TABLE_NAME + "." +
                            ImagesTable._ID + ")";

        switch (sUriMatcher.match(uri)) {
            case RECOMMS: {
                qb.setTables(strTables);
                break;
            }

            case RECOMMS_ID: {
                // For recomms/7 the id is 7, which is matched against the apps row id.
                String strRecommId = uri.getPathSegments().get(1);
                qb.setTables(strTables);
                // Both tables have an _id column, so the filter names the apps table to avoid an
                // ambiguous column.
                qb.appendWhere(AppsTable.TABLE_NAME + "." + BaseColumns._ID + "=" + strRecommId);
                break;
            }
        }

        return qb.query(db, projection, selection, selectionArgs,
                            null, null, sortOrder, limit);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The join cannot be written through here; rows are written through AppsProvider and
        // ImagesProvider.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        String strType = null;

        switch (sUriMatcher.match(uri)) {
            case RECOMMS: {
                strType = RecommsTable.CONTENT_TYPE;
                break;
            }

            case RECOMMS_ID: {
                strType = RecommsTable.CONTENT_ITEM_TYPE;
                break;
            }

            default: {
                // Unmatched URIs throw instead of returning a null type.
                throw new IllegalStateException();
            }
        }

        return strType;
    }

}
