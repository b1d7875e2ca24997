/*
 * Issues HTTP GET requests with the Apache client, either asynchronously on a new thread that
 * reports through Callback, or blocking on the caller's thread. Both paths go through doHttpGet,
 * which builds a fresh client per attempt and turns any exception into a null response. They retry
 * only while an attempt yields no usable response. Bodies are read whole into memory by
 * getRawResponseContent and decoded by getResponseContent with the entity's charset, defaulting to
 * UTF-8. The server prefix comes from HttpPostHelper's shared server name.
 */
package com.torvirix.common.http;

import android.content.Context;
import android.util.Pair;

import com.torvirix.common.util.TiLog;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpGetHelper {
	//------------------------------------------------------------------------------------------
	//--------------------------------------------------------------------------- Public types
	//------------------------------------------------------------------------------------------

	public interface Callback {
		/**
		 * One of these four methods is called per get(), on the worker thread rather than the
		 * caller's; onSuccess receives the decoded body of a 200 response.
		 */
		public void onSuccess(String strResult);
		/**
		 * Receives the response of a 301 or 302 status with its body still unread.
		 */
		public void onRedirect(HttpResponse response);
		/**
		 * Called when every attempt threw or a 200 body could not be read or decoded, and also
		 * when nMaxRetries is zero or less, since the loop never runs.
		 */
		public void onError();
		/**
		 * Called on the first status other than 200, 301 or 302; no further attempts are made
		 * after it.
		 */
		public void onCommError();
	}

	//------------------------------------------------------------------------------------------
	//-------------------------------------------------------------- Constants and statics
	//------------------------------------------------------------------------------------------

	private static final String MODULE_NAME = "Comm";

	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

	//------------------------------------------------------------------------------------------
	//-------------------------------------------------------------------------- Private data
	//------------------------------------------------------------------------------------------

	private String mstrServerName;

	//------------------------------------------------------------------------------------------
	//------------------------------------------------- Implementation of public interface
	//------------------------------------------------------------------------------------------

	public HttpGetHelper( Context context ) {
		// Resolved once here; the reference is stored, so a later HttpPostHelper.setServerName
		// does not change this instance's prefix.
		mstrServerName = HttpPostHelper.getServerName( context );
	}

	/**
	 * Defaults are an 8000 ms connect and read timeout, two attempts, and redirects handled by the
	 * client.
	 */
	public void get( final String strUrlPath, final Callback callback ) {
		get( mstrServerName, strUrlPath, callback, 8000, 2, true );
	}

	/**
	 * Returns at once; each call starts its own unpooled thread for the request and the callback.
	 */
	public void get( 
			final String strServerName,
			final String strUrlPath, 
			final Callback callback,
			final int nTimeout,
			final int nMaxRetries,
			final boolean bFollowRedirects ) {
		Runnable runnableHttpPost = new Runnable() {
			@Override
			public void run() {
				HttpResponse res = null;
				int nStatusCode = 0;
				// Only a null response or an undecodable 200 body leads to another attempt; e.g.
				// with nMaxRetries 2, two timeouts in a row end in onError.
				for( int r = 0; r < nMaxRetries; r++ ) {
					if( ( res = doHttpGet( strServerName, strUrlPath, nTimeout, bFollowRedirects ) ) != null ) {
						if( ( nStatusCode = res.getStatusLine().getStatusCode() ) == HttpURLConnection.HTTP_OK ) { 
							String strResponseContent = getResponseContent( res );
							// A null body falls through to the next attempt instead of reporting
							// success.
							if( strResponseContent != null ) {
								callback.onSuccess( strResponseContent );
								return;
							}
						} else if( nStatusCode == HttpURLConnection.HTTP_MOVED_PERM ||
								nStatusCode == HttpURLConnection.HTTP_MOVED_TEMP ) {
							callback.onRedirect( res );
							return;
						} else if( nStatusCode != 0 ) {
							TiLog.p( LOG_BITMASK, TiLog.E, 	MODULE_NAME, 
									"get(): Got nStatusCode=%d, calling onCommError()",
									nStatusCode );
							callback.onCommError();
							return;					
						}
					}
				}
				// The logged status is 0 if no attempt got a response, or 200 if a response
				// arrived but its body could not be decoded.
				TiLog.p( LOG_BITMASK, TiLog.E, MODULE_NAME, 
						"get(): Got nStatusCode=%d, calling onError()",
						nStatusCode );
				callback.onError();
			}
		};

		Thread thread = new Thread( runnableHttpPost );
		thread.start();
	}

	/**
	 * Returns null when the raw read failed or the charset name is not supported, since that
	 * exception is caught and ignored.
	 */
	public static String getResponseContent( HttpResponse res ) {
		String strResponseContent = null;
		Pair<byte[], String> pairRawContent = getRawResponseContent( res );
		byte[] arBuffer = pairRawContent.first;
		String strEncoding = pairRawContent.second;
		if( arBuffer != null ) {
			try {
				strResponseContent = new String( arBuffer, strEncoding );
				TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "<<< %s", TiLog.getMessageExcerpt( strResponseContent ) );
			} catch( Exception e ) {}
		}
		return strResponseContent;
	}

	/**
	 * The pair is returned even on failure, with a null byte array, so callers must check first
	 * before using it.
	 */
	public static Pair<byte[], String> getRawResponseContent( HttpResponse res ) {
		byte[] arBuffer = null;
		String strEncoding = "utf-8";
		try {
			HttpEntity entity = res.getEntity();
			final int INITIAL_BUFFER_SIZE = 8 * 1024;
			ByteArrayOutputStream os = new ByteArrayOutputStream( INITIAL_BUFFER_SIZE );
			
			entity.writeTo( os );
			os.close();
			
			long nContentLength = entity.getContentLength();
			long nActuallyRead = os.size();
			// A short read is only logged, e.g. 4000 of 10000 bytes; the bytes read are still
			// returned, and an unknown length of -1 skips the check.
			if( nContentLength > 0 && nActuallyRead < nContentLength  ) {
				TiLog.p( LOG_BITMASK, TiLog.E, MODULE_NAME, "Failed to read full response! Read only %d out of %d", nActuallyRead, nContentLength );
			}
			
			if( EntityUtils.getContentCharSet( entity ) != null ) {
				strEncoding = EntityUtils.getContentCharSet( entity );
			}
			arBuffer = os.toByteArray();								
			
			// Releases the entity's stream once its bytes have been copied out.
			entity.consumeContent();
		} catch( Exception e ) {}
		return new Pair<byte[], String> (arBuffer, strEncoding );
	}

	/**
	 * Unlike get(), an error status is retried like a failed attempt; the result is null unless
	 * some attempt returned 200, 301 or 302.
	 */
	public static HttpResponse getBlocking(
			final String strServerName,
			final String strUrlPath, 
			final int nTimeout, 
			final int nMaxRetries, 
			final boolean bFollowRedirects ) {
		HttpResponse res = null;
		int nStatusCode = 0;
		for( int r = 0; r < nMaxRetries; r++ ) {
			if( ( res = doHttpGet( strServerName, strUrlPath, nTimeout, bFollowRedirects ) ) != null ) {
				nStatusCode = res.getStatusLine().getStatusCode();
				switch( nStatusCode ) {
				case HttpURLConnection.HTTP_OK:
				case HttpURLConnection.HTTP_MOVED_PERM:
				case HttpURLConnection.HTTP_MOVED_TEMP:
					return res;
					
				default:
					// Clearing res makes a final error status return null instead of the error
					// response.
					res = null;
				}
			}
		}
		
		return res;
	}
	
	public static String getBlockingContent(
			final String strServerName,
			final String strUrlPath, 
			final int nTimeout, 
			final int nMaxRetries, 
			final boolean bFollowRedirects ) {
		String strResponseContent = null;
		HttpResponse res = 
				getBlocking( strServerName, strUrlPath, nTimeout, nMaxRetries, bFollowRedirects );		
		// A redirect response from getBlocking yields null here, because only a 200 body is read.
		if( res != null && res.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK ) {
			strResponseContent = getResponseContent( res );
		}
		return strResponseContent;		
	}

	//------------------------------------------------------------------------------------------
	//------------------------------------------- Auxiliary methods and private implementation
	//------------------------------------------------------------------------------------------

	private static HttpResponse doHttpGet( 
			final String strServerName,
			final String strUrlPath, 
			final int nTimeout,
			final boolean bFollowRedirects ) {
		HttpResponse res = null;
		try {
			TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, ">>> GET [%s] %s", strServerName, strUrlPath );
			HttpGet httpRequest = new HttpGet( new URL( strServerName + strUrlPath ).toURI() ); 
			// A new client per attempt, so no connection state is shared between attempts or
			// threads.
			HttpClient hc = new DefaultHttpClient();

			final Integer timeout = (Integer)( (int) nTimeout );
			HttpParams params = hc.getParams();
			// When false, 301 and 302 responses come back to the caller instead of being followed.
			params.setParameter( "http.protocol.handle-redirects", bFollowRedirects );
			HttpConnectionParams.setSocketBufferSize( params, 8192 );
			// The same nTimeout, in milliseconds, bounds both connecting and each socket read.
			HttpConnectionParams.setConnectionTimeout( params, timeout );
			HttpConnectionParams.setSoTimeout( params, timeout );

			res = hc.execute( httpRequest );

		} catch( Exception e ) {
			// Any failure, including a malformed URL or a timeout, becomes a null return, which
			// callers treat as a retryable attempt.
			e.printStackTrace();
		}
		return res;
	}
}
