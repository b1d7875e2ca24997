/*
 * Static helpers that read and write app records in the App table, plus short-lived rows in an
 * install_tracker table, on a SQLiteDatabase the caller supplies. Reads turn cursor rows into App
 * objects through getAppFromCursor. Full writes turn App objects back into ContentValues through
 * getContentValuesFromApp. The single-field and partial writers change only chosen columns and
 * never insert. Writers keyed by an App first check its package name against a whitelist pattern
 * and silently skip the write if it fails. Almost every method catches its own exceptions, so on
 * failure callers see null, an empty list, zero or a skipped write rather than an exception.
 */
package com.torvirix.appreclib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.torvirix.apprec.model.App;
import com.torvirix.common.util.TiLog;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;

public class Database {
	public static final int	RES_MARKET_APP_NOT_FOUND			= 0;
	public static final int	RES_MARKET_APP_FOUND				= 1;
	public static final int	RES_MARKET_APP_FOUND_IS_RECOM		= 2;
	
	/*
	 * Indexed by (bOnlyModified ? 1 : 0) + (bIncludeUninstalledApps ? 2 : 0); a null clause selects every row.
	 */
	private static final String[] sarReadAppsWhereClauses		= new String[] {"Uninst=0", "Uninst=0 AND UpdateServer>0", null,
																	"UpdateServer>0"};
	
	/**
	 * The pattern is checked with matches(), so the whole name must be one or more ASCII letters,
	 * digits, underscores or dots. An empty name fails, and so does any name containing a space,
	 * quote or hyphen.
	 */
	private static final String			PACKAGE_NAME_PATTERN	= "[0-9a-zA-Z_\\.]+";
	private static final Pattern		sPackageNamePattern		= Pattern.compile(PACKAGE_NAME_PATTERN);
	
	private static final String			MODULE_NAME				= "Database";
	private static final int			LOG_BITMASK				= TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	
	
	/**
	 * Used to keep track of apps that currently running.
	 */
	public static void updatePackageRunCount(SQLiteDatabase myDB, String strPackageName, int nRunCountDelta) {
		Cursor			result;
		String[] 		columns;
		String 			whereClause;
		String[] 		whereArgs;
		ContentValues	args;
		
		result = null;
		
		columns		= new String[]	{FutureAppsTable.COL_PACKAGE_NAME, FutureAppsTable.COL_RUN_COUNT};
		whereClause	= FutureAppsTable.COL_PACKAGE_NAME + "=?";
		whereArgs	= new String[]	{strPackageName};
		try {
			// UpdateServer=1 is added before the query, so both the update branch and the insert
			// branch set it.
			args = new ContentValues();
			args.put(FutureAppsTable.COL_UPDATE_SERVER, 1);
			
			result = myDB.query(FutureAppsTable.TABLE_NAME, columns, whereClause, whereArgs, null, null, null);
			if (result.moveToFirst()) {
				// Adds the delta to the stored count: for example, a stored 3 with a delta of 1
				// writes 4, and a negative delta lowers the count. The count is read from the
				// first matching row, but the update is applied to every row with this package
				// name.
				args.put(FutureAppsTable.COL_RUN_COUNT, (result.getInt(result.getColumnIndexOrThrow(FutureAppsTable.COL_RUN_COUNT)) + nRunCountDelta));
				myDB.update(FutureAppsTable.TABLE_NAME, args, whereClause, whereArgs);
			} else {
				// When no row exists yet, one is inserted with the unsorted category and the delta
				// itself as the starting count, so a first delta of 1 stores 1.
				args.put(FutureAppsTable.COL_PACKAGE_NAME, strPackageName);
				args.put(FutureAppsTable.COL_CATEGORY, App.CAT_UNSORTED);
				args.put(FutureAppsTable.COL_RUN_COUNT, nRunCountDelta);
				
				myDB.insert(FutureAppsTable.TABLE_NAME, null, args);
			}
		} catch (Exception ex) {
			ACRA.getErrorReporter().handleSilentException(ex);
		} finally {
			if (result != null)
				result.close();
		}
	}
	
	/**
	 * Returns the App built from the first row matching the package name. It returns null when no
	 * row matches or the query throws; the cursor is closed in either case.
	 */
	public static App readApp(SQLiteDatabase myDB, String strPackageName) {
		Cursor			result;
		String 			whereClause;
		String[] 		whereArgs;
		App				retApp;
		
		result		= null;
		retApp		= null;
		
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "readApp(): ENTER strPackageName=%s", strPackageName);
		
