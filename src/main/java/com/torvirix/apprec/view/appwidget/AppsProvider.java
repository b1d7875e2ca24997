/*
 * Serves the images table through a content provider under its own authority, for widget code to
 * read and change rows by URI. A static UriMatcher sends the bare images URI to whole-table
 * operations and images plus a number to single-row operations. query, update, delete and getType
 * each switch on that match code. insert accepts only the table URI and answers with a URI
 * carrying the new row id. Every database call goes through the helper built in onCreate, which
 * the framework calls before the others.
 */
package com.torvirix.apprec.view.appwidget;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

public class AppsProvider extends ContentProvider {

    public static final String AUTHORITY = "com.torvirix.apprec.apps";
    /**
     * SQLiteDatabase.insert returns -1 when no row was written, and insert compares against this
     * before building a result URI.
     */
    private static final long INVALID_ROW_ID = -1L;

    /**
     * Match codes from sUriMatcher: APPS for the whole table, APPS_ID for one row.
     */
    private static final int APPS = 101;
    private static final int APPS_ID = 102;

    private static final UriMatcher sUriMatcher;
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, AppsTable.TWIG_APPS, APPS);
        sUriMatcher.addURI(AUTHORITY, AppsTable.TWIG_APPS + "/#", APPS_ID);
    }

    private AppWidgetDatabaseHelper mDatabaseHelper;

    @Override
    public boolean onCreate() {
        // Returning true reports that the provider loaded.
        mDatabaseHelper = new AppWidgetDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // A null limit returns every matching row.
        String limit = null;

        switch (sUriMatcher.match(uri)) {
            case APPS: {
                qb.setTables(AppsTable.TABLE_NAME);
                break;
            }

            case APPS_ID: {
                // For apps/42 the path segments are [apps, 42], so index 1 is the row id.
                String strAppId = uri.getPathSegments().get(1);
                qb.setTables(AppsTable.TABLE_NAME);
                // appendWhere's condition is ANDed with any caller selection, so a row must
                // satisfy both to be returned.
                qb.appendWhere(BaseColumns._ID + "=" + strAppId);
                break;
            }
        }

        return qb.query(db, projection, selection, selectionArgs, null,
                        null, sortOrder, limit);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        Uri uriResult = null;

        switch (sUriMatcher.match(uri)) {
            case APPS: {
                // With a null column hack, an empty values set makes insert return -1 instead of
                // adding an all-null row.
                long nRowId = db.insert(AppsTable.TABLE_NAME, null, values);
                if (nRowId != INVALID_ROW_ID) {
                    // The new row id is appended to AppsTable.CONTENT_URI; when the insert fails
                    // the method returns null.
                    uriResult = ContentUris.withAppendedId(AppsTable.CONTENT_URI, nRowId);
                }
                break;
            }

            default: {
                // Inserting at a single-row URI or at any unknown URI is refused.
                throw new UnsupportedOperationException();
            }
        }

        return uriResult;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int nRowCount;

        switch (sUriMatcher.match(uri)) {
            case APPS: {
                // The caller's selection decides which rows change; a null selection updates every
                // row.
                nRowCount = db.update(AppsTable.TABLE_NAME, values,
                                        selection, selectionArgs);
                break;
            }

            case APPS_ID: {
                String strAppId = uri.getPathSegments().get(1);
                // For an id URI the caller's selection and arguments are ignored and only the row
                // with that _id is updated.
                nRowCount = db.update(AppsTable.TABLE_NAME, values,
                                        BaseColumns._ID + "=" + strAppId, null);
                break;
            }

            default: {
                throw new UnsupportedOperationException();
            }
        }

        return nRowCount;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int nRowCount;

        switch (sUriMatcher.match(uri)) {
            case APPS: {
                // A null selection deletes every row; the count returned is the number of rows
                // removed.
                nRowCount = db.delete(AppsTable.TABLE_NAME, selection, selectionArgs);
                break;
            }

            case APPS_ID: {
                String strAppId = uri.getPathSegments().get(1);
                // As in update, an id URI ignores the caller's selection.
                nRowCount = db.delete(AppsTable.TABLE_NAME, BaseColumns._ID 
                                        + "=" + strAppId, null);
                break;
            }

            default: {
                throw new UnsupportedOperationException();
            }
        }

        return nRowCount;
    }

    @Override
    public String getType(Uri uri) {
        String strType = null;

        switch (sUriMatcher.match(uri)) {
            case APPS: {
                // Directory MIME type for the whole table; APPS_ID gets the single-item type.
                strType = AppsTable.CONTENT_TYPE;
                break;
            }

            case APPS_ID: {
                strType = AppsTable.CONTENT_ITEM_TYPE;
                break;
            }

            default: {
                // An unrecognised URI throws instead of returning a null type.
                throw new IllegalStateException();
            }
        }

        return strType;
    }

}
