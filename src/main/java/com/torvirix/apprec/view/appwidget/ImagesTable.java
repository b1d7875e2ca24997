/*
 * Names the images table, its columns, and the content URI and MIME types that ImagesProvider
 * serves for it.
 */
package com.torvirix.apprec.view.appwidget;

import android.net.Uri;
import android.provider.BaseColumns;

public class ImagesTable implements BaseColumns {

    public static final Uri CONTENT_URI =
            Uri.parse("content://" + ImagesProvider.AUTHORITY);
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/image";
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/images";

    public static final String TWIG_IMAGES = "images";
    /**
     * The same string is the path segment ImagesProvider matches and the SQL table name; this
     * table's _id is what apps rows store in fk_image_icon.
     */
    public static final String TABLE_NAME = TWIG_IMAGES;

    public static final String COL_PATH = "path";
    public static final String COL_URL = "url";
    public static final String COL_CREATED_AT = "created_at";
    public static final String COL_UPDATED_AT = "updated_at";
    public static final String COL_FETCHED = "fetched";

}