		whereClause	= FutureAppsTable.COL_PACKAGE_NAME + "=?";
		whereArgs	= new String[]	{strPackageName};
		try {
			result = myDB.query(FutureAppsTable.TABLE_NAME, null, whereClause, whereArgs, null, null, null);
			if (result.moveToFirst()) {
				TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "readApp(): FOUND app record");
				
				retApp = getAppFromCursor(result);
				// The icon URL is not a stored column. It is rebuilt from the package name on
				// every read, and getContentValuesFromApp never writes it.
				retApp.mstrUrlIcon = "pm://" + strPackageName;
			} else {
				TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "readApp(): DIDN'T FIND app record");
			}
		} catch (Exception ex) {
			ACRA.getErrorReporter().handleSilentException(ex);
		} finally {
			if (result != null)
				result.close();
		}
		
		return retApp;
	}
	
	/**
	 * Returns the App rows chosen by the two flags, in query order, and an empty list when none
	 * match. If an exception is thrown partway through the scan, the rows already read stay in the
	 * returned list.
	 */
	public static ArrayList<App> readApps(SQLiteDatabase myDB, boolean bOnlyModified, boolean bIncludeUninstalledApps) {
		Cursor					result;
		App						readApp;
		ArrayList<App>			retApps;
		int						nWhereClauseIndex;
		
		result		= null;
		retApps		= new ArrayList<App>();
		
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "readApps(): ENTER bOnlyModified=%b bIncludeUninstalledApps=%b",
				bOnlyModified, bIncludeUninstalledApps);
		
		// For example, bOnlyModified=true with bIncludeUninstalledApps=false gives 1+0=1, which
		// selects installed rows with UpdateServer>0. Both true gives 3, which selects every row
		// with UpdateServer>0 whether installed or not.
		nWhereClauseIndex 	= (bOnlyModified ? 1 : 0) + (bIncludeUninstalledApps ? 2 : 0);
		try {
			result = myDB.query(FutureAppsTable.TABLE_NAME, null, sarReadAppsWhereClauses[nWhereClauseIndex], null, null, null, null);
			if (result.moveToFirst()) {
				do {
					readApp				= getAppFromCursor(result);
					// Rows with a null or empty package name are still returned, just without an
					// icon URL.
					if (!TextUtils.isEmpty(readApp.packageName)) {
						readApp.mstrUrlIcon	= "pm://" + readApp.packageName;
					}
					
					retApps.add(readApp);
				} while (result.moveToNext());
			}
		} catch (Exception ex) {
			ACRA.getErrorReporter().handleSilentException(ex);
		} finally {
			if (result != null)
				result.close();
		}
		
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "readApps():  nReadCount=%d", retApps.size());
		
		return retApps;
	}

	/**
	 * Writes every field of the app, overwriting any values stored earlier. Inserts the app if it isn't in the database yet.
	 */
	public static void updateApp(SQLiteDatabase myDB, App app) {
		String			whereClause;
		String[]		whereArgs;
		ContentValues	values;
		
		try {
			// A name that fails the whitelist ends the call silently, and no row is touched or
			// created.
			if (!isPackageNameSanitized(app.packageName)) {
				return;
			}

			whereClause = FutureAppsTable.COL_PACKAGE_NAME + "=?";
			whereArgs	= new String[] {app.packageName};
			values		= getContentValuesFromApp(app);
			
			// Updating first and inserting only when zero rows changed works as an upsert. The
			// insert can reuse the same values because they include the package name column.
			int nUpdatedRowCount = myDB.update(FutureAppsTable.TABLE_NAME, values, whereClause, whereArgs);
			if (nUpdatedRowCount == 0) {
				myDB.insert(FutureAppsTable.TABLE_NAME, null, values);
			}
		} catch (Exception ex) {
			ACRA.getErrorReporter().handleSilentException(ex);
		}
	}
	
	/**
	 * Writes every field of each app, overwriting any values stored earlier.
	 */
	public static void updateApps(SQLiteDatabase myDB, ArrayList<App> arApps) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "updateApps(): ENTER nItemCount=%d",
				arApps.size());
		
		try {
			// All per-app writes share one transaction. updateApp catches its own exceptions, so
			// one failing app does not stop the loop, and the others still commit at
			// setTransactionSuccessful.
			myDB.beginTransaction();
			for (App app : arApps) {
				updateApp(myDB, app);
			}
			myDB.setTransactionSuccessful();
			myDB.endTransaction();

			TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "updateApps(): ENDED transaction");
		} catch (Exception ex) {
			ACRA.getErrorReporter().handleSilentException(ex);
		}
	}
	
	/**
	 * If nOperationCode is 1 then the boolean variable "app.isFavorite" is used, if it's 2 then "app.isHidden" is used and if it's 3
	 * then the "app.comment" string is used.
	 */
	public static void updateAppUserActions(SQLiteDatabase myDB, App app, int nOperationCode) {
		String			whereClause;
		String[]		whereArgs;
		ContentValues	values;
		int				nUpdatedRowCount;
		
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "updateAppUserActions(): ENTER strPackageName=%s nOperationCode=%#08x",
				app.packageName, nOperationCode);

		try {
			if (!isPackageNameSanitized(app.packageName)) {
				return;
			}

			whereClause = FutureAppsTable.COL_PACKAGE_NAME + "=?";
			whereArgs	= new String[] {app.packageName};
			values		= new ContentValues();
			
			// Each code writes exactly one user-editable column. Any code other than 1, 2 or 3
			// writes none of them, so only the UpdateServer value below is written.
			switch (nOperationCode) {
			case 1:
				values.put(FutureAppsTable.COL_IS_FAVORITE, app.isFavorite);
				break;
				
			case 2:
				values.put(FutureAppsTable.COL_IS_HIDDEN, app.isHidden);
				break;
				
			case 3:
				values.put(FutureAppsTable.COL_COMMENT, app.comment);
				break;
			
			default:
				break;
			}
			
			values.put(FutureAppsTable.COL_UPDATE_SERVER, app.needToUpdateServer);
			
			TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "updateAppUserActions(): ATTEMPTING UPDATE");
			
			// Only an existing row is changed. A missing app is logged as an error and is not
			// inserted.
			nUpdatedRowCount = myDB.update(FutureAppsTable.TABLE_NAME, values, whereClause, whereArgs);
			if (nUpdatedRowCount == 0) {
				TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "updateAppUserActions(): ERROR - app doesn't exist in database");
			}
		} catch (Exception ex) {
			ACRA.getErrorReporter().handleSilentException(ex);
		}
	}
	
	/**
	 * Counts the apps that were installed through this application.
	 */
	public static int countInstallsViaUs(SQLiteDatabase myDB) {
		Cursor			result;
		String[]		columns;
		String 			whereClause;
		int				nItemCount;
		
		result		= null;
		nItemCount	= 0;
		
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "countInstallsViaUs(): ENTER");
		
		columns		= new String[] 	{FutureAppsTable.COL_PACKAGE_NAME};
		// Counts rows whose ViaUs column equals exactly 1, using the cursor's row count. The
		// result stays 0 when the query throws.
		whereClause	= FutureAppsTable.COL_IS_VIA_US + "=1";
		try {
			result		= myDB.query(FutureAppsTable.TABLE_NAME, columns, whereClause, null, null, null, null);
			nItemCount	= result.getCount();
			
			TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "countInstallsViaUs(): nItemCount=%d",
					nItemCount);
		} catch (Exception ex) {
			ACRA.getErrorReporter().handleSilentException(ex);
		} finally {
			if (result != null)
				result.close();
		}

		return nItemCount;
	}
	
	/**
	 * Writes run count, addictive, UpdateServer and hidden to an existing row, plus category only
	 * when it is non-null. A null category therefore leaves the stored one unchanged. A missing
	 * row is only logged.
	 */
	private static void updateAppPartial(SQLiteDatabase myDB, App app, boolean bClearServerContexts) {
		String			whereClause;
		String[]		whereArgs;
		ContentValues	values;
		int				nUpdatedRowCount;
		
		try {
			if (!isPackageNameSanitized(app.packageName)) {
				return;
			}

			whereClause = FutureAppsTable.COL_PACKAGE_NAME + "=?";
			whereArgs	= new String[] {app.packageName};
			values		= new ContentValues();
	
			
			if (app.category != null) {
				values.put(FutureAppsTable.COL_CATEGORY, app.category);
			}
			values.put(FutureAppsTable.COL_RUN_COUNT, app.runCount);
			values.put(FutureAppsTable.COL_IS_ADDICTIVE, app.isAddictive);

			values.put(FutureAppsTable.COL_UPDATE_SERVER, app.needToUpdateServer);
			
			// putNull stores SQL NULL, which getAppFromCursor later reads back as a null server
			// context.
			if (bClearServerContexts) {
				values.putNull(FutureAppsTable.COL_SERVER_CONTEXT);
			}
			
			values.put(FutureAppsTable.COL_IS_HIDDEN, app.isHidden);
			
			nUpdatedRowCount = myDB.update(FutureAppsTable.TABLE_NAME, values, whereClause, whereArgs);
			if (nUpdatedRowCount == 0) {
				TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "updateAppPartial(): ERROR - app doesn't exist in database");
			}
		} catch (Exception ex) {
			ACRA.getErrorReporter().handleSilentException(ex);
		}
	}
	
	/**
	 * Updates the category, run count, addictive, update-server and hidden fields of existing apps.
	 * 
	 * @param bClearServerContexts		When true, the server_context field of each updated app is cleared.
	 */
	public static void updateAppsPartial(SQLiteDatabase myDB, ArrayList<App> arApps, boolean bClearServerContexts) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "updateAppsPartial(): ENTER nItemCount=%d bClearServerContexts=%b",
				arApps.size(), bClearServerContexts);
		
		try {
			// Uses the same one-transaction pattern as updateApps. updateAppPartial swallows its
			// own errors, so the batch commits whichever writes succeeded.
			myDB.beginTransaction();
			for (App app : arApps) {
				updateAppPartial(myDB, app, bClearServerContexts);
			}
			myDB.setTransactionSuccessful();
			myDB.endTransaction();

			TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "updateAppsPartial(): ENDED transaction");
		} catch (Exception ex) {
			ACRA.getErrorReporter().handleSilentException(ex);
		}
	}
	
	/**
	 * Update the name of an application.
	 */
	public static void updateAppName(SQLiteDatabase myDB, App app) {
		String			whereClause;
		String[]		whereArgs;
		ContentValues	values;
		int				nUpdatedRowCount;
		
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "updateAppName(): ENTER strPackageName=%s", app.packageName);
		
		try {
			if (!isPackageNameSanitized(app.packageName)) {
				return;
			}

			whereClause = FutureAppsTable.COL_PACKAGE_NAME + "=?";
			whereArgs	= new String[] {app.packageName};
			values		= new ContentValues();
			
			// Only the Name column changes. If the row is absent, the update counts zero rows and
			// only an error is logged.
			values.put(FutureAppsTable.COL_NAME, app.name);
			
			nUpdatedRowCount = myDB.update(FutureAppsTable.TABLE_NAME, values, whereClause, whereArgs);
			if (nUpdatedRowCount == 0) {
				TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "updateAppName(): ERROR - app doesn't exist in database");
			}
		} catch (Exception ex) {
			ACRA.getErrorReporter().handleSilentException(ex);
		}
	}
	
	/**
	 * Renames each app in turn through updateAppName. Unlike the other batch writers it opens no
	 * transaction, so each update commits on its own.
	 */
	public static void updateAppsNames(SQLiteDatabase myDB, ArrayList<App> arApps) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "updateAppsNames(): ENTER nItemCount=%d",
				arApps.size());
		
		for (App app : arApps) {
			updateAppName(myDB, app);
		}
	}
	
	/**
	 * Each call inserts a new install_tracker row linking the package name to the server context;
	 * findAndClearMarketApp later reads and removes these rows. An insert failure is reported and
	 * otherwise ignored.
	 */
	public static void putMarketApp(SQLiteDatabase myDB, String strServerContext, String strPackageName) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "putMarketApp(): ENTER strServerContext=%s strPackageName=%s",
				strServerContext, strPackageName);
		
		ContentValues args = new ContentValues();
		args.put("server_context", strServerContext);
		args.put("pname", strPackageName);
		try {
			myDB.insert("install_tracker", null, args);
		} catch (Exception ex) {
			ACRA.getErrorReporter().handleSilentException(ex);
		}
	}
	
	/**
	 * @return NULL if a match isn't found, otherwise it contains the server_context field from the install_tracker table.
	 */
	public static String findAndClearMarketApp(SQLiteDatabase myDB, String strPackageName) {
		Cursor 			res;
		String[]		columns;
		String			retValue;
		boolean			bFoundMatch;
		String			strWhereClause;
		String[]		strarWhereArgs;
		
		res			= null;
		retValue	= null;
		bFoundMatch	= false;
		
		columns			= new String[] 	{"server_context"};
		strWhereClause	= "pname=?";
		strarWhereArgs	= new String[] 	{strPackageName};
		try {
			// When several rows share the package name, only the context of the first returned row
			// is read.
			res = myDB.query("install_tracker", columns, strWhereClause, strarWhereArgs, null, null, null);
			if (res.moveToFirst()) {
				retValue	= res.getString(0);
				bFoundMatch	= true;
			}
		} catch (Exception ex) {
			ACRA.getErrorReporter().handleSilentException(ex);
		} finally {
			if (res != null)
				res.close();
		}

		// The delete runs only after a match was found and the cursor was closed. It removes every
		// install_tracker row for the package, so a later call finds nothing unless putMarketApp
		// adds the package again.
		if (bFoundMatch) {
			try {
				myDB.delete("install_tracker", strWhereClause, strarWhereArgs);
			} catch (Exception ex) {
				ACRA.getErrorReporter().handleSilentException(ex);
			}
		}
		
		return retValue;
	}
	
	/**
	 * Sets UpdateServer to 1 on every App row and returns 0 on success. It returns -1 if the
	 * update throws; unlike the other methods, this failure is not reported to ACRA.
	 */
	public static int markUpdateServerOnAll(SQLiteDatabase myDB) {
		ContentValues	args;
		
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "markUpdateServerOnAll(): ENTER");
		
		try {
			args = new ContentValues();
			args.put(FutureAppsTable.COL_UPDATE_SERVER, 1);
	
			myDB.update(FutureAppsTable.TABLE_NAME, args, null, null);
		} catch (Exception ex) {
			return -1;
		}
			
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "markUpdateServerOnAll(): EXIT");
		
		return 0;
	}
	
	/**
	 * Returns true only when the whole name matches sPackageNamePattern: for example, "a.b_c1"
	 * passes, while "a-b" and "" fail. It catches nothing itself; its callers invoke it inside
	 * their own try blocks.
	 */
	public static boolean isPackageNameSanitized(String packageName) {
		Matcher matcher;
		boolean result;
		
		matcher	= sPackageNamePattern.matcher(packageName);
		result	= matcher.matches();
		
		return result;
	}
	
	/**
	 * Builds an App from the cursor's current row. Each column is looked up with
	 * getColumnIndexOrThrow, so the cursor must include every App column, as the all-column
	 * queries in readApp and readApps do. A missing column throws to the caller's handler.
	 */
	private static App getAppFromCursor(Cursor cursor) {
		App			retApp;	
		
		String 		strServerContext;
		String 		strPackageName;
		String 		strName;
		String 		strIconName;
		String 		strCategory;
		String 		strComment;
		int			nIsFavoriteInt;
		int			nIsAddictiveInt;
		int			nIsHiddenInt;
		boolean		bIsFavorite;
		boolean		bIsAddictive;
		boolean		bIsHidden;
		boolean		bIsViaUs;
		int			nUninstalledInt;
		boolean		bUninstalled;
		int			nRunCount;
		int			nUpdateServer;
		long		lFirstTimeInst;
		int			nVersionCode;
		int			nAppInfoFlags;
		
		strServerContext	= cursor.getString(cursor.getColumnIndexOrThrow(FutureAppsTable.COL_SERVER_CONTEXT));
		strPackageName		= cursor.getString(cursor.getColumnIndexOrThrow(FutureAppsTable.COL_PACKAGE_NAME));
		strName				= cursor.getString(cursor.getColumnIndexOrThrow(FutureAppsTable.COL_NAME));
		strIconName			= cursor.getString(cursor.getColumnIndexOrThrow(FutureAppsTable.COL_ICON_NAME));
		strCategory			= cursor.getString(cursor.getColumnIndexOrThrow(FutureAppsTable.COL_CATEGORY));
		strComment			= cursor.getString(cursor.getColumnIndexOrThrow(FutureAppsTable.COL_COMMENT));
		
		nUninstalledInt		= cursor.getInt(cursor.getColumnIndexOrThrow(FutureAppsTable.COL_UNINSTALLED));
		// Each integer flag becomes false when 0 and true for any other value.
		bUninstalled		= (nUninstalledInt == 0) ? false : true;
		nRunCount			= cursor.getInt(cursor.getColumnIndexOrThrow(FutureAppsTable.COL_RUN_COUNT));
		nIsFavoriteInt		= cursor.getInt(cursor.getColumnIndexOrThrow(FutureAppsTable.COL_IS_FAVORITE));
		bIsFavorite			= (nIsFavoriteInt == 0) ? false : true;
		nIsAddictiveInt		= cursor.getInt(cursor.getColumnIndexOrThrow(FutureAppsTable.COL_IS_ADDICTIVE));
		bIsAddictive		= (nIsAddictiveInt == 0) ? false : true;
		nIsHiddenInt		= cursor.getInt(cursor.getColumnIndexOrThrow(FutureAppsTable.COL_IS_HIDDEN));
		bIsHidden			= (nIsHiddenInt == 0) ? false : true;
		
		bIsViaUs			= (cursor.getInt(cursor.getColumnIndexOrThrow(FutureAppsTable.COL_IS_VIA_US)) != 0);
		nUpdateServer		= cursor.getInt(cursor.getColumnIndexOrThrow(FutureAppsTable.COL_UPDATE_SERVER));
		lFirstTimeInst		= cursor.getLong(cursor.getColumnIndexOrThrow(FutureAppsTable.COL_FIRST_TIME_INSTALLED));
		
		nVersionCode		= cursor.getInt(cursor.getColumnIndexOrThrow(FutureAppsTable.COL_VERSION_CODE));
		nAppInfoFlags		= cursor.getInt(cursor.getColumnIndexOrThrow(FutureAppsTable.COL_APPLICATION_INFO_FLAGS));

		retApp = new App(strServerContext, strName, strPackageName, strIconName, strCategory,
				strComment, bIsFavorite, bIsAddictive, nRunCount, bUninstalled, bIsViaUs, nUpdateServer,
				bIsHidden, lFirstTimeInst);
		
		// Version code and application-info flags are not constructor arguments, so they are set
		// on the new object afterwards.
		retApp.nVersionCode			= nVersionCode;
		retApp.nApplicationInfoFlags	= nAppInfoFlags;
		
		
		return retApp;
	}
	
	/**
	 * Maps every stored App field to its column for a full write, the reverse of getAppFromCursor.
	 * The derived icon URL is left out.
	 */
	private static ContentValues getContentValuesFromApp(App app) {
		ContentValues	retArgs;
		
		retArgs = new ContentValues();
		retArgs.put(FutureAppsTable.COL_SERVER_CONTEXT,		app.mstrServerContext);
		retArgs.put(FutureAppsTable.COL_PACKAGE_NAME,		app.packageName);
		retArgs.put(FutureAppsTable.COL_NAME,				app.name);
		retArgs.put(FutureAppsTable.COL_ICON_NAME,			app.iconFilename);
		retArgs.put(FutureAppsTable.COL_CATEGORY,			app.category);
		retArgs.put(FutureAppsTable.COL_COMMENT,			app.comment);
		
		retArgs.put(FutureAppsTable.COL_UNINSTALLED,		app.uninstalled);
		retArgs.put(FutureAppsTable.COL_RUN_COUNT,			app.runCount);
		// Favorite and addictive are written as 1 or 0 here, and getAppFromCursor reads any
		// non-zero value back as true.
		retArgs.put(FutureAppsTable.COL_IS_FAVORITE,		(app.isFavorite ? 1 : 0));
		retArgs.put(FutureAppsTable.COL_IS_ADDICTIVE,		(app.isAddictive ? 1 : 0));
		retArgs.put(FutureAppsTable.COL_IS_HIDDEN,			app.isHidden);
		
		retArgs.put(FutureAppsTable.COL_IS_VIA_US,			app.viaUs);
		retArgs.put(FutureAppsTable.COL_UPDATE_SERVER,		app.needToUpdateServer);
		retArgs.put(FutureAppsTable.COL_FIRST_TIME_INSTALLED,	app.firstTimeInstalled);
		retArgs.put(FutureAppsTable.COL_VERSION_CODE, 		app.nVersionCode);
		retArgs.put(FutureAppsTable.COL_APPLICATION_INFO_FLAGS,	app.nApplicationInfoFlags);
		
		
		return retArgs;
	}
}
