/*
 * Does the same single-file download as HttpDownloadTask, but on a plain Thread. run computes the
 * result and passes it straight to the listener on this background thread. If the final file
 * already exists and forceRedownload is false, its path is returned without any network access.
 * Otherwise the body is always freshly downloaded to "<name>.tmp", retried, optionally checked as
 * a bitmap, and renamed to the final name. Unlike HttpDownloadTask, it keeps no error count,
 * leaves a failed temp file on disk, and logs through TiLog. HttpDownloadManager starts one of
 * these per queued request.
 */
package com.torvirix.common.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torvirix.common.util.TiLog;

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

public class HttpDownloadThread extends Thread {

	/**
	 * Defaults: a 7500 ms timeout for both connecting and reading, and up to 3 attempts.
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

	private OnResultListener mListener;
	/**
	 * Set by the constructor and read once by run.
	 */
	private Params mParams;
	
	public interface OnResultListener {
		public void onResult(String strFilename);
	}

	public HttpDownloadThread(Params params) {
		mParams = params;
	}
	
	/**
	 * The listener is called on this download thread, not on the main thread.
	 */
	@Override
	public void run() {
		String res = doInBackground(mParams);
		onPostExecute(res);
	}

	private static final String MODULE_NAME = "HttpDownloadThread";
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	
	/**
	 * For example ("/c", "a.png", false) gives "/c/a.png", and true gives "/c/a.png.tmp".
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
	 * The existing-file shortcut checks the final path. If "/c/a.png" exists and forceRedownload
	 * is false, that path is returned at once.
	 */
	protected String doInBackground(Params params) {
		// The destination file, while being downloaded, is a temp file.
		String strTmpFilePath = getCacheFilePath(params.destinationFolder, params.filename, true);
		String strRealFilePath = getCacheFilePath(params.destinationFolder, params.filename, false);
		
		String strUrl = params.url;
		int nTimeout = params.timeout;
		int nMaxRetries = params.retries;
		boolean bForceDownload = params.forceRedownload;
		boolean bVerifyBitmap = params.forceCheckAsBitmap;
		mListener = params.listener;

		if (!bForceDownload && new File(strRealFilePath).exists()) {
			return strRealFilePath;
		}
		// Passing true makes doDownload overwrite any leftover .tmp instead of treating it as a
		// finished download.
		String res = doDownload(strUrl, strTmpFilePath, nTimeout, nMaxRetries, true, bVerifyBitmap);
		// The downloaded file is actually a temp file. If successful, "rename" the file to the actual filename.
		if (res != null) {
			File f = new File(strTmpFilePath);
			boolean success = false;
			try {
				// A false return or an exception leaves success false, which makes the result
				// null.
				success = f.renameTo(new File(strRealFilePath));
			} catch (Exception e) {
				TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "doInBackground(): strUrl=[%s] nTimeout=%d nMaxRetries=%d", strUrl, nTimeout, nMaxRetries);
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
	 * strResult is the final path, or null when the download or the rename failed.
	 */
	protected void onPostExecute(String strResult) {
		if (mListener != null) {
			mListener.onResult(strResult);
		}
	}


	/**
	 * Same retry loop as HttpDownloadTask.doDownload, but a failure only returns null: the file is
	 * neither deleted nor counted. With 0 or fewer retries no attempt is made and null is
	 * returned.
	 */
	public static String doDownload(String strUrl, String strFilePath, int nTimeout, int nMaxRetries, 
			boolean bForceDownload, boolean bVerifyBitmap) {
		boolean bSuccess = false;
		File file = new File(strFilePath);
		if (bForceDownload || !file.exists()) {
			int nRetryCount = 0;
			while (nRetryCount < nMaxRetries) {
				bSuccess = false;
				int res = doDownload(strUrl, strFilePath, nTimeout);
				if (res == 0/* no error. */) {
					if (bVerifyBitmap) {
						// Assume an error if the bitmap cannot be decoded
						Bitmap bmp = null;
						try {
							bmp = BitmapFactory.decodeFile(strFilePath);
							// decodeFile returns null for data it cannot decode, which counts as a
							// failed attempt.
							if (bmp != null) {
								bSuccess = true;
							}
						} catch (Exception e) {
							TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "doDownload(): Exception while decoding bitmap strFilePath=%s", strFilePath);
						}
						if (bSuccess) {
							break;
						}
					} else {
						bSuccess = true;
						break;
					}
				}
				// Reached only by attempts that did not break out of the loop.
				nRetryCount++;
			}
			if (!bSuccess) {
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
		// Returns 0 only for status 200 with the body written to strFilePath; any other status or
		// exception gives -1. A new client is created per call and its connection manager is shut
		// down in finally.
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
			// nTimeout applies separately to the connect phase and to each socket read.
			HttpConnectionParams.setConnectionTimeout(httpparams, nTimeout);
	        HttpConnectionParams.setSoTimeout(httpparams, nTimeout);

			// Send request
			res = httpClient.execute(httpRequest);

			// Check for error statuses
			int status = res.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_OK) {
				// Parse content
				entity = res.getEntity();
				// Opened only after a 200 status, so failed responses leave the file untouched.
				OutputStream os = new FileOutputStream(strFilePath);
				try {
					entity.writeTo(os);
				} finally {
					os.close();
				}
				return 0;
			}
			
		} catch (Exception ex) {
			// The log line records the URL, path and timeout; the exception itself is not passed
			// to the log.
			TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "doDownload(): strUrl=[%s] strFilePath=%s nTimeout=%d", strUrl, strFilePath, nTimeout);
		} finally {	
			try {
				if (entity != null) {
					entity.consumeContent();
				}
			} catch (IOException e) {
			}
			// Shutdown runs on every path, including the early return 0, so no client connections
			// stay open after the call.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		return -1;

	}
	
}
