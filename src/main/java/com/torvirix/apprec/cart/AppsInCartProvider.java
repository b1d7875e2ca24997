/*
 * Exposes the cart table through a content provider so that AppsCart can read and write it via a
 * ContentResolver. A UriMatcher sorts each URI into either the whole table, path appsInCart, or a
 * single row, appsInCart followed by a numeric id, and each operation branches on that result. The
 * helper is made in onCreate, and each call opens the database through it.
 */
package com.torvirix.apprec.cart;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class AppsInCartProvider extends ContentProvider {
	
	/**
	 * AppsInCartTable builds its content URI from this constant, so the authority is defined in
	 * one place.
	 */
	public static final String AUTHORITY = "com.torvirix.apprec.appsInCart";
	
	private static final int APPS_IN_CART = 401;
	private static final int APPS_IN_CART_ID = 402;
	/**
	 * The value SQLiteDatabase.insert returns when no row was inserted.
	 */
	private static final long INVALID_ROW_ID = -1L;
	
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI(AUTHORITY, AppsInCartTable.TABLE_NAME, APPS_IN_CART);
		// The "#" matches one numeric path segment, so appsInCart/7 maps to the single-row code
		// while appsInCart/abc matches neither pattern.
		sUriMatcher.addURI(AUTHORITY, AppsInCartTable.TABLE_NAME + "/#", APPS_IN_CART_ID);
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		mDatabaseHelper = new AppsInCartDatabaseHelper(getContext());
		return true;	// DB is created (effectively created on first access call)
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String groupBy = null;
		String having = null;
		String orderBy = sortOrder;
		String limit = null;
		switch (sUriMatcher.match(uri)) {
			case APPS_IN_CART:
				qb.setTables(AppsInCartTable.TABLE_NAME);
				break;
			case APPS_IN_CART_ID:
				// Segment 0 is the table name and segment 1 the id; for appsInCart/7 the id 7 is
				// added to the WHERE clause, and SQLiteQueryBuilder joins it with any caller
				// selection by AND.
				String strAppId = uri.getPathSegments().get(1);
				qb.setTables(AppsInCartTable.TABLE_NAME);
				qb.appendWhere(AppsInCartTable._ID + "=" + strAppId);
				break;
			default:
				break;
		}
		Cursor cursor = qb.query(db, projection, selection, selectionArgs, groupBy, having, orderBy, limit);
		return cursor;
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		String strType;
		switch (sUriMatcher.match(uri)) {
			case APPS_IN_CART:
				strType = AppsInCartTable.CONTENT_TYPE;
				break;
			case APPS_IN_CART_ID:
				strType = AppsInCartTable.CONTENT_ITEM_TYPE;
				break;
			default:
				// A URI of neither pattern throws here instead of returning a type.
				throw new IllegalStateException();
		}
		return strType;
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Stays null when the insert fails, so the caller gets null rather than an exception; only
		// the whole-table URI is accepted.
		Uri uriResult = null;
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
			case APPS_IN_CART:
				long nRowId = db.insert(AppsInCartTable.TABLE_NAME, null, values);
				if (nRowId != INVALID_ROW_ID) {
					// The returned URI is the bare content URI with the new row id appended.
					uriResult = ContentUris.withAppendedId(AppsInCartTable.CONTENT_URI, nRowId);
				}
				break;
			default:
				throw new UnsupportedOperationException();
		}
		return uriResult;
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int nRowCount;
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
			case APPS_IN_CART:
				nRowCount = db.update(AppsInCartTable.TABLE_NAME, values, selection, selectionArgs);
				break;
			case APPS_IN_CART_ID:
				String strAppId = uri.getPathSegments().get(1);
				// For a single-row URI only the id decides the row; the caller's selection and
				// arguments are not used.
				nRowCount = db.update(AppsInCartTable.TABLE_NAME, values, AppsInCartTable._ID + "=" + strAppId, null);
				break;
			default:
				throw new UnsupportedOperationException();
		}
		return nRowCount;
	}
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int nRowCount;
		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
			case APPS_IN_CART:
				// A null selection deletes every row, which is how deleteAllAppsFromCartDB empties
				// the cart.
				nRowCount = db.delete(AppsInCartTable.TABLE_NAME, selection, selectionArgs);
				break;
			case APPS_IN_CART_ID:
				String strAppId = uri.getPathSegments().get(1);
				// As in update, the id from the path is the whole condition and the caller's
				// selection is not used.
				nRowCount = db.delete(AppsInCartTable.TABLE_NAME, AppsInCartTable._ID + "=" + strAppId, null);
				break;
			default:
				throw new UnsupportedOperationException();
		}
		return nRowCount;
	}
	
	private AppsInCartDatabaseHelper mDatabaseHelper;
}
