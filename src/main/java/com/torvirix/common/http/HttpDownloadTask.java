/*
 * Downloads one URL as an Android AsyncTask. The body is written to "<name>.tmp" in the
 * destination folder, with retries and an optional check that the file decodes as a bitmap. On
 * success the file is renamed to its final name, and the final path or null is passed to the
 * listener in onPostExecute. A static counter records every failed attempt across all tasks. The
 * static doDownload overloads can also be called directly for a synchronous download.
 */
package com.torvirix.common.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpDownloadTask extends AsyncTask<HttpDownloadTask.Params, Void, String> {

	/**
	 * Counts failed download attempts, one per failed retry, across all tasks. It is reached only
	 * through the synchronized static accessors, so concurrent tasks do not lose increments.
	 */
	private static int sErrorCount = 0;

	/**
	 * By default, timeout is 7500 ms, applied to both connecting and reading, and retries allows
	 * up to 3 attempts.
	 */
	public static class Params {
		public String url;
		public String filename;
		public String destinationFolder;
		public boolean forceRedownload = false;
		public boolean forceCheckAsBitmap = false;
		public int timeout = DEFAULT_TIMEOUT;
		public int retries = DEFAULT_RETRIES;
		public OnResultListener listener;
	}

	public static final int DEFAULT_TIMEOUT = 7500;
	public static final int DEFAULT_RETRIES = 3;

	/**
	 * Captured in doInBackground and read in onPostExecute.
	 */
	private OnResultListener mListener;
	
	public interface OnResultListener {
		public void onResult(String strFilename);
	}

	public static synchronized int getErrorCount() {
		return sErrorCount;
	}
	
	public static synchronized void incErrorCount() {
		sErrorCount++;
	}
	
	/**
	 * For example ("/c", "a.png", true) gives "/c/a.png.tmp". "/c/" keeps its single separator.
	 */
	public static String getCacheFilePath(String strCachePath, String strFilename, boolean isTempFile) {
		String strFilePath = strCachePath;
		// Append path separator if necessary
		if (!strFilePath.endsWith(File.separator)) {
			strFilePath += File.separatorChar;
		}
		strFilePath += strFilename;
		if (isTempFile) {
			strFilePath += ".tmp";
		}
		return strFilePath;
	}
	
	/**
	 * Only params[0] is used. The final file's existence is not checked here. The existence check
	 * inside doDownload applies to the .tmp path, so an existing .tmp is renamed without a
	 * download unless forceRedownload is set.
	 */
	@Override
	protected String doInBackground(Params... params) {
		// The destination file, while being downloaded, is a temp file.
		String strTmpFilePath = getCacheFilePath(params[0].destinationFolder, params[0].filename, true);
		// The final path is computed up front; it replaces the temp path in the result only if the
		// rename succeeds.
		String strRealFilePath = getCacheFilePath(params[0].destinationFolder, params[0].filename, false);
		
		String strUrl = params[0].url;
		int nTimeout = params[0].timeout;
		int nMaxRetries = params[0].retries;
		boolean bForceDownload = params[0].forceRedownload;
		boolean bVerifyBitmap = params[0].forceCheckAsBitmap;
		mListener = params[0].listener;

		String res = doDownload(strUrl, strTmpFilePath, nTimeout, nMaxRetries, bForceDownload, bVerifyBitmap);
		// The downloaded file is actually a temp file. If successful, "rename" the file to the actual filename.
		if (res != null) {
			File f = new File(strTmpFilePath);
			boolean success = false;
			try {
				success = f.renameTo(new File(strRealFilePath));
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (!success) {
				// Failed renaming file
				res = null;
			} else {
				res = strRealFilePath;
			}
		}
		return res;
	}
	
	/**
	 * AsyncTask runs this on the main thread with doInBackground's result: the final path, or null
	 * on failure.
	 */
	@Override
	protected void onPostExecute(String strResult) {
		super.onPostExecute(strResult);
		if (mListener != null) {
			mListener.onResult(strResult);
		}
	}

	/**
	 * Makes up to nMaxRetries attempts and stops at the first one that succeeds and, if requested,
	 * decodes as a bitmap. With 0 or fewer retries nothing is tried, the file is deleted and null
	 * is returned. For example, with 3 retries, a network failure followed by an undecodable body
	 * and then a good one adds 2 to the error count and returns the path.
	 */
	public static String doDownload(String strUrl, String strFilePath, int nTimeout, int nMaxRetries, 
			boolean bForceDownload, boolean bVerifyBitmap) {
		boolean bSuccess = false;
		File file = new File(strFilePath);
		if (bForceDownload || !file.exists()) {
			int nRetryCount = 0;
			while (nRetryCount < nMaxRetries) {
				// Reset on each attempt so that an earlier result cannot carry over into this one.
				bSuccess = false;
				int res = doDownload(strUrl, strFilePath, nTimeout);
				if (res == 0/* no error. */) {
					if (bVerifyBitmap) {
						// Assume an error if the bitmap cannot be decoded
						Bitmap bmp = null;
						try {
							bmp = BitmapFactory.decodeFile(strFilePath);
							if (bmp != null) {
								bSuccess = true;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						if (bSuccess) {
							break;
						}
					} else {
						bSuccess = true;
						break;
					}
				}
				// Reached only when the attempt did not break out, so only failed attempts are
				// counted.
				incErrorCount();
				nRetryCount++;
			}
			if (!bSuccess) {
				// Removes any partial or undecodable file, so a later call does not treat it as
				// done through the exists check.
				file.delete();
				strFilePath = null;
			}
		}
		return strFilePath;
	}

	/**
	 * Downloads a file synchronously.
	 * 
	 * @param strUrl
	 * @param strFilePath
	 * @param nTimeout
	 * @return 0 success, -1 error.
	 */
	public static int doDownload(String strUrl, String strFilePath, int nTimeout) {
		// Returns 0 only for status 200 with the body fully written; any other status or exception
		// gives -1. Each call builds its own client and shuts down its connection manager in
		// finally.
		HttpResponse res;
		HttpEntity entity = null;
		HttpClient httpClient = null;

		try {
			// Build url
			URL parsedUrl = new URL(strUrl);
			URI uri = parsedUrl.toURI();
			HttpGet httpRequest = new HttpGet(uri);
			
			// Connect
			httpClient = new DefaultHttpClient();  
			
			HttpParams httpparams = httpClient.getParams();
	        HttpConnectionParams.setSocketBufferSize(httpparams, 8192);
			// The same nTimeout limits both the connect phase and each socket read.
			HttpConnectionParams.setConnectionTimeout(httpparams, nTimeout);
	        HttpConnectionParams.setSoTimeout(httpparams, nTimeout);

			// Send request
			res = httpClient.execute(httpRequest);

			// Check for error statuses
			int status = res.getStatusLine().getStatusCode();
			// The file is opened only for status 200, so other statuses leave any existing file as
			// it was.
			if (status == HttpStatus.SC_OK) {
				// Parse content
				entity = res.getEntity();
				OutputStream os = new FileOutputStream(strFilePath);
				try {
					entity.writeTo(os);
				} finally {
					// Closing in finally releases the file handle even when writeTo throws; the
					// exception then falls through to the -1 return.
					os.close();
				}
				return 0;
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {	
			try {
				if (entity != null) {
					entity.consumeContent();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		return -1;

	}
}
