/*
 * Shows web content full screen in a SafeWebView, loading either a preset WebTabsMsgElement page
 * or an initial URL taken from the invocation arguments. newInstance packs the arguments into a
 * bundle, and processInvocationArguments reads back the URL and both flags. setupWidgets sets the
 * content layout, then wires the cache hook, the comm-error retry panel, the pane state view and
 * the web view with its NativeBridgeWebViewClient, and finally calls loadData. The order matters:
 * the client receives mpsvWeb when it is built, so the pane state view must exist first. Tapping
 * the comm-error panel calls loadData again.
 */
package com.torvirix.apprec.dialogs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.torvirix.apprec.R;
import com.torvirix.apprec.model.NativeBridgeWebViewClient;
import com.torvirix.apprec.msgs.elements.WebTabsMsgElement;
import com.torvirix.apprec.view.GenericDataPaneStateView;
import com.torvirix.apprec.view.WebViewPaneStateView;
import com.torvirix.common.util.SafeWebView;
import com.torvirix.common.util.TiLog;
import com.torvirix.common.view.TiBaseDataPaneStateView;
import com.torvirix.common.view.TiView;

/**
 * Handles fetching / managing data for display on an embedded webview.
 */
public class ThirdPartyWebDialog extends BaseThirdPartyDialog {
    public static final String MODULE_NAME = "ThirdPartyWebDialog";
    /**
     * Mask passed to every TiLog.p call in this class.
     */
    private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

    protected SafeWebView mWebView;
    protected GenericDataPaneStateView mpsvWeb;
    private String mstrInitialUrl;

    private boolean mbScrollbarsOn;
    
    protected NativeBridgeWebViewClient mWebViewClient;
    private WebTabsMsgElement mWebPage;

    private String mstrServerContext;
    private boolean mbSendScreenshot;


    /*************************************************************************
     **  Handling Object Creation and Setup.
     *************************************************************************/
    
    /**
     * Creates the dialog with the full-screen theme.
     * 
     * @param context application context
     */
    public ThirdPartyWebDialog(Context context) {
        super(context, android.R.style.Theme);
    }


