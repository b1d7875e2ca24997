/*
 * Defines and migrates the SQLite schema of the cart database file, now at version 4. A fresh
 * install gets every column at once from onCreate, while a file at an older version is brought up
 * to date by onUpgrade, which adds only the columns it lacks.
 */
package com.torvirix.apprec.cart;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torvirix.common.model.TiBaseDatabaseHelper;

public class AppsInCartDatabaseHelper extends TiBaseDatabaseHelper {
	
	private static final int LOG_BITMASK = 190;
	private static final String MODULE_NAME = "AppsInCartDatabaseHelper";
	
	/**
	 * The upgrade steps are keyed on these versions; onUpgrade runs only when DATABASE_VERSION
	 * rises, so a new step also needs a higher DATABASE_VERSION.
	 */
	private static final int VER_ORIGINAL = 1;
	private static final int VER_02 = 2;
	private static final int VER_03 = 3;
	
	private static final int DATABASE_VERSION = 4;
	
	public static final String DATABASE_NAME = "cart.db";
	
	public AppsInCartDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/* (non-Javadoc)
	 * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		super.onCreate(db);
		
		// Create tables for cart data
		String[] columnDefinitionsInCart = new String[] {
				AppsInCartTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT",
				AppsInCartTable.COL_PACKAGE_NAME + " TEXT",
				AppsInCartTable.COL_TITLE + " TEXT",
				AppsInCartTable.COL_DESCRIPTION + " TEXT",
				AppsInCartTable.COL_URL_ICON + " TEXT",
				AppsInCartTable.COL_PRICE + " TEXT",
				AppsInCartTable.COL_CATEGORY + " TEXT",
				AppsInCartTable.COL_STAR_RATING + " REAL",
				AppsInCartTable.COL_TEASER + " TEXT",
				AppsInCartTable.COL_ICON + " INTEGER",
				AppsInCartTable.COL_APP_TYPE + " INTEGER",
				AppsInCartTable.COL_CREATED_AT + " INTEGER",
				AppsInCartTable.COL_UPDATED_AT + " INTEGER",
				AppsInCartTable.COL_URL_DOWNLOAD + " TEXT",
				AppsInCartTable.COL_UI_PATH_SOURCE_DEPRECATED + " TEXT",
				AppsInCartTable.COL_SERVER_CONTEXT + " TEXT",
				AppsInCartTable.COL_DOWNLOAD_MODE + " INTEGER",
				AppsInCartTable.COL_URL_DOWNLOAD_FALLBACK + " TEXT"
		};
		// This column list already holds every column that onUpgrade adds, so a new install never
		// runs an upgrade step.
		createTable(db, AppsInCartTable.TABLE_NAME, columnDefinitionsInCart);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.onUpgrade(db, oldVersion, newVersion);
		
		// A downgrade or an equal version stops here, after the base-class call.
		if (newVersion <= oldVersion) {
			return;
		}
		
		// Each step adds the columns introduced after the given version
		try {
			// The checks are separate ifs, not else branches, so every step from the old version
			// onward runs in order; from version 2, for example, the first step is skipped and the
			// VER_02 and VER_03 steps run.
			if (oldVersion <= VER_ORIGINAL) {
				alterAddColumn(db, AppsInCartTable.TABLE_NAME, AppsInCartTable.COL_URL_DOWNLOAD, "TEXT");
			}
			if (oldVersion <= VER_02) {
				alterAddColumn(db, AppsInCartTable.TABLE_NAME, AppsInCartTable.COL_UI_PATH_SOURCE_DEPRECATED, "TEXT");
				alterAddColumn(db, AppsInCartTable.TABLE_NAME, AppsInCartTable.COL_SERVER_CONTEXT, "TEXT");
			}
			if (oldVersion <= VER_03) {
				alterAddColumn(db, AppsInCartTable.TABLE_NAME, AppsInCartTable.COL_URL_DOWNLOAD_FALLBACK, "TEXT");
				alterAddColumn(db, AppsInCartTable.TABLE_NAME, AppsInCartTable.COL_DOWNLOAD_MODE, "INTEGER");
			}
		} catch (Exception ex) {
			// An exception skips whatever steps remain in the try; it is printed rather than
			// rethrown, so opening the database carries on.
			ex.printStackTrace();
		}
	}
}
