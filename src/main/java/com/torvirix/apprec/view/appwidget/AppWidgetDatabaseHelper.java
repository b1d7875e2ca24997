/*
 * Defines the widget's SQLite schema: an apps table of recommendations and an images table of icon
 * URLs, local paths and a fetched flag. A new database is created at version 3 with every column
 * in place. An older database is brought up to date by onUpgrade.
 */
package com.torvirix.apprec.view.appwidget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torvirix.common.model.TiBaseDatabaseHelper;

public class AppWidgetDatabaseHelper extends TiBaseDatabaseHelper {
  private static final String MODULE_NAME = "AppWidgetDatabaseHelper";

  private static final String DATABASE_NAME = "appwidget.db";

  private static final int VER_ORIGINAL = 1;

  private static final int VER_02 = 2;

  private static final int DATABASE_VERSION = 3;

  public AppWidgetDatabaseHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    super.onCreate(db);

    createTable(db, "apps", new String[] {
        "_id INTEGER PRIMARY KEY AUTOINCREMENT",
        "pname TEXT",
        "title TEXT",
        "category TEXT",
        "star_rating REAL",
        "price TEXT",
        "teaser TEXT",
        "fk_image_icon INTEGER",
        "app_type INTEGER",
        "app_timespan INTEGER",
        "expiry_gmt INTEGER",
        "created_at INTEGER",
        "updated_at INTEGER",
        "server_context TEXT" });

    createTable(db, "images", new String[] {
        "_id INTEGER PRIMARY KEY AUTOINCREMENT",
        "url TEXT",
        "path TEXT",
        "fetched INTEGER",
        "created_at INTEGER",
        "updated_at INTEGER" });
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int nOldVersion, int nNewVersion) {
    super.onUpgrade(db, nOldVersion, nNewVersion);

    if (nNewVersion > nOldVersion) {
      // Both version 1 and version 2 lack server_context, so either one gets the column added. A
      // fresh install already has it from onCreate.
      if (nOldVersion <= VER_02) {
        try {
          alterAddColumn(db, "apps", "server_context", "TEXT");
        } catch (Exception ex) {
          // A failure is printed and swallowed, so onUpgrade returns normally either way.
          ex.printStackTrace();
        }
      }
    }
  }
}
