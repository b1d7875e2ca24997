/*
 * Watches the redirects of a sponsored download page and hands the user to the app store.
 * SponsoredDownloadWebView.loadUrl calls onLoadUrl, which resets the per-load fields and posts a
 * 10-second timer on the main looper; shouldOverrideUrlLoading then counts hops and, on a URL that
 * AppUtils turns into a canonical market URL, cancels that load and calls interceptMarketUri.
 * Either the interception or the timer reports hops, duration, first and last URL and a status
 * through GenericController, then opens the store and removes the fragment. mbDisableTimeoutTimer,
 * set by an interception, makes a later timer do nothing.
 */
package com.torvirix.apprec.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.fragments.SponsoredDownloadWebFragment;
import com.torvirix.apprec.msgs.reqs.ReportSponsoredDownloadRequestMsg;
import com.torvirix.common.GenericController;
import com.torvirix.common.util.TiWebViewClient;
import com.torvirix.common.view.TiBaseWebChromeClient;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SponsoredDownloadWebViewClient extends TiWebViewClient {

    private final static String MODULE_NAME = "SponsoredDownloadWebViewClient";
    private final static long DEFAULT_REDIRECT_TIMEOUT = 10 * 1000; // in milliseconds

    private SponsoredDownloadWebFragment mFragment;
    private String mstrServerContext;
    private String mstrPackageName;
    private long mnTimeLoadingStarted;
    private String mstrUrlOriginal;
    private String mstrUrlLastRedirect;
    private int mnHopCount;
    private String mstrUserId;
    private boolean mbDisableTimeoutTimer;
    private Pattern mPatternMarketUri;

    public SponsoredDownloadWebViewClient(SponsoredDownloadWebFragment fragment,
                                          String strServerContext,
                                          String strPackageName) {
        mFragment = fragment;
        mstrServerContext = strServerContext;
        mstrPackageName = strPackageName;
        // The user id is read once here from the cached UserMe, so every report sent by this
        // client carries the id current at construction.
        mstrUserId = ((UserMe) MemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class)).getUserId();
        mPatternMarketUri = AppUtils.getMarketUriPattern();
    }

	@SuppressLint("SetJavaScriptEnabled")
	public static void initWebView(
            Context context,
			SponsoredDownloadWebView webView,
			SponsoredDownloadWebViewClient webClient) {
		Resources res = context.getResources();
        int nBackgroundColor = res.getColor(R.color.window_background);
		webView.setBackgroundColor(nBackgroundColor);
        // The client must go through SponsoredDownloadWebView.setWebViewClient so the view can
        // call onLoadUrl on it; JavaScript, DOM storage and the database are then enabled for the
        // page.
        webView.setWebViewClient(webClient);
        webView.setEnableDoubleTap(false);

        webView.setWebChromeClient(new TiBaseWebChromeClient());

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);

        // choose internal storage by default
        String strDatabasePath = context.getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        settings.setDatabasePath(strDatabasePath);
    }

    public void onLoadUrl(String strUrl, Map<String, String> mapExtraHeaders) {
        // launch the market ourselves if no market redirect arrives in time
        mnTimeLoadingStarted = SystemClock.elapsedRealtime();
        mstrUrlOriginal = strUrl;
        mstrUrlLastRedirect = strUrl;
        mnHopCount = 0;
        mbDisableTimeoutTimer = false;
        startTimeoutTimer();
    }

	@Override
	public boolean shouldOverrideUrlLoading(WebView webView, String strUrl) {
        super.shouldOverrideUrlLoading(webView, strUrl);
        // Every navigation passed here counts as a hop and becomes the last URL, before the market
        // check; e.g. loadUrl(A), then redirects to B and to a market details URL leave
        // mstrUrlOriginal A, mstrUrlLastRedirect the market URL and mnHopCount 2.
        mstrUrlLastRedirect = strUrl;
        ++mnHopCount;
        boolean bIntercept = false;
        String strUrlSanitized = AppUtils.getCanonicalMarketUrl(mPatternMarketUri, strUrl);
        if (strUrlSanitized != null) {
            bIntercept = true;
            interceptMarketUri(strUrlSanitized);
        }
        // Returning true stops the WebView from loading the market URL itself; other URLs return
        // false and load normally.
        return bIntercept;
    }

    private void startTimeoutTimer() {
        // Posts on the main looper so onCheckForTimeout runs on the UI thread after 10 s; the
        // callback is never removed, so the mbDisableTimeoutTimer check decides whether it acts.
        Looper looperMain = Looper.getMainLooper();
        Handler handler = new Handler(looperMain);
        handler.postDelayed(mWaitTimeout, DEFAULT_REDIRECT_TIMEOUT);
    }

    private Runnable mWaitTimeout = new Runnable() {
        @Override
        public void run() {
            onCheckForTimeout();
        }
    };

    public void onCheckForTimeout() {
        // This is skipped once a market URL has been intercepted. The activity is null if the
        // fragment is detached; nothing is then reported and the store is not opened.
        if (!mbDisableTimeoutTimer) {
            BaseActivity activity = (BaseActivity)mFragment.getActivity();
            if (activity == null) {
                return;
            }
            Context context = activity;
            long nDuration = SystemClock.elapsedRealtime() - mnTimeLoadingStarted;
            // Reported with status 1 on this timeout path; the last URL is the latest redirect, or
            // the original URL if none arrived.
            ReportSponsoredDownloadRequestMsg msgRequest = new ReportSponsoredDownloadRequestMsg(
                mstrUserId,
                mstrServerContext,
                mstrPackageName,
                mnHopCount,
                nDuration,
                mstrUrlOriginal,
                mstrUrlLastRedirect,
                1);
            GenericController.fetch(context, null, null, msgRequest, BaseActivity.sEmptyOnFetchResponse);
            Resources res = mFragment.getResources();
            // The fallback store URL is built from a string resource formatted with the requested
            // package, not from any redirect.
            String strUrlSanitized = res.getString(R.string.technical_market_query_package_device, mstrPackageName);
            launchMarketAndFinish(activity, strUrlSanitized);
        }
    }

    private void interceptMarketUri(String strUrlSanitized) {
        // Set first so a timer still pending from onLoadUrl returns without reporting or launching
        // again.
        mbDisableTimeoutTimer = true;
        BaseActivity activity = (BaseActivity)mFragment.getActivity();
        Context context = activity; // may be null
        int nStatus = 0;
        long nDuration = SystemClock.elapsedRealtime() - mnTimeLoadingStarted;

        // the id=<package> should match the requested package name. Otherwise,
        // go with the market Uri for the current package name.
        Pattern pattern = Pattern.compile("(.*)id=([^&]*)(.*)");
        // The first group is greedy, so the last "id=" in the URL is the one compared. Example:
        // for "details?id=com.a&x=1" with mstrPackageName com.b, group 2 is com.a, status becomes
        // 2 and replace gives "details?id=com.b&x=1"; replace swaps every occurrence of com.a in
        // the URL.
        Matcher matcher = pattern.matcher(strUrlSanitized);
        if (matcher.matches()) {
            String strPackageNameInUrl = matcher.group(2);
            if (!TextUtils.equals(strPackageNameInUrl, mstrPackageName)) {
                nStatus = 2;
                strUrlSanitized = strUrlSanitized.replace(strPackageNameInUrl, mstrPackageName);
            }
        }
        else {
            // No "id=" at all: status 2 and the same resource-built store URL that the timeout
            // path uses.
            nStatus = 2;
            Resources res = mFragment.getResources();
            strUrlSanitized = res.getString(R.string.technical_market_query_package_device, mstrPackageName);
        }

        ReportSponsoredDownloadRequestMsg msgRequest = new ReportSponsoredDownloadRequestMsg(
            mstrUserId,
            mstrServerContext,
            mstrPackageName,
            mnHopCount,
            nDuration,
            mstrUrlOriginal,
            mstrUrlLastRedirect,
            nStatus);
        GenericController.fetch(context, null, null, msgRequest, BaseActivity.sEmptyOnFetchResponse);
        launchMarketAndFinish(activity, strUrlSanitized);
    }

    private void launchMarketAndFinish(BaseActivity activity, String strUrlSanitized) {
        // installApp is called even when activity is null; only the fragment removal is skipped
        // then.
        SponsoredDownloadWebFragment.installApp(activity, strUrlSanitized);
        if (activity != null) {
            AppUtils.removeSponsoredDownloadFragment(activity);
        }
    }
}
