package com.torvirix.common.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.torvirix.common.util.TiLog;

/**
 * Base helper class for SQLite database: logs onCreate() and onUpgrade() and provides create-table and alter-table operations.
 */
public abstract class TiBaseDatabaseHelper extends SQLiteOpenHelper {
	// ========== DEBUG =========
	private static final String MODULE_NAME = "TiBaseDatabaseHelper";
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	
	// ========== UPGRADE VERSIONS =========
	protected static final int VER_ORIGINAL = 1; // Always VER_ORIGINAL for the original version
	
	/**
	 * SQLiteOpenHelper calls onUpgrade() on the next open when nVersion exceeds the stored
	 * version.
	 */
	public TiBaseDatabaseHelper(Context context, String strDatabaseFilename, SQLiteDatabase.CursorFactory factory, int nVersion) {
		super(context, strDatabaseFilename, factory, nVersion);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		TiLog.p(LOG_BITMASK, TiLog.I, MODULE_NAME, "onCreate(): ENTER %s", getClass().getSimpleName());
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int nOldVersion, int nNewVersion) {
		// Calling more class-specific related onUpgrade() should be done with dynamic polymorphism (default version only logs)
		TiLog.p(LOG_BITMASK, TiLog.I, MODULE_NAME, "onUpgrade(): ENTER %s nOldVersion=%d nNewVersion=%d", getClass().getSimpleName(), nOldVersion, nNewVersion);
	}
	
	protected static void createTable(SQLiteDatabase db, String strTableName, String[] arColumns) {
		// Names and column definitions are pasted into the SQL unquoted. {"_id INTEGER PRIMARY
		// KEY","name TEXT"} gives "CREATE TABLE IF NOT EXISTS t (_id INTEGER PRIMARY KEY,name
		// TEXT);". A repeat call does nothing.
		String strSql = String.format("CREATE TABLE IF NOT EXISTS %s (%s);", strTableName, TextUtils.join(",", arColumns));
		db.execSQL(strSql);
	}
	
	protected static void alterAddColumn(SQLiteDatabase db, String strTableName, String strColumnName, String strColumnType) {
		// SQLite rejects adding a column that already exists, so each column may be added only
		// once across upgrades.
		String strSql = String.format("ALTER TABLE %s ADD COLUMN %s %s;", strTableName, strColumnName, strColumnType);
		db.execSQL(strSql);
	}
}
