/*
 * WebView that sends every client event through one WebViewClientMultiplexer. It also exposes a
 * script bridge object that forwards page results and errors to the same multiplexer. Construction
 * enables JavaScript, installs the multiplexer as the client and registers the bridge.
 * setWebViewClient is then blocked, so observers must register through getClientMulitplexer(). The
 * loadUrl overloads that take a script store it in the multiplexer for injection when the page
 * finishes. injectJavascript runs code by loading a javascript: URL.
 */
package com.torvirix.common.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.torvirix.common.util.SafeWebView;
import com.torvirix.common.util.TiLog;
import com.torvirix.common.util.Versioning;
import com.torvirix.common.util.WebViewClientMultiplexer;

import java.util.Map;

public class MultiplexingWebView extends SafeWebView {
  private static final String MODULE_NAME = "MultiplexingWebView";
  private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
  /**
   * Page scripts reach the bridge as zzz.result(...), zzz.error(...) and zzz.alert(...).
   */
  private static final String JAVASCRIPT_INTERFACE_NAME = "zzz";

  //------------------------------------------------------------------------------------------------

  private JavascriptBinder mJavascriptBinder;
  /**
   * Created in init, which every constructor calls, so it is non-null once construction finishes.
   */
  private WebViewClientMultiplexer mClientMultiplexer;

  //------------------------------------------------------------------------------------------------

  private class JavascriptBinder extends BaseJavascriptBinder {

    /**
     * Bridge methods run on a WebView background thread, and so do the multiplexer callbacks they
     * reach.
     */
    @JavascriptInterface
    public void result(String strResult) {
      TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "result(): strResult=%s",
          TiLog.getMessageExcerpt(strResult));

      mClientMultiplexer.onJsResult(strResult);
    }

    /**
     * Only logs; nothing is forwarded to the multiplexer.
     */
    @JavascriptInterface
    public void alert(String strMessage) {
      TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "alert(): strMessage=%s", strMessage);
    }

    @JavascriptInterface
    public void error(String strDescription) {
      TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "error(): strDescription=%s", strDescription);

      // Errors reported by the page are never flagged as timeouts.
      mClientMultiplexer.onJsError(strDescription, false);
    }
  }

  //------------------------------------------------------------------------------------------------
  //------------------------------------------------------------------------------------------------

  public MultiplexingWebView(Context pContext) {
    super(pContext);
    init();
  }

  //------------------------------------------------------------------------------------------------

  public MultiplexingWebView(Context pContext,
      AttributeSet attrs) {
    super(pContext, attrs);
    init();
  }

  //------------------------------------------------------------------------------------------------

  public MultiplexingWebView(Context pContext,
      AttributeSet attrs,
      int defStyle) {
    super(pContext, attrs, defStyle);
    init();
  }

  //------------------------------------------------------------------------------------------------

  @SuppressLint("SetJavaScriptEnabled")
  private void init() {
    WebSettings settings = getSettings();

    // Required for the javascript: URLs that injectJavascript loads and for the bridge.
    settings.setJavaScriptEnabled(true);
    settings.setSavePassword(false);

    // Interface setup
    mClientMultiplexer = new WebViewClientMultiplexer();
    // Goes to super because this class's own setWebViewClient always throws.
    super.setWebViewClient(mClientMultiplexer);
    mJavascriptBinder = new JavascriptBinder();
    // Page script can call only the binder's methods marked @JavascriptInterface.
    addJavascriptInterface(mJavascriptBinder, JAVASCRIPT_INTERFACE_NAME);
  }

  //------------------------------------------------------------------------------------------------

  public WebViewClientMultiplexer getClientMulitplexer() {
    return mClientMultiplexer;
  }

  //------------------------------------------------------------------------------------------------

  public final void setWebViewClient(WebViewClient client) {
    TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "setWebViewClient() must not be called! "
        + "Use getClientMulitplexer() to register observers.");

    // Final and throwing, so neither callers nor subclasses can replace the multiplexer.
    throw new UnsupportedOperationException();
  }

  /**
   * The plain overloads leave the last stored injection script in place, so it still runs when
   * their page finishes.
   */
  public void loadUrl(String strUrl) {
    super.loadUrl(strUrl);

    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "loadUrl(): strUrl=%s", strUrl);
  }

  //------------------------------------------------------------------------------------------------

  public void loadUrl(String strUrl, Map<String, String> additionalHttpHeaders) {
    super.loadUrl(strUrl, additionalHttpHeaders);

    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "loadUrl(): strUrl=%s, additionalHttpHeaders=%s",
        strUrl, Versioning.dumpObject(additionalHttpHeaders));
  }

  //------------------------------------------------------------------------------------------------

  private void disallowExternalCallsToLoadUrl() {
    final StackTraceElement arTrace[] = Thread.currentThread().getStackTrace();
    final String strCallingClass = arTrace[4].getClassName();

    // Reads the class name at frame 4 of the current stack and throws unless it starts with
    // android.webkit.WebView.
    if (!strCallingClass.startsWith("android.webkit.WebView")) {
      throw new UnsupportedOperationException(
          "Can't call loadUrl() directly. Use the methods that specify a Javascript to inject");
    }
  }

  //------------------------------------------------------------------------------------------------

  public void loadUrl(String strUrl, Map<String, String> additionalHttpHeaders, String strInjectJavascript) {
    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
        "loadUrl(): strUrl=%s, additionalHttpHeaders=%s, #script=%d", strUrl,
        Versioning.dumpObject(additionalHttpHeaders), Versioning.dumpLength(strInjectJavascript));

    // Stored before the load starts, so it is in place when this load's page finishes. Passing
    // null or "" clears any earlier script.
    mClientMultiplexer.setInjectJavascript(strInjectJavascript);

    super.loadUrl(strUrl, additionalHttpHeaders);
  }

  //------------------------------------------------------------------------------------------------

  public void loadUrl(String strUrl, String strInjectJavascript) {
    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "loadUrl(): strUrl=%s, #script=%d", strUrl,
        Versioning.dumpLength(strInjectJavascript));

    mClientMultiplexer.setInjectJavascript(strInjectJavascript);

    // Calls super directly, which skips this class's logging loadUrl overload.
    super.loadUrl(strUrl);
  }

  //------------------------------------------------------------------------------------------------

  public void injectJavascript(String strJavascript) {
    // strJavascript must not be null; length() would throw.
    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "injectJavascript(): #script=%d",
        strJavascript.length());

    // For example, "alert(1)" becomes "javascript:(function() { alert(1) })()". The code is passed
    // as an argument, so a % inside it is not read as a format directive.
    final String strCode = String.format("javascript:(function() { %s })()", strJavascript);

    // Goes to super, so this internal load is not logged as a loadUrl call.
    super.loadUrl(strCode);
  }
}
