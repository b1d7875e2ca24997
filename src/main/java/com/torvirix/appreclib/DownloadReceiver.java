/*
 * Handles download-manager broadcasts, acting only on a completed download by passing its id to
 * WallpaperHelper. Every other action, including a click on the notification, returns at once.
 */
package com.torvirix.appreclib;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torvirix.apprec.model.WallpaperHelper;
import com.torvirix.common.util.TiBroadcastReceiver;

public class DownloadReceiver  extends TiBroadcastReceiver {
	private static final String		MODULE_NAME		= "DownloadReceiver";
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		final String strAction;
		Bundle bundleExtras;
		
		strAction		= intent.getAction();
		bundleExtras	= intent.getExtras();
		if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(strAction)) {
			if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(strAction)) {
				// A click on the download notification needs no handling.
			}
					
			return;
		}

		// The id defaults to 0 when the extra is absent. WallpaperHelper decides whether that
		// download succeeded and what to do with it.
		long nDownloadId = bundleExtras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		WallpaperHelper.setWallpaperIfSuccessfullyDownloaded(context, nDownloadId);
	}
}
