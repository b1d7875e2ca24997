/*
 * Forwards four host lifecycle callbacks, one to one, to the matching static HttpDownloadManager
 * calls.
 */
package com.torvirix.appreclib;

import com.torvirix.common.http.HttpDownloadManager;

public class HttpDownloadLifecycle {
	
	public static void onCreate() {
		HttpDownloadManager.init();
	}
	
	public static void onPause() {
		HttpDownloadManager.pause();
	}
	
	public static void onResume() {
		HttpDownloadManager.resume();
	}
	
	public static void onDestroy() {
		HttpDownloadManager.destroy();
	}

}
