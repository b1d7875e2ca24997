/*
 * SafeWebView that passes each header-aware loadUrl on to its SponsoredDownloadWebViewClient,
 * which starts its timing and redirect timeout from there, while the one-argument loadUrl is
 * refused with an exception. setWebViewClient must be given a SponsoredDownloadWebViewClient for
 * that forwarding to work.
 */
package com.torvirix.apprec.model;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebViewClient;

import com.torvirix.common.util.SafeWebView;

import java.util.Map;

public class SponsoredDownloadWebView extends SafeWebView {

    protected SponsoredDownloadWebViewClient mWebViewClient;

    public SponsoredDownloadWebView(Context context) {
        super(context);
    }

    public SponsoredDownloadWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SponsoredDownloadWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

	@Override
	public void loadUrl(String strUrl) {
		super.loadUrl(strUrl);
        // throwing to ensure caller calls loadUrl(strUrl, null)
		throw new UnsupportedOperationException("Use loadUrl(String strUrl, null) instead");
	}

    // call the superclass, then notify SponsoredDownloadWebViewClient.onLoadUrl()
    @Override
    public void loadUrl(String strUrl, Map<String, String> mapExtraHeaders) {
        super.loadUrl(strUrl, mapExtraHeaders);
        // The client is told only after the superclass has started the load.
        if (mWebViewClient != null) {
            mWebViewClient.onLoadUrl(strUrl, mapExtraHeaders);
        }
    }

    // override WebView.setWebViewClient() to remember the WebViewClient
    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        // Any other client type fails this cast after the superclass has already installed it;
        // null leaves mWebViewClient null, and loadUrl then notifies nobody.
        mWebViewClient = (SponsoredDownloadWebViewClient)client;
    }

}
