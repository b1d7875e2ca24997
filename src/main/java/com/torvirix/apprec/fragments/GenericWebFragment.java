/*
 * Panorama fragment that shows one web tab at a time in a SafeWebView with a
 * NativeBridgeWebViewClient. Arguments from newInstance set the initial URL and flags, and
 * setupWidgets builds the comm-error retry, the pane-state view and the web view in that order
 * without loading anything yet. Content comes from loadData, which uses the initial URL, or from
 * showWebTab, which loads a server web-tab element as inline HTML or as a URL on the UI thread.
 * The pane-state view is shared with the client, and the back key walks the web history before
 * falling back to the base behaviour.
 */
package com.torvirix.apprec.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.NativeBridgeWebViewClient;
import com.torvirix.apprec.model.SettingsUser;
import com.torvirix.apprec.model.UserMe;
import com.torvirix.apprec.msgs.elements.WebTabsMsgElement;
import com.torvirix.apprec.view.WebViewPaneStateView;
import com.torvirix.common.util.SafeWebView;
import com.torvirix.common.util.TiLog;
import com.torvirix.common.view.TiBaseDataPaneStateView;
import com.torvirix.common.view.TiView;
import com.torvirix.common.widgets.PanoramaBaseFragment;

/**
 * Implements the generic kind of web fragment, which shows a single web tab at a time,
 * either from a URL or from HTML content.
 */
public class GenericWebFragment extends PanoramaBaseFragment {
  private static final String MODULE_NAME = "GenericWebFragment";
  private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

  /**
   * Shared with the web view client, which receives it when it is built in initDataView.
   */
  protected WebViewPaneStateView mpsvWeb;
  private String mstrInitialUrl;
  private boolean mbScrollbarsOn;
  protected SafeWebView mWebView;
  protected NativeBridgeWebViewClient mWebViewClient;
  /**
   * Starts from the argument bundle and is overwritten by each tab shown through showWebTab.
   */
  private boolean mbSendScreenshot;