    public static ThirdPartyWebDialog newInstance(Context context,
            String strLinkId, String strInitialUrl, boolean bScrollbarsOn,
            boolean bSendScreenshot) { // Create the modal view
        // dialog component.
        ThirdPartyWebDialog dialog = new ThirdPartyWebDialog(context);

        // Supply input as an argument.
        Bundle args = new Bundle();
        args.putString("_module_id", strLinkId);
        args.putString("_url", strInitialUrl);
        // Stored under the key that processInvocationArguments reads back, where a missing key
        // defaults to true.
        args.putBoolean("_scrollbars_on",
                bScrollbarsOn);
        args.putBoolean("_screenshot_on",
                bSendScreenshot);
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Reads the arguments this dialog was invoked with.
     * 
     * @param args Invocation arguments.
     */
    @Override
    protected void processInvocationArguments(Bundle args) {
        if (args != null) {
            mstrInitialUrl = args.getString("_url");
            // Defaults apply only when a bundle is present but lacks the key: scrollbars on,
            // screenshots off. With a null bundle both fields keep Java defaults, so scrollbars
            // end up off.
            mbScrollbarsOn = args.getBoolean(
                    "_scrollbars_on", true);
            mbSendScreenshot = args.getBoolean(
                    "_screenshot_on", false);
        }
    }

    @Override
    protected void setupWidgets(Bundle savedInstanceState) {
        // Set before the decor view is searched, so the web view, status and comm-error views
        // exist when the init calls look them up.
        setContentLayoutId(R.layout.nui_include_webview_and_status);

        Window window = getWindow();
        ViewGroup panelRoot = (ViewGroup)window.getDecorView();
        Activity activity = getOwnerActivity();
        initCache();
        initCommErrorView(panelRoot);
        // Must come before initDataView, which passes mpsvWeb to the client constructor; swapped,
        // the client would receive null.
        initPaneStateView(activity, panelRoot, R.id.webview);
        initDataView(activity, panelRoot, R.id.webview);

        loadData();
    }

    /**
     * Empty hook that subclasses can override; it runs before any view is wired.
     */
    protected void initCache() {
    }

    /**
     * Sets up access to all provisioned web views.
     * 
     * @param activity Owning activity instance.
     * @param panelRoot Panel root instance.
     */
    protected void initDataView(Activity activity, ViewGroup panelRoot,
            int nDataPaneResId) {
        Context context = activity;
        
        mWebView = (SafeWebView)panelRoot.findViewById(nDataPaneResId);
        // If the layout has no view with this id, no client is created and no listeners are
        // attached.
        if (mWebView != null) {
            mWebView.setOnScrollChangedListener(mOnScrollChangedListener);
            mWebView.setVerticalScrollBarEnabled(mbScrollbarsOn);

            // Focus is requested 5000 ms after setup; the FOCUS_DOWN and FOCUS_UP direction bits
            // are combined into one argument.
            mWebView.postDelayed(new Runnable() {
                public void run() {
                    mWebView.requestFocus(View.FOCUS_DOWN | View.FOCUS_UP);
                }
            }, 5000);

            // Initialize web view client
            String strUserId = null;
            mWebViewClient = new NativeBridgeWebViewClient(activity,
                    strUserId, mWebView, mpsvWeb);
            // Copies the listener reference held at this moment, so setOnIntereceptedClickListener
            // only reaches the client if it is called before setup.
            mWebViewClient.setOnIntereceptedClickListener(mOnInterceptedClickListener);
            // Configure web view
            NativeBridgeWebViewClient.initWebView(context, mWebView, mWebViewClient);
            // Initial screenshot flag from the arguments; showWebTab replaces it with the page's
            // own flag.
            mWebViewClient.setSendScreenshot(mbSendScreenshot);
        }
    }

    protected void initPaneStateView(Activity activity, ViewGroup panelRoot,
            int nDataPaneResId) {
        Context context = activity;
        mpsvWeb = new WebViewPaneStateView(context, panelRoot, nDataPaneResId);
        // Starts in the loading state, the same state set before every load.
        mpsvWeb.setState(TiBaseDataPaneStateView.STATE_LOADING);
    }

    /**
     * Configure the comm error view. Prepare the view for user interaction.
     * 
     * @param panelRoot panel root instance.
     */
    protected void initCommErrorView(ViewGroup panelRoot) {
        View panelCommError = panelRoot.findViewById(R.id.panel_comm_error);

        if (panelCommError != null) {
            panelCommError.setOnClickListener(mOnClickListener);
        }
    }

    protected void loadData() {
        TiLog.p(LOG_BITMASK, Log.VERBOSE, MODULE_NAME,
                "loadData(): mstrInitialUrl=%s", mstrInitialUrl);
        // A preset page takes precedence over the initial URL. If there is no page and the URL is
        // empty, nothing loads and the pane stays in the loading state set during setup.
        if (mWebPage != null) {
            showWebTab(mWebPage);
        } else if (!TextUtils.isEmpty(mstrInitialUrl)) {
            mpsvWeb.setState(TiBaseDataPaneStateView.STATE_LOADING);
            
            mWebView.loadUrl(mstrInitialUrl);
        }
    }

    /*************************************************************************
     ** Helper routines for resource processing.
     *************************************************************************/

    protected void showWebTab(WebTabsMsgElement wtme) {
        String strTabUrl = wtme.getTabUrl();
        String strTabHtml = wtme.getTabHtml();
        String strTabMimeType = wtme.getTabMimeType();
        String strTabEncoding = wtme.getTabEncoding();
        boolean bSendScreenshot = wtme.getSendScreenshot();
        mstrServerContext = wtme.getTabContext();
        // Without a web view, only the server context above is recorded.
        if (mWebView != null) {
            if (!TextUtils.isEmpty(strTabHtml)) {
                TiLog.p(LOG_BITMASK, Log.VERBOSE, MODULE_NAME,
                        "Loading strTabBase=%s, strTabHtml=..., strTabMimeType=%s, strTabEncoding=%s",
                        strTabUrl, strTabMimeType, strTabEncoding);
            } else {
                TiLog.p(LOG_BITMASK, Log.VERBOSE, MODULE_NAME,
                        "Loading strTabUrl=%s", strTabUrl);
            }
            // The page's flag overrides the invocation flag in both the field and the client.
            mbSendScreenshot = bSendScreenshot;
            mWebViewClient.setSendScreenshot(bSendScreenshot);
            mpsvWeb.setState(TiBaseDataPaneStateView.STATE_LOADING);
            // Inline HTML wins over the URL; the URL then serves as the base for resolving
            // relative links.
            if (!TextUtils.isEmpty(strTabHtml)) {
                if (TextUtils.isEmpty(strTabEncoding)) {
                    // Example: an element with HTML but a blank encoding loads as utf-8.
                    strTabEncoding = "utf-8";
                }
                // Null history URL.
                mWebView.loadDataWithBaseURL(strTabUrl, strTabHtml,
                        strTabMimeType, strTabEncoding, null);
            } else {
                mWebView.loadUrl(strTabUrl);
            }
        }
    }

    /**
     * Takes effect only through loadData, so it must be set before setupWidgets runs; set later,
     * it is used only on a comm-error retry.
     */
    public void setWebPage(WebTabsMsgElement wtmePage) {
        mWebPage = wtmePage;
    }
    
    public void setOnIntereceptedClickListener(NativeBridgeWebViewClient.OnInterceptedClickListener listener){
        mOnInterceptedClickListener = listener;
    }
    
    /*************************************************************************
     ** Various Callbacks and their supporting routines.
     *************************************************************************/

    /**
     * Manage any content processing associated with the user requesting a retry
     * of the communications activity.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            int nViewId = view.getId();
            // Retry reruns loadData, which again prefers the preset page over the initial URL.
            if (nViewId == R.id.panel_comm_error) {
                loadData();
            }
        }
    };
    
    private NativeBridgeWebViewClient.OnInterceptedClickListener mOnInterceptedClickListener;

    /**
     * Manage any processing associated with the user scrolling web content.
     */
    private TiView.OnScrollChangedListener mOnScrollChangedListener = new TiView.OnScrollChangedListener() {
        // Empty body; it only gives the web view a registered scroll listener.
        public void onScrollContent(int l, int t, int oldl, int oldt) {
        }
    };
}
