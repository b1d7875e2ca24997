/*
 * URI, MIME types and path segment for RecommsProvider; no SQL table name is given, because
 * recomms is a join.
 */
package com.torvirix.apprec.view.appwidget;

import android.net.Uri;
import android.provider.BaseColumns;

public class RecommsTable implements BaseColumns {

    public static final Uri CONTENT_URI =
            Uri.parse("content://" + RecommsProvider.AUTHORITY);
    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/recomm";
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/recomms";

    public static final String TWIG_RECOMMS = "recomms";

}
