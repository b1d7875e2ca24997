/*
 * Defines the SQLite schema for an App table and an install_tracker table, building both fresh in
 * onCreate and migrating older databases in onUpgrade. Both paths run the base helper's method
 * first, then use its createTable and alterAddColumn helpers. Upgrade steps are cumulative rather
 * than exclusive: a database at version 2 or lower also receives every step meant for version 3. A
 * fresh database and a fully upgraded one end with the same App columns and the same
 * install_tracker columns.
 */
package com.torvirix.appreclib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torvirix.common.model.TiBaseDatabaseHelper;

public class FutureDatabaseHelper extends TiBaseDatabaseHelper
{
	private static final String MODULE_NAME = "DatabaseHelper";
	private static final int LOG_BITMASK = 0xBE;				// .........10111110
	private static final int VER_ORIGINAL = 1;
	private static final int VER_02 = 2;
	private static final int VER_03 = 3;
	
	private static final String DATABASE_NAME = "appdb1";
	/**
	 * Current schema version; only stored versions 1 to 3 have upgrade steps, so opening a version
	 * 4 database runs none of them.
	 */
	private static final int DATABASE_VERSION = 4;
	
	public FutureDatabaseHelper(Context cxt) 
	{  
		super(cxt, DATABASE_NAME, null, DATABASE_VERSION); 
	}

	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		super.onCreate(db);
		
		// create App Table
		createTable(db, "App", 
				new String[] {
					"PackageName VARCHAR", 
					"Name VARCHAR", 
					"IconName VARCHAR", 
					"Cateogry VARCHAR", 
					"Comment VARCHAR", 
					"UpdateServer INT(4)", 
					"IsFavorite BOOLEAN", 
					"IsAddictive BOOLEAN", 
					"ViaUs BOOLEAN", 
					"Uninst BOOLEAN", 
					"RunCount INT(4)", 
					"Hidden BOOLEAN", 
					"FirstTimeInst INT(8)", 
					"VersionCode INT(4)", 
					"AppInfoFlags INT(4)", 
					"server_context TEXT", 
				});
		
		// create install_tracker Table
		createTable(db, FutureMarketAppsTable.TABLE_NAME, 
				new String[] {
					FutureMarketAppsTable._ID 				+ " INTEGER PRIMARY KEY AUTOINCREMENT", 
					FutureMarketAppsTable.COL_SERVER_CONTEXT 	+ " TEXT", 
					FutureMarketAppsTable.COL_PACKAGE_NAME 	+ " TEXT", 
				});
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) 
	{ 
		super.onUpgrade(db, oldVersion, newVersion);
		
		// Guards against downgrade calls, which would otherwise run every step whose version check
		// passes.
		if (newVersion > oldVersion)
		{
			// An exception here skips all remaining steps and is passed on to the caller.
			try {
				// Worked case: oldVersion 2 runs this block and the next one, oldVersion 3 runs
				// only the next one, and oldVersion 4 runs neither.
				if (oldVersion <= VER_02) {
					alterAddColumn(db, "App", "FirstTimeInst", "INT(8)");
				}
				if (oldVersion <= VER_03) {
					
					final String strTableMarket = FutureMarketAppsTable.TABLE_NAME_DEPRECATED;
					
					// add new columns to app
					alterAddColumn(db, "App", "VersionCode", "INT(4)");
					alterAddColumn(db, "App", "AppInfoFlags", "INT(4)");
					// COL_SERVER_CONTEXT is "server_context", the same name onCreate gives the App
					// column, so upgraded and new App tables match.
					alterAddColumn(db, "App", FutureMarketAppsTable.COL_SERVER_CONTEXT, "TEXT");
					
					// drop old table
					db.execSQL("DROP TABLE IF EXISTS " + strTableMarket);
					
					// create market table again
					createTable(db, FutureMarketAppsTable.TABLE_NAME, 
							new String[] {
								FutureMarketAppsTable._ID 				+ " INTEGER PRIMARY KEY AUTOINCREMENT", 
								FutureMarketAppsTable.COL_SERVER_CONTEXT 	+ " TEXT", 
								FutureMarketAppsTable.COL_PACKAGE_NAME 	+ " TEXT", 
							});
					
				}
			}catch (Exception ex) {
				// upgrade errors are passed on so the version is not stamped
				throw new RuntimeException(ex);
			}
		}
    }
}
