/*
 * Sends JSON POST requests on a shared three-thread pool and hands the parsed JSON reply to an
 * HttpPostCallback, optionally showing a progress dialog on a parent Activity meanwhile. post()
 * stamps the message with the app version and retries with a timeout that grows by the backoff on
 * each attempt. It then dismisses the dialog and calls setResult followed by processResult.
 * Replies are read by getResultAsString into one of three static buffers chosen from the pool
 * thread's name. The server prefix and app version are static, shared by every instance and by
 * HttpGetHelper.
 */
package com.torvirix.common.http;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.torvirix.common.R;
import com.torvirix.common.util.SafeProgressDialog;
import com.torvirix.common.util.TiLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPostHelper {

	//------------------------------------------------------------------------------------------
	//------------------------------------------------------- Public constants and statics
	//------------------------------------------------------------------------------------------

	public static final int DEFAULT_RETRY_COUNT = 3;
	/**
	 * Milliseconds added per retry by post(); passed with DEFAULT_TIMEOUT, the attempts get 15000,
	 * 17500 and 20000 ms.
	 */
	public static final int DEFAULT_BACKOFF = 2500;
	public static final int DEFAULT_TIMEOUT = 15000;
	
	public static final String SERVER_PRODUCTION = "http://client.example/ap";
	public static final String ENCODING_UTF8 = "utf-8";

	//------------------------------------------------------------------------------------------
	//----------------------------------------------------------------------- Private statics
	//------------------------------------------------------------------------------------------

	private static final String MODULE_NAME = "Comm";

	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

	private static final String ENCODING_GZIP = "gzip";

	private static final int DEFAULT_BUFFER_SIZE = 8192;
	
	private static final String SERVER_PARAM_VERSION = "ver";
	private static final String SERVER_PARAM_RETRY = "retry";

	private static final String SERVER_NAME = SERVER_PRODUCTION;
	
    /**
     * Largest response body read, 131072 bytes; each pool thread owns one buffer of this size, all
     * allocated when the class loads.
     */
    private static final int MAX_MESSAGE_LEN = 128 * 1024;
    private static final int MAX_THREADS_COUNT = 3;    
    
	//------------------------------------------------------------------------------------------
	//------------------------------------------------------- Private globals and attributes
	//------------------------------------------------------------------------------------------

	private SafeProgressDialog mPd;
	/**
	 * Cached server prefix: null until getServerName or setServerName sets it, then shared by the
	 * whole process.
	 */
	private static String s_strServerName = null;
	/**
	 * Sent as the "ver" field; starts at 20 and is overwritten with the package versionCode by
	 * each constructor.
	 */
	private static int APP_VERSION = 20;
	/**
	 * One buffer per pool thread, indexed in getResultAsString by the thread's trailing sequence
	 * number minus one.
	 */
	private static final byte [][] sarInputBuffers = new byte [MAX_THREADS_COUNT][MAX_MESSAGE_LEN];
	private static final ExecutorService sExecutorService = Executors.newFixedThreadPool( MAX_THREADS_COUNT );
	
	public HttpPostHelper( Context context ) {
		// Called so the server name is cached before post() reads s_strServerName directly.
		getServerName( context );
		
		try {
			String strPackageName = context.getPackageName();
			PackageInfo pi = context.getPackageManager().getPackageInfo( strPackageName, 0 );
			APP_VERSION = pi.versionCode;
		} catch( PackageManager.NameNotFoundException e ) {}
	}

	/**
	 * Affects later post() calls; HttpGetHelper instances already built keep the name they read.
	 */
	public static void setServerName( String strServerName ) {
		TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "Default server overriden with: %s", strServerName );
		s_strServerName = strServerName;
	}
	
	/**
	 * Resolved once, from the "text_server" preference, falling back to the built-in server when
	 * that is absent or empty or no context is given; later calls return the cache and ignore the
	 * context.
	 */
	public static String getServerName( Context context ) {
		if( s_strServerName == null ) {
			if( context != null ) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
				s_strServerName = prefs.getString( "text_server", SERVER_NAME );
				if( TextUtils.isEmpty( s_strServerName ) ) {
					s_strServerName = SERVER_NAME;
				}
			} else {
				s_strServerName = SERVER_NAME;
			}
			TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "Server is: %s", s_strServerName );			
		}
		return s_strServerName;
	}
	
	//------------------------------------------------------------------------------------------
	//----------------------------------- Implementation of the synchronous comm implementation
	//------------------------------------------------------------------------------------------

	private JSONObject doHttpPostNew(
			String strServerName,
			String strPartialURL,
			JSONObject postData,
			int nTimeout,
			int nRetryCount ) {

		JSONObject jsonResponse = null;
		HttpClient hc = null;
		// A null server makes strPartialURL the full URL, which is what happens if post() runs
		// before any server name was cached.
		final String strURL = ( strServerName == null ) ? strPartialURL : strServerName + strPartialURL;
		try {
			HttpPost httpRequest = new HttpPost( new URL( strURL ).toURI() );
			// Requests gzip; getResultAsStream unwraps the body only when the response declares
			// it.
			httpRequest.addHeader( "Accept-Encoding", ENCODING_GZIP );

			final String strPostData = postData.toString();
			if( nRetryCount == 0 ) {
				TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, 
						">>> [%s] %s", strPartialURL, TiLog.getMessageExcerpt( strPostData ) );
			} else {
				TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, 
						">>> [%s] RETRY=%d %s", strPartialURL, nRetryCount, TiLog.getMessageExcerpt( strPostData ) );			    
			}
			// getBytes() encodes with the platform default charset.
			ByteArrayEntity httpEntity = new ByteArrayEntity( strPostData.getBytes() );
			httpEntity.setContentType( "application/json" );

			httpRequest.setEntity( httpEntity );

			hc = new DefaultHttpClient();

			HttpParams params = hc.getParams();
			HttpConnectionParams.setSocketBufferSize( params, DEFAULT_BUFFER_SIZE );

			HttpConnectionParams.setConnectionTimeout( params, nTimeout );
			HttpConnectionParams.setSoTimeout(params, nTimeout);

			HttpResponse res = hc.execute( httpRequest );
			StatusLine statusLine = res.getStatusLine();
			int nStatusCode = statusLine.getStatusCode();
			// Any non-200 status returns null, which post() treats as a failure and retries; the
			// finally block still shuts the client down.
			if( nStatusCode != HttpStatus.SC_OK ) {
				TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME,
						"<<< [%s] COMM ERROR nStatusCode=%d [%s]", 
						strPartialURL, nStatusCode, statusLine.getReasonPhrase() );
				
				return null;
			}
			String strRaw = getResultAsString( res.getEntity() );
			TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "<<< [%s] %s", strPartialURL, TiLog.getMessageExcerpt( strRaw ) );
			// Malformed or empty JSON throws and lands in the generic exception branch, so the
			// result is null again.
			JSONObject json = new JSONObject( strRaw );

			jsonResponse = json;
		} catch( SocketTimeoutException e ) {
			TiLog.p( LOG_BITMASK, TiLog.E, MODULE_NAME,
					"<<< [%s] SOCKET TIMEOUT nTimeout=%d", 
					strPartialURL, nTimeout );
		} catch( Exception e ) {
			TiLog.p( LOG_BITMASK, TiLog.E, MODULE_NAME, 
					"<<< [%s] EXCEPTION %s", 
					strPartialURL, e.getClass().getSimpleName() );
		} finally {
			if( hc != null ) {
				// Shutdown comes only after the body has been read into a String, since closing
				// the connections earlier would cut off the entity stream.
				hc.getConnectionManager().shutdown();
			}
		}
		return jsonResponse;
	}

	/**
	 * Only the exact Content-Encoding "gzip" is decompressed; a missing header becomes "utf-8",
	 * which here just means uncompressed.
	 */
	public static InputStream getResultAsStream( HttpEntity entity ) throws IOException {
		String strContentEncoding;
		if( entity.getContentEncoding() != null ) {
			strContentEncoding = entity.getContentEncoding().getValue();
		} else {
			strContentEncoding = ENCODING_UTF8;
		}

		InputStream is;
		if( strContentEncoding.equals( ENCODING_GZIP ) ) {
			is = new GZIPInputStream( entity.getContent() );
		} else {
			is = entity.getContent();
		}
		return is;
	}
	
	public static String getResultAsString( HttpEntity entity ) throws Exception {
		InputStream is = getResultAsStream( entity );

		// If this method is called concurrently from several threads we need
		// to use different 'big' buffers.
		// To do this we get the sequence num from the thread name.
		String strRaw = null;
		int nOffset = 0;
		// Requires a thread name ending in "-N", with N from 1 to MAX_THREADS_COUNT, as the
		// default pool factory's "pool-K-thread-N" names give; e.g. "pool-1-thread-2" uses buffer
		// 1, while other names throw NumberFormatException or ArrayIndexOutOfBoundsException.
		final String strThreadName = Thread.currentThread().getName();
	    int nIndexLastHyphen = strThreadName.lastIndexOf( '-' );
	    final String strThreadSequenceNum = strThreadName.substring ( nIndexLastHyphen + 1 );
	    int nThreadSequenceNum = Integer.parseInt( strThreadSequenceNum ) - 1;
	    final byte [] arInputBuffer = sarInputBuffers [nThreadSequenceNum];

		try {
	        while (true) {
	            // Reads until end of stream or a full buffer; once nAvailable reaches 0, read
	            // returns 0 and the loop stops, so a body over 128 KiB is cut at the limit and
	            // only logged.
	            final int nAvailable = MAX_MESSAGE_LEN - nOffset;
	            int nActualRead = is.read( arInputBuffer, nOffset, nAvailable );
	            if( nActualRead > 0 ) {
	                nOffset += nActualRead;
	                continue;
	            } else {
	            	// Read completed
	                if( nAvailable <= 0 ) {
	                	TiLog.p( LOG_BITMASK, TiLog.E, MODULE_NAME, "Message length exceeds comm buffer size!!!" );
	                }
	                break;
	            }
	        }
	        
	        if( nOffset > 0 ) {
	        	// Decoded with the platform default charset, whatever charset the server declared.
	        	strRaw = new String( arInputBuffer, 0, nOffset );
	        }
		} finally {
			is.close();
		}

		// An empty body yields an empty string, never null.
		if( strRaw == null ) {
			strRaw = "";
		}
			
		return strRaw;
	}
	
	//------------------------------------------------------------------------------------------
	//---------------------------------- Implementation of the asynchronous comm implementation
	//------------------------------------------------------------------------------------------

	public void post(
			final Context context,
			final Activity parent,
			final String strMessage,
			final String strRequestUrl,
			final JSONObject jsonMsg,
			final int nTimeout,
			final int nBackoffTimeout,
			final int nRetryCount,
			final HttpPostCallback callback ) {

		// Display modal dialog for the user to wait
		if( context != null && strMessage != null && parent != null ) {
			// The dialog is built on the UI thread; it needs context, parent and a non-null
			// message, and an empty message shows it without a title.
			parent.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					Resources res = context.getResources();
					Drawable drawableProgress = res.getDrawable( R.drawable.progress_medium );
					mPd = new SafeProgressDialog( context );
					mPd.setIndeterminateDrawable( drawableProgress );
					if( !TextUtils.isEmpty( strMessage ) ) {			        
						mPd.setTitle( strMessage );
					}
					mPd.show();
				}
			});
		}

		// Run the comm on a pool thread
		Runnable runnableHttpPost = new Runnable() {
			@Override
			public void run() {

				try {
					// Changes the caller's JSONObject: "ver" is added here and "retry" after
					// failures, so a reused jsonMsg keeps these fields.
					jsonMsg.put( SERVER_PARAM_VERSION, APP_VERSION );
				} catch( JSONException e1 ) {}

				JSONObject jsonRes = null;
				// Attempt r waits nTimeout + nBackoffTimeout * r ms, e.g. 15000 and 2500 give
				// 15000, 17500, 20000; a count of 0 sends nothing and delivers null.
				for( int r = 0; r < nRetryCount; r++ ) {
					// Reads the static field directly, so the server is whatever was last cached
					// by getServerName or setServerName.
					jsonRes = doHttpPostNew( s_strServerName,
							strRequestUrl,
							jsonMsg,
							nTimeout + nBackoffTimeout * r,
							r );

					if( jsonRes != null ) {
						// We have got the expected response
						break;
					} else {
						// Will retry. Increment the retry=N counter
						try {
							// Records the index of the failed attempt, so later requests carry
							// retry=0, then retry=1; after the last failure the value is set but
							// never sent.
							jsonMsg.put( SERVER_PARAM_RETRY, r );
						} catch( JSONException e1 ) {}
					}
				}

				if( parent != null ) {
					parent.runOnUiThread( new Runnable () {   
						public void run() {
							// Exceptions while dismissing, e.g. when the dialog's window is
							// already gone, are ignored.
							try {
								if( mPd != null ) {
									mPd.dismiss();
									mPd = null;
								}
							} catch( Exception e ) {}
						}
					});
				}
				// setResult runs on the pool thread, with null on failure; processResult then runs
				// on the UI thread when a parent is given, otherwise on this pool thread.
				callback.setResult( jsonRes );

				Runnable runnable = new Runnable() {
					public void run() {
						callback.processResult();
					}					
				};

				if( parent != null ) {
					parent.runOnUiThread( runnable );
				} else {
					runnable.run();
				}
			}
		};
		// At most three posts run at once; further ones wait in the pool's queue.
		sExecutorService.submit( runnableHttpPost );
	}
}
