/*
 * Deletes files from the app's cache directory in one of two ways. One way matches filenames
 * against the PREFIX constants, which tag each kind of cached file. The other keeps a count of
 * files, ordered by modification time. Both act only on the entries returned by listFiles on the
 * cache directory. The prefix wipe can also ask HttpDownloadManager to drop its own entries for
 * the same prefixes.
 */
package com.torvirix.common.util;

import android.content.Context;

import com.torvirix.common.http.HttpDownloadManager;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class CacheWiper {

	private static final String MODULE_NAME = "CacheWiper";

	public static final String PREFIX_APP_ICON = "app_";
	public static final String PREFIX_PROFILE_ICON = "prf_";
	public static final String PREFIX_USER_ICON = "usr_";
	public static final String PREFIX_WIDGET_ICON = "rcm_";
	public static final String PREFIX_SCREENSHOT_THUMBNAIL_ICON = "sst_";
	public static final String PREFIX_SCREENSHOT_FULL_ICON = "ssf_";

	// Cached data cleanup
	public static void wipeAllMatchingPrefix(Context context, boolean bUpdateDownloadManager, final String[] arPrefixes) {
		File cache = context.getCacheDir();
		File[] arFiles = cache.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String strFilename) {
				boolean bMatch = false;

				for(String strPrefix : arPrefixes) {
					if (strFilename.startsWith(strPrefix)) {
						bMatch = true;
						break;
					}
				}

				return bMatch;
			}
		});

		for (File file : arFiles) {
			file.delete();
		}

		if (bUpdateDownloadManager) {
			HttpDownloadManager managerDownload = HttpDownloadManager.getInstance();
			managerDownload.removeAllMatchingPrefix(arPrefixes);
		}
	}

	public static void wipeConditional(Context context, int nFilesToKeepCount, final String strExcludePrefix) {
		File cache = context.getCacheDir();
		List<File> lstSortedFiles = new LinkedList<File>();

		File[] arFiles = cache.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String strFilename) {
				// Files starting with strExcludePrefix never enter the list, so this method never
				// deletes them.
				boolean bMatch = !strFilename.startsWith(strExcludePrefix);
				return bMatch;
			}
		});

		for (File file : arFiles) {
			lstSortedFiles.add(file);
		}

		// 12 * 60 * 60 * 1000 = 43,200,000 ms, which is small enough for the int multiplication to
		// finish before it widens to long.
		final long c_nMillisInTwelveHours = 1000 * 60 * 60 * 12;

		final long nTimeNow = System.currentTimeMillis();
		final long nTimeYesterday = nTimeNow - c_nMillisInTwelveHours;

		Collections.sort(lstSortedFiles, new Comparator<File>() {
			@Override
			public int compare(File file1, File file2) {
				long nLastModified1 = file1.lastModified();
				long nLastModified2 = file2.lastModified();

				// Files older than twelve hours are treated as the newest,
				// so they sort to the tail of the queue
				if (nLastModified1 < nTimeYesterday) {
					nLastModified1 = nTimeNow;
				}

				if (nLastModified2 < nTimeYesterday) {
					nLastModified2 = nTimeNow;
				}

				return (int) (nLastModified1 - nLastModified2);
			}
		});

		// Counting is 1-based after the pre-increment. With nFilesToKeepCount 3 and five files,
		// the files at counters 3, 4 and 5 are deleted, so the first two in sorted order survive:
		// recent files, oldest first. Stale files sort last and are deleted whenever the list is
		// long enough to reach them.
		int nFileCounter = 0;
		for (File file : lstSortedFiles) {
			if (++nFileCounter >= nFilesToKeepCount) {
				file.delete();
			}
		}
	}
}