  private View.OnClickListener mOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      int nViewId = v.getId();
      if (nViewId == R.id.panel_comm_error) {
        loadData();
      }
    }
  };
  /**
   * Forwards every web view scroll change to this fragment's onScrollContent with the same
   * offsets.
   */
  private TiView.OnScrollChangedListener mOnScrollChangedListener =
      new TiView.OnScrollChangedListener () {
    @Override
    public void onScrollContent(int l, int t, int oldl, int oldt) {
      GenericWebFragment.this.onScrollContent(l, t, oldl, oldt);
    }
  };

  public GenericWebFragment() {
    super();
  }

  /**
   * Creates a fully initialized instance of myself.
   *
   * @param strModuleId
   * @param strInitialUrl
   * @param bScrollbarsOn
   * @param bSendScreenshot
   * @return the new fragment
   */
  public static GenericWebFragment newInstance(String strModuleId, String strInitialUrl, boolean bScrollbarsOn, boolean bSendScreenshot) {
    // The keys written here must match those read in processInvocationArguments.
    GenericWebFragment fragment = new GenericWebFragment();
    Bundle bundleArguments = new Bundle();
    bundleArguments.putString("_module_id", strModuleId);
    bundleArguments.putString("_url", strInitialUrl);
    bundleArguments.putBoolean("_scrollbars_on", bScrollbarsOn);
    bundleArguments.putBoolean("_screenshot_on", bSendScreenshot);
    fragment.setArguments(bundleArguments);

    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = null;
    // With no container nothing is inflated and null is returned, so getView in setupWidgets would
    // be null as well.
    if (container != null) {
      // Get my content view's setup.
      view = inflater.inflate(R.layout.nui_include_webview_and_status, container, false);
    }

    return view;
  }

  @Override
  protected void processInvocationArguments(Bundle bundleArguments) {
    super.processInvocationArguments(bundleArguments);

    if (bundleArguments != null) {
      mstrInitialUrl = bundleArguments.getString("_url");
      // Absent keys fall back to scrollbars on and screenshots off; with no bundle the fields keep
      // their Java defaults, a null URL and both flags false.
      mbScrollbarsOn = bundleArguments.getBoolean("_scrollbars_on", true);
      mbSendScreenshot = bundleArguments.getBoolean("_screenshot_on", false);
    }
  }

  @Override
  protected void setupWidgets(Bundle savedInstanceState) {
    // mbJustCreated is set to true before the widgets are built.
    mbJustCreated = true;

    ViewGroup panelRoot = (ViewGroup) getView();
    initCache();
    initCommErrorView(panelRoot);
    // The pane-state view must be created before initDataView, because the web view client is
    // constructed with mpsvWeb.
    initPaneStateView(panelRoot, R.id.webview);
    // Unlike the dialog, no load is started here.
    initDataView(panelRoot, R.id.webview);
  }

  protected void initCache() {
    // Override me!
  }

  protected void initDataView(ViewGroup panelRoot, int nDataPaneResId) {
    mWebView = (SafeWebView) panelRoot.findViewById(nDataPaneResId);
    if (mWebView != null) {
      mWebView.setOnScrollChangedListener(mOnScrollChangedListener);
      mWebView.setVerticalScrollBarEnabled(mbScrollbarsOn);
      // Focus in both vertical directions is requested 5000 ms after setup.
      mWebView.postDelayed(new Runnable() {
        @Override
        public void run() {
          mWebView.requestFocus(View.FOCUS_UP | View.FOCUS_DOWN);
        }
      }, 5000);

      BaseActivity activity = (BaseActivity) mActivity;
      UserMe userMe = (UserMe) MemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class);
      String strUserId = userMe.getUserId();
      mWebViewClient = new NativeBridgeWebViewClient(activity, strUserId, mWebView, mpsvWeb);
      NativeBridgeWebViewClient.initWebView(mContext, mWebView, mWebViewClient);
      mWebViewClient.setSendScreenshot(mbSendScreenshot);

      // Remember the WebView's user agent.
      captureUserAgent();
    }
  }

  protected void initPaneStateView(ViewGroup panelRoot, int nDataPaneResId) {
    mpsvWeb = new WebViewPaneStateView(mContext, panelRoot, nDataPaneResId);
    mpsvWeb.setState(TiBaseDataPaneStateView.STATE_LOADING);
  }

  protected void initCommErrorView(ViewGroup panelRoot) {
    // Tapping the error panel retries the load.
    View panelCommError = panelRoot.findViewById(R.id.panel_comm_error);
    if (panelCommError != null) {
      panelCommError.setOnClickListener(mOnClickListener);
    }
  }

  @Override
  protected void loadData() {
    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "loadData(): mstrInitialUrl=%s", mstrInitialUrl);

    // A null or empty initial URL loads nothing and leaves the pane state as it was.
    if (!TextUtils.isEmpty(mstrInitialUrl)) {
      mpsvWeb.setState(TiBaseDataPaneStateView.STATE_LOADING);
      mWebView.loadUrl(mstrInitialUrl);
    }
  }

  /**
   * Loads the given web tab on the UI thread, either as HTML content or from its URL.
   *
   * @param wtme An instance of the web-tabs element of a server-response structure.
   */
  protected void showWebTab(WebTabsMsgElement wtme) {
    // A null element is ignored. All values are read here, on the calling thread, and are captured
    // as finals for the runnable.
    if (wtme != null) {
      final String strTabUrl = wtme.getTabUrl();
      final String strTabHtml = wtme.getTabHtml();
      final String strTabMimeType = wtme.getTabMimeType();
      final String strTabEncoding = wtme.getTabEncoding();
      final boolean bSendScreenshot = wtme.getSendScreenshot();
      // The server context changes at once, before the UI-thread load runs.
      mstrServerContext = wtme.getTabContext();

      // The WebView calls must run on the UI thread, because this method may be called from
      // another thread.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The web view is checked inside the runnable, since the load runs only when the UI
          // thread processes it.
          if (mWebView != null) {
            if (!TextUtils.isEmpty(strTabHtml)) {
              TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "Loading strTabBase=%s, strTabHtml=..., " +
                  "strTabMimeType=%s, strTabEncoding=%s", strTabUrl, strTabMimeType, strTabEncoding);
            } else {
              TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "Loading strTabUrl=%s", strTabUrl);
            }

            // The element's screenshot flag replaces the one from the arguments, both in this
            // field and in the client.
            mbSendScreenshot = bSendScreenshot;
            mWebViewClient.setSendScreenshot(bSendScreenshot);
            // Show the loader.
            mpsvWeb.setState(TiBaseDataPaneStateView.STATE_LOADING);
            // HTML content takes precedence over the URL, which then serves as base URL.
            if (!TextUtils.isEmpty(strTabHtml)) {
              // If no encoding is given, "utf-8" is used; with encoding "iso-8859-1" that value is
              // passed through unchanged. The history URL argument is null.
              if (TextUtils.isEmpty(strTabEncoding)) {
                mWebView.loadDataWithBaseURL(strTabUrl, strTabHtml, strTabMimeType, "utf-8", null);
              } else {
                mWebView.loadDataWithBaseURL(strTabUrl, strTabHtml, strTabMimeType, strTabEncoding, null);
              }
            } else {
              // With empty HTML the tab URL is loaded directly; if the URL is empty as well,
              // loadUrl still receives it.
              mWebView.loadUrl(strTabUrl);
            }
          }
        }
      });
    }
  }

  /**
   * Returns true when the web view stepped back in its history; otherwise the base class decides.
   */
  @Override
  public boolean onBackKeyDown() {
    boolean bHandled = false;

    // Go back through the web history until we reach the starting page.
    if (mWebView != null && mWebView.canGoBack()) {
      mWebView.goBack();
      bHandled = true;
    } else {
      bHandled = super.onBackKeyDown();
    }

    return bHandled;
  }

  @Override
  public void onBecomeVisibleToUser(String strUrl) {
    // An empty or null URL is replaced by the initial one: with strUrl null and mstrInitialUrl
    // "a", the base receives "a".
    super.onBecomeVisibleToUser(TextUtils.isEmpty(strUrl) ? mstrInitialUrl : strUrl);
  }

  @Override
  public void onResume(boolean bJustCreated) {
    super.onResume(bJustCreated);

    // This runs only on resumes after the first one, and only once both views exist.
    if (!bJustCreated) {
      if (mpsvWeb != null && mWebView != null) {
        // When content is shown, let the page reset its touch state.
        if (mpsvWeb.getState() == TiBaseDataPaneStateView.STATE_DISPLAY_DATA) {
          String strJavascript = "document.cleanTouch();";
          // This builds the URL "javascript:(function() { document.cleanTouch(); })()", which runs
          // the page's cleanTouch function in the current document.
          String strCode = String.format("javascript:(function() { %s })()", strJavascript);
          mWebView.loadUrl(strCode);
        }
        // The web view is redrawn on every such resume, whatever the pane state.
        mWebView.invalidate();
      }
    }
  }

  /**
   * Stores the WebView's user agent in the user settings when it differs from the known one.
   */
  private void captureUserAgent() {
    SettingsUser settings = (SettingsUser) MemoryDatabase.getItemInstance(MemoryDatabase.ID_SETTINGS_USER, SettingsUser.class);
    String strUserAgentKnown = settings.getUserAgent();
    String strUserAgentActual = mWebView.getSettings().getUserAgentString();
    // The user agent is stored only when it differs from the known one and is non-empty; a known
    // null with an actual non-empty value is written, and an empty actual value never is.
    if (!TextUtils.equals(strUserAgentKnown, strUserAgentActual) &&
        // Do not store an empty user agent.
        !TextUtils.isEmpty(strUserAgentActual)) {
      settings.updateUserAgent(strUserAgentActual, null);
    }
  }
}// class GenericWebFragment
