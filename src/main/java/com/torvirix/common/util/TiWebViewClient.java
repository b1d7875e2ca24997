/*
 * A WebViewClient that logs page starts, page finishes, load errors and SSL errors through TiLog
 * and otherwise keeps the default WebViewClient behaviour. Its mask has PERSIST but not LOGCAT, so
 * these entries go only to PersistentLogger, at D for page events and E for errors.
 */
package com.torvirix.common.util;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TiWebViewClient extends WebViewClient
{
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	private static final String MODULE_NAME="TiWebViewClient";

	@Override
	public void onPageStarted(WebView webView, String strUrl, Bitmap favicon)
	{
		// The URL is cut to 80 characters by getMessageExcerpt; onReceivedError, by contrast, logs
		// the failing URL in full.
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onPageStarted(): strUrl=%s", TiLog.getMessageExcerpt(strUrl));

		super.onPageStarted(webView, strUrl, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String strUrl)
	{
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onPageFinished(): strUrl=%s", TiLog.getMessageExcerpt(strUrl));

		super.onPageFinished(view, strUrl);
	}

	@Override
	public void onReceivedError(WebView webView, int nErrorCode, String strDescription, String strFailingUrl)
	{
		TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "onReceivedError(): nErrorCode=%d, strDescription='%s', strFailingUrl='%s'", nErrorCode, strDescription, strFailingUrl);

		super.onReceivedError(webView, nErrorCode, strDescription, strFailingUrl);
	}

	@Override
	public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError error)
	{
		// dumpObject writes "NULL" instead of throwing when error is null.
		TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "onReceivedSslError: error='%s'", Versioning.dumpObject(error));

		// The default WebViewClient implementation cancels the load, so a page with a certificate
		// error is not shown.
		super.onReceivedSslError(webView, sslErrorHandler, error);
	}

	@Override
	public void onLoadResource(WebView webView, String strUrl)
	{
		super.onLoadResource(webView, strUrl);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String strUrl)
	{
		// The default returns false, which lets the WebView load the URL itself.
		return(super.shouldOverrideUrlLoading(webView, strUrl));
	}
}
