package com.torvirix.apprec.model;

import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import com.torvirix.apprec.R;

import java.io.InputStream;

/**
 * An helper class for Wallpaper specific actions
 *
 */
public class WallpaperHelper {

    /**
     * Will start downloading the file at the given URL.
     * Will return an ID number to be used to track the progress of the download.
     * @param context
     * @param strUrlWallpaper
     * @return
     */
    public static long startDownload (Context context, String strUrlWallpaper) {

        // Initiate download
        //
        DownloadManager dm =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uriWallpaper = Uri.parse(strUrlWallpaper);
        final Resources res = context.getResources();
        CharSequence csTitle = res.getText(R.string.label_downloading_wallpaper_title);
        CharSequence csDescription = res.getText(R.string.label_downloading_wallpaper_desc);
		DownloadManager.Request request = new DownloadManager.Request(uriWallpaper);
		request.setAllowedOverRoaming(true);
		request.setTitle(csTitle);
		request.setDescription(csDescription);
		request.setVisibleInDownloadsUi(false);
        long downloadId = dm.enqueue(request);

        return downloadId;
    }

	private static void setWallpaper(Context context, Uri uriWallpaper) {

		// Read the file
        WallpaperManager wm = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
 		ContentResolver contentResolver = context.getContentResolver();
		try {
			InputStream is = contentResolver.openInputStream(uriWallpaper);
			try {
				wm.setStream(is);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			// Failure to set the wallpaper is ignored.
		}


    }

    /**
     * Set wallpaper if the given download completed successfully.
     * @param context
     * @param nDownloadId
     */
	public static void setWallpaperIfSuccessfullyDownloaded (Context context, long nDownloadId) {

        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(nDownloadId);
        Cursor cursor = dm.query(query);
        if (cursor.moveToFirst()) {

            int nColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(nColumnIndex)) {

                nColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
                String strLocalUri = cursor.getString(nColumnIndex);
                Uri uriWallpaper = Uri.parse(strLocalUri);
                WallpaperHelper.setWallpaper(context, uriWallpaper);
            }
        }
        cursor.close();

    }

}
