package com.torvirix.apprec.cart;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Table definitions and other properties for the table in apps in cart database.
 */
public class AppsInCartTable implements BaseColumns {
	
	/**
	 * The content URI for this table.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AppsInCartProvider.AUTHORITY);
	
	/**
	 * The MIME type of {@link #CONTENT_URI} providing a directory of entities.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/appsInCart";
	
	/**
	 * The MIME type of a {@link #CONTENT_URI} sub-directory of a single entity.
	 */
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/appInCart";
	
	/**
	 * The name of the table when using a SQLiteDatabase
	 */
	public static final String TABLE_NAME = "appsInCart";
	
	/**
	 * The path segment appended to CONTENT_URI. It must stay equal to TABLE_NAME, because the
	 * provider's UriMatcher matches on TABLE_NAME.
	 */
	public static final String TWIG_APPS_IN_CART = TABLE_NAME;
	
	// Columns from AppsInCartTable
	public static final String COL_TITLE = "title";
	/**
	 * Stored names differ from the constant names, e.g. "pname", "url", "stats_bundle". Existing
	 * databases keep whatever names they were created with, so a changed value also needs a
	 * migration.
	 */
	public static final String COL_PACKAGE_NAME = "pname";
	public static final String COL_DESCRIPTION = "description";
	public static final String COL_URL_ICON = "url";
	public static final String COL_URL_DOWNLOAD = "url_download";
	public static final String COL_URL_DOWNLOAD_FALLBACK = "url_download_fallback";
	public static final String COL_PRICE = "price";
	public static final String COL_CATEGORY = "category";
	public static final String COL_STAR_RATING = "star_rating";
	public static final String COL_TEASER = "teaser";
	public static final String COL_ICON = "fk_image_icon";
	public static final String COL_APP_TYPE = "app_type";
	public static final String COL_CREATED_AT = "created_at";
	public static final String COL_UPDATED_AT = "updated_at";
	public static final String COL_SERVER_CONTEXT = "stats_bundle";
	public static final String COL_DOWNLOAD_MODE = "download_mode";
	
	/**
	 * Still created by onCreate and by the version 2 upgrade. Dropping it means changing both.
	 */
	public static final String COL_UI_PATH_SOURCE_DEPRECATED = "ui_path_source";
}
