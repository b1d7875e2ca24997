/*
 * Caches one open writable SQLiteDatabase per context in a static table shared by both
 * synchronized methods, keyed by the context's string form. getDB returns the cached handle, or
 * opens one through FutureDatabaseHelper and caches it. onTerminate closes the handle and removes
 * it from the table. Both calls must use contexts with the same string form to reach the same
 * handle.
 */
package com.torvirix.appreclib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Hashtable;

import org.acra.ACRA;

public class DatabaseInstance {
	private static final String					LOG_TAG		= "DatabaseInstance";
	
	private static final Hashtable<String, SQLiteDatabase>	mDBs		= new Hashtable<String, SQLiteDatabase>();
	

	/**
	 * Open the database for that context, if it isn't already open.
	 */
	public static synchronized SQLiteDatabase getDB(Context context) {
		SQLiteDatabase	myDB;
		String			strContext;
		
		strContext	= context.toString();
		myDB = null;
		try {
			myDB 		= mDBs.containsKey(strContext) ? mDBs.get(strContext) : null;
			if (myDB == null) {
				FutureDatabaseHelper helper = new FutureDatabaseHelper( context);
				myDB = helper.getWritableDatabase();
				
				if (myDB != null) {
					mDBs.put(strContext, myDB);
				}
			}
		} catch (Exception ex) {
			ACRA.getErrorReporter().handleSilentException(ex);
		}
		
		// Returns null when opening fails. Nothing is cached in that case, so the next call tries
		// to open the database again.
		return myDB;
	}
	
	/**
	 * Close the database for that context, if it is open, and forget it.
	 */
	public static synchronized void onTerminate(Context context) {
		SQLiteDatabase	myDB;
		String			strContext;
		
		strContext	= context.toString();
		myDB 		= mDBs.containsKey(strContext) ? mDBs.get(strContext) : null;
		if (myDB != null) {
			try {
				myDB.close();
			} catch (Exception ex) {}
		}
		
		mDBs.remove(strContext);
	}
}
