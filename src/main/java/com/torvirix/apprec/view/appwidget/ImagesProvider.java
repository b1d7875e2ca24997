/*
 * Serves the images table through a content provider with its own authority, to read and change
 * image rows by URI. A static UriMatcher maps images to whole-table work and images plus a number
 * to one row. query, update, delete and getType branch on that code. insert takes only the table
 * URI and returns a URI holding the new row id. Each call opens the database through the helper
 * that onCreate builds, and the framework calls onCreate first.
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

public class ImagesProvider extends ContentProvider {

    public static final String AUTHORITY =
            "com.torvirix.apprec.images";
    /**
     * insert checks this value, which SQLiteDatabase.insert returns on failure, before building a
     * URI.
     */
    private static final long INVALID_ROW_ID = -1L;

    /**
     * Match codes for the images URI patterns; they differ from the other providers' codes.
     */
    private static final int IMAGES = 201;
    private static final int IMAGES_ID = 202;

    private static final UriMatcher sUriMatcher;
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, ImagesTable.TWIG_IMAGES, IMAGES);
        // The # wildcard matches digits only: images/9 maps to IMAGES_ID and images/x matches
        // nothing.
        sUriMatcher.addURI(AUTHORITY,
                        ImagesTable.TWIG_IMAGES + "/#", IMAGES_ID);
    }

    private AppWidgetDatabaseHelper mDatabaseHelper;

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded.
        mDatabaseHelper = new AppWidgetDatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // No row limit.
        String limit = null;

        switch (sUriMatcher.match(uri)) {
            case IMAGES: {
                qb.setTables(ImagesTable.TABLE_NAME);
                break;
            }

            case IMAGES_ID: {
                // For images/9 the path segments are [images, 9], so index 1 gives 9.
                String strImageId = uri.getPathSegments().get(1);
                qb.setTables(ImagesTable.TABLE_NAME);
                // The id condition is ANDed with the caller's selection, so both must hold for a
                // row to come back.
                qb.appendWhere(BaseColumns._ID + "=" + strImageId);
                break;
            }
        }

        return qb.query(db, projection, selection, selectionArgs,
                        null, null, sortOrder, limit);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        Uri uriResult = null;

        switch (sUriMatcher.match(uri)) {
            case IMAGES: {
                // A null column hack means an empty values set returns -1 rather than inserting a
                // row of nulls.
                long nRowId = db.insert(ImagesTable.TABLE_NAME,
                                        null, values);
                if (nRowId != INVALID_ROW_ID) {
                    // The new row id is appended to ImagesTable.CONTENT_URI; a failed insert
                    // leaves the result null.
                    uriResult = ContentUris.withAppendedId(
                                        ImagesTable.CONTENT_URI, nRowId);
                }
                break;
            }

            default: {
                // Single-row and unknown URIs cannot be inserted into.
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
            case IMAGES: {
                // A null selection updates every image row.
                nRowCount = db.update(ImagesTable.TABLE_NAME,
                                        values, selection, selectionArgs);
                break;
            }

            case IMAGES_ID: {
                String strImageId = uri.getPathSegments().get(1);
                // The caller's selection is ignored here; only the row whose _id matches is
                // updated.
                nRowCount = db.update(ImagesTable.TABLE_NAME, values,
                                BaseColumns._ID + "=" + strImageId, null);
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
            case IMAGES: {
                // A null selection removes every image row; the count of deleted rows is returned.
                nRowCount = db.delete(ImagesTable.TABLE_NAME,
                                        selection, selectionArgs);
                break;
            }

            case IMAGES_ID: {
                String strImageId = uri.getPathSegments().get(1);
                // As in update, an id URI ignores the caller's selection.
                nRowCount = db.delete(ImagesTable.TABLE_NAME,
                                BaseColumns._ID + "=" + strImageId, null);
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
            case IMAGES: {
                // Directory type for the table; IMAGES_ID gets the item type.
                strType = ImagesTable.CONTENT_TYPE;
                break;
            }

            case IMAGES_ID: {
                strType = ImagesTable.CONTENT_ITEM_TYPE;
                break;
            }

            default: {
                // An unmatched URI throws rather than returning null.
                throw new IllegalStateException();
            }
        }

        return strType;
    }

}
