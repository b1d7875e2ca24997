/*
 * Fullscreen dialog that loads a single URL into a SafeWebView driven by a
 * NativeBridgeWebViewClient. newInstance stores the URL and two flags in the argument bundle, and
 * processInvocationArguments reads them back under the same keys. setupWidgets then wires the
 * comm-error retry, creates the pane-state view, configures the web view, and starts the first
 * load, in that order. The pane-state view is shared: loadData switches it to loading, and the web
 * view client receives it at construction. While the web view is being set up, its user agent
 * string is copied into the user settings when it has changed.
 */
package com.torvirix.apprec.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.NativeBridgeWebViewClient;
import com.torvirix.apprec.model.SettingsUser;
import com.torvirix.apprec.model.UserMe;
import com.torvirix.apprec.view.GenericDataPaneStateView;
import com.torvirix.apprec.view.WebViewPaneStateView;
import com.torvirix.common.util.SafeWebView;
import com.torvirix.common.util.TiLog;
import com.torvirix.common.view.TiBaseDataPaneStateView;
import com.torvirix.common.view.TiView;

/**
 * Implements a fullscreen general purpose WebView dialog.
 */
public class WebViewDialog extends BaseDialog {
  public static final String MODULE_NAME = "WebViewDialog";
  private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

  /**
   * Null or empty means loadData never loads anything, so the pane keeps the loading state that
   * initPaneStateView set.
   */
  private String mstrInitialUrl;
  private boolean mbScrollbarsOn;
  protected SafeWebView mWebView;
  protected NativeBridgeWebViewClient mWebViewClient;
  protected GenericDataPaneStateView mpsvWeb;
  private boolean mbSendScreenshot;

  /**
   * Only the comm-error panel is given this listener, so a tap on it simply reruns loadData with
   * the same URL.
   */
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
   * Registered on the web view in initDataView, but scroll changes are ignored in this dialog.
   */
  private TiView.OnScrollChangedListener mOnScrollChangedListener =
      new TiView.OnScrollChangedListener () {
    @Override
    public void onScrollContent(int l, int t, int oldl, int oldt) {
      // Nothing to do here.
    }
  };

  public WebViewDialog() {
    super(MODULE_NAME);
  }

  /**
   * The keys written here must match those read in processInvocationArguments; for example "_url"
   * becomes mstrInitialUrl.
   */
  public static WebViewDialog newInstance(String strModuleId, String strInitialUrl,
      boolean bScrollbarsOn, boolean bSendScreenshot) {
    WebViewDialog fragment = new WebViewDialog();
    Bundle bundleArguments = new Bundle();
    bundleArguments.putString("_module_id", strModuleId);
    bundleArguments.putString("_url", strInitialUrl);
    bundleArguments.putBoolean("_scrollbars_on", bScrollbarsOn);
    bundleArguments.putBoolean("_screenshot_on", bSendScreenshot);
    fragment.setArguments(bundleArguments);

    return fragment;
  }

  @Override
  protected void processInvocationArguments(Bundle bundleArguments) {
    super.processInvocationArguments(bundleArguments);

    // Absent keys fall back to scrollbars on and screenshots off. With no bundle at all, the
    // fields keep their Java defaults: a null URL and both flags false.
    if (bundleArguments != null) {
      mstrInitialUrl = bundleArguments.getString("_url");
      mbScrollbarsOn = bundleArguments.getBoolean("_scrollbars_on", true);
      mbSendScreenshot = bundleArguments.getBoolean("_screenshot_on", false);
    }
  }

  /**
   * Left empty so that no width or height is applied to the window.
   */
  @Override
  protected void setupWindow(Window window) {
    // Do not setup dimensions - we are fullscreen.
  }

  @Override
  protected void setupWidgets(Bundle savedInstanceState) {
    setContentLayoutId(R.layout.nui_include_webview_and_status);

    ViewGroup panelRoot = (ViewGroup) getView();
    initCache();
    initCommErrorView(panelRoot);
    // The pane-state view must exist before initDataView, because the web view client is built
    // with mpsvWeb; in the reverse order the client would receive null.
    initPaneStateView(panelRoot, R.id.webview);
    initDataView(panelRoot, R.id.webview);

    // The dialog starts loading as soon as its widgets exist.
    loadData();
  }

  /**
   * The dialog is dismissed explicitly after the base cancel handling has run.
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    super.onCancel(dialog);

    // Dismiss the dialog.
    dismiss();
  }

  protected void initCache() {
    // Override me!
  }

  /**
   * Every step below is skipped if the layout has no view with the given id, which leaves mWebView
   * null.
   */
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

      // The client needs the hosting activity, the logged-in user's id from the memory database,
      // the web view and the shared pane-state view; initWebView then attaches it to the web view.
      BaseActivity activity = (BaseActivity) mActivity;
      UserMe userMe = (UserMe) MemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class);
      String strUserId = userMe.getUserId();
      mWebViewClient = new NativeBridgeWebViewClient(activity, strUserId, mWebView, mpsvWeb);
      NativeBridgeWebViewClient.initWebView(mContext, mWebView, mWebViewClient);
      mWebViewClient.setSendScreenshot(mbSendScreenshot);

      SettingsUser settings = (SettingsUser) MemoryDatabase.getItemInstance(MemoryDatabase.ID_SETTINGS_USER, SettingsUser.class);
      String strUserAgentKnown = settings.getUserAgent();
      String strUserAgentActual = mWebView.getSettings().getUserAgentString();
      // The settings are written only when the stored and actual user agents differ and the actual
      // one is non-empty; a stored null with an actual non-empty string is written, and an empty
      // actual string never is.
      if (!TextUtils.equals(strUserAgentKnown, strUserAgentActual) &&
          // Do not store an empty user agent.
          !TextUtils.isEmpty(strUserAgentActual)) {
        settings.updateUserAgent(strUserAgentActual, null);
      }
    }
  }

  /**
   * A new pane-state view replaces any earlier one each time this runs.
   */
  protected void initPaneStateView(ViewGroup panelRoot, int nDataPaneResId) {
    mpsvWeb = new WebViewPaneStateView(mContext, panelRoot, nDataPaneResId);
    // The loading state is the same state loadData() sets before each load.
    mpsvWeb.setState(TiBaseDataPaneStateView.STATE_LOADING);
  }

  protected void initCommErrorView(ViewGroup panelRoot) {
    // Tapping the error panel retries the load.
    View panelCommError = panelRoot.findViewById(R.id.panel_comm_error);
    if (panelCommError != null) {
      panelCommError.setOnClickListener(mOnClickListener);
    }
  }

  /**
   * Called both from setupWidgets and from the error-panel retry.
   */
  protected void loadData() {
    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "loadData(): mstrInitialUrl=%s", mstrInitialUrl);

    // The pane is switched to loading before loadUrl so the loader is visible until the client
    // reports a result.
    if (!TextUtils.isEmpty(mstrInitialUrl)) {
      mpsvWeb.setState(TiBaseDataPaneStateView.STATE_LOADING);
      mWebView.loadUrl(mstrInitialUrl);
    }
  }
}// class WebViewDialog
