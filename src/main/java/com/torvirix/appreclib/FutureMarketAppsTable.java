/*
 * Holds the table and column names for the install_tracker table, plus the names of the older
 * MarketAppNew table, which the database upgrade drops.
 */
package com.torvirix.appreclib;

import android.provider.BaseColumns;

public class FutureMarketAppsTable implements BaseColumns
{
	public static final String TABLE_NAME_DEPRECATED = "MarketAppNew";
	public static final String COL_PACKAGE_NAME_DEPRECATED = "PackageName";
	public static final String COL_IS_RECOM_DEPRECATED = "IsRecom";

	public static final String TABLE_NAME = "install_tracker";
	public static final String COL_PACKAGE_NAME = "pname";
	public static final String COL_SERVER_CONTEXT = "server_context";
}
