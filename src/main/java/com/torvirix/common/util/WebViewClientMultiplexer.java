/*
 * Fans out WebView client events to a list of registered Callbacks. Each event goes to the
 * callbacks in registration order until one returns true, and the callbacks after it never see
 * that event. Each WebView event first runs the superclass handler and then casts the view to
 * MultiplexingWebView, so this client only works on that view type. A stored script is injected
 * into every finished page before the callbacks hear of it. onJsResult and onJsError come from the
 * page's script bridge instead of the WebView.
 */
package com.torvirix.common.util;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.torvirix.common.view.MultiplexingWebView;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class WebViewClientMultiplexer extends TiWebViewClient {
  private static final String MODULE_NAME = "WebViewClientMultiplexer";
  private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

  //------------------------------------------------------------------------------------------------

  public static interface Callbacks {
      /**
       * Returning true from any method here consumes the event, so callbacks registered later are
       * not called for it.
       */
      boolean onPageStarted(MultiplexingWebView webView, String strUrl, Bitmap bmpFavicon);
      boolean onPageFinished(MultiplexingWebView webView, String strUrl);
      /**
       * A true return also becomes the multiplexer's own result, so the WebView does not load the
       * URL itself.
       */
      boolean shouldOverrideUrlLoading(MultiplexingWebView webView, String strUrl);
      boolean onReceivedError(MultiplexingWebView webView, int nErrorCode,
          String strDescription, String strFailingUrl);
      boolean onReceivedSslError(MultiplexingWebView webView, SslErrorHandler handler,
          SslError error);
      /**
       * These two carry no view because the script bridge delivers them, not the WebView client.
       */
      boolean onJsResult(String strResult);
      boolean onJsError(String strDescription, boolean bIsTimeout);
  }

  //------------------------------------------------------------------------------------------------

  private ArrayList<Callbacks> marCallbacks = new ArrayList<Callbacks>();
  /**
   * Injected at every page finish until it is replaced; null or empty means nothing is injected.
   */
  private String mstrInjectJavascript;

  //------------------------------------------------------------------------------------------------

  public void registerCallback(Callbacks callback) {
    // There is no duplicate check. A callback added twice is called twice per event unless its
    // first call returns true.
    marCallbacks.add(callback);
  }

  public void unregisterCallback(Callbacks callback) {
    // Removes only the first matching entry. Do not call this from inside a callback during
    // dispatch, because the for-each loops over this list would then throw
    // ConcurrentModificationException.
    marCallbacks.remove(callback);
  }

  //------------------------------------------------------------------------------------------------

  public void setInjectJavascript(String strInjectJavascript) {
    // Takes effect at the next onPageFinished, which can be the finish of a page that is already
    // loading.
    mstrInjectJavascript = strInjectJavascript;
  }

  //------------------------------------------------------------------------------------------------

  public void onPageStarted(WebView webView, String strUrl, Bitmap bmpFavicon) {
    super.onPageStarted(webView, strUrl, bmpFavicon);

    // Throws ClassCastException if this client is attached to any other WebView type.
    MultiplexingWebView webViewActual = (MultiplexingWebView)webView;

    for (Callbacks callback : marCallbacks) {
      if (callback.onPageStarted(webViewActual, strUrl, bmpFavicon)) {
        break;
      }
    }
  }

  @Override
  public void onPageFinished(WebView webView, String strUrl) {
    super.onPageFinished(webView, strUrl);

    MultiplexingWebView webViewActual = (MultiplexingWebView)webView;

    // Covers both null and the empty string.
    if (!TextUtils.isEmpty(mstrInjectJavascript)) {
      // Queued before the callbacks run. It is queued again on each later page finish while the
      // same script stays set.
      webViewActual.injectJavascript(mstrInjectJavascript);
    }

    // Continue processing as normal so that the callbacks can act on the page finish
    for (Callbacks callback : marCallbacks) {
      if (callback.onPageFinished(webViewActual, strUrl)) {
        break;
      }
    }
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, String strUrl) {
    // The superclass result is ignored; only the callbacks decide.
    super.shouldOverrideUrlLoading(webView, strUrl);

    MultiplexingWebView webViewActual = (MultiplexingWebView)webView;

    for (Callbacks callback : marCallbacks) {
      if (callback.shouldOverrideUrlLoading(webViewActual, strUrl)) {
        // The first callback to claim the URL wins, and the rest are not asked.
        return true;
      }
    }

    // No callback claimed the URL, so the WebView loads it normally.
    return false;
  }

  public void onReceivedError(WebView webView, int nErrorCode,
      String strDescription, String strFailingUrl) {
    super.onReceivedError(webView, nErrorCode, strDescription, strFailingUrl);

    MultiplexingWebView webViewActual = (MultiplexingWebView)webView;

    for (Callbacks callback : marCallbacks) {
      if (callback.onReceivedError(webViewActual, nErrorCode, strDescription, strFailingUrl)) {
        break;
      }
    }
  }

  @Override
  public void onReceivedSslError(WebView webView, SslErrorHandler handler,
      SslError error) {
    super.onReceivedSslError(webView, handler, error);

    MultiplexingWebView webViewActual = (MultiplexingWebView)webView;

    for (Callbacks callback : marCallbacks) {
      // Every callback receives the same handler object, after the superclass handler has run.
      if (callback.onReceivedSslError(webViewActual, handler, error)) {
        break;
      }
    }
  }

  //------------------------------------------------------------------------------------------------

  public void onJsResult(String strResult) {
    // Called by the script bridge, which runs on a WebView background thread, so callbacks get
    // this off the UI thread.
    for (Callbacks callback : marCallbacks) {
      if (callback.onJsResult(strResult)) {
        break;
      }
    }
  }

  /**
   * The bridge in MultiplexingWebView always passes false for bIsTimeout.
   */
  public void onJsError(String strDescription, boolean bIsTimeout) {
    for (Callbacks callback : marCallbacks) {
      if (callback.onJsError(strDescription, bIsTimeout)) {
        break;
      }
    }
  }
}
