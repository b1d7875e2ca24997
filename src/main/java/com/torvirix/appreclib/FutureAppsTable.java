/*
 * Names the App table and its columns, with the package name serving as each row's key. Database
 * uses these constants in all of its App-table queries and writes. The class also inherits the _ID
 * and _COUNT names from BaseColumns.
 */
package com.torvirix.appreclib;

import android.provider.BaseColumns;

public class FutureAppsTable implements BaseColumns {
	/*
	 * For apps, COL_PACKAGE_NAME is the unique identifier.
	 */
	public static final String TABLE_NAME					= "App";

	public static final String COL_SERVER_CONTEXT			= "server_context";
	public static final String COL_PACKAGE_NAME				= "PackageName";
	public static final String COL_NAME						= "Name";
	public static final String COL_ICON_NAME				= "IconName";
	/**
	 * This value is the literal SQL column name used in every category read and write in Database.
	 */
	public static final String COL_CATEGORY					= "Cateogry";
	public static final String COL_COMMENT					= "Comment";
	public static final String COL_UNINSTALLED				= "Uninst";
	public static final String COL_RUN_COUNT				= "RunCount";
	public static final String COL_IS_FAVORITE				= "IsFavorite";
	public static final String COL_IS_ADDICTIVE				= "IsAddictive";
	public static final String COL_IS_HIDDEN				= "Hidden";
	public static final String COL_IS_VIA_US				= "ViaUs";
	public static final String COL_UPDATE_SERVER			= "UpdateServer";
	public static final String COL_FIRST_TIME_INSTALLED		= "FirstTimeInst";
	public static final String COL_VERSION_CODE				= "VersionCode";
	public static final String COL_APPLICATION_INFO_FLAGS	= "AppInfoFlags";
}
