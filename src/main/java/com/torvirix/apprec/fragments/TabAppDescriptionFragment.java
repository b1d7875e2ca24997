/*
 * Shows an app's description tab, either as a native panel filled from an AppInfoResponseMsg or as
 * a web page. loadData asks the base class for cached response 0. When that response arrives,
 * directly from the cache or later through the cache listener, onReceivedResponse passes the app's
 * web-tab map to switchToNativeOrWebPanel. If the map has an entry for this module's key, the web
 * layout is used; otherwise the native layout is inflated and showNativeTab fills it.
 * showNativeTab fills the statistics and three HTML sections, hiding each heading/content pair
 * whose text is empty, and error responses switch the pane to the communication-error state.
 */
package com.torvirix.apprec.fragments;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.model.AppUtils;
import com.torvirix.apprec.msgs.elements.AppInfoMsgElement;
import com.torvirix.apprec.msgs.elements.AppMsgElement;
import com.torvirix.apprec.msgs.elements.WebTabsMsgElement;
import com.torvirix.apprec.msgs.resps.AppInfoResponseMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.view.TiBaseDataPaneStateView;
import com.torvirix.common.view.TiScrollView;
import com.torvirix.common.view.TiView;

import java.util.HashMap;

public class TabAppDescriptionFragment extends TabBaseNativeOrWebFragment
{
  private int mnDownloadsRangeMax;
  private int mnDownloadsRangeMin;
  private long mnAppSize;

  public static final String MODULE_NAME = "TabAppDescriptionFragment";

  /**
   * Uses the same argument keys as TabAppWebFragment.newInstance_2, so either fragment can be
   * built from the same module id, URL and scrollbar flag.
   */
  public static TabAppDescriptionFragment newInstance(String strModuleId,
                                                      String strInitialUrl,
                                                      boolean bScrollbarsOn)
  {
    TabAppDescriptionFragment fragment = new TabAppDescriptionFragment();

    Bundle bundleArguments = new Bundle();

    // put into the arguments the string that identifies the module and the layout
    bundleArguments.putString("_module_id", strModuleId);

    // Where to fetch the data from if we're falling back to loading a web page
    bundleArguments.putString("_url", strInitialUrl);

    // what kind of scroll bars does the web view have?
    bundleArguments.putBoolean("_scrollbars_on", bScrollbarsOn);

    // pass the arguments into the fragment object
    fragment.setArguments(bundleArguments);

    // return the fragment, now fully set up
    return(fragment);
  }

  @Override
  protected void loadData()
  {
    // The base class runs first, then loadResponse sets the loading state and shows a cached
    // response at once if there is one. Otherwise the pane stays loading until the cache listener
    // delivers the response.
    super.loadData();

    // Response id 0 is the only one this fragment handles, matching shouldHandleResponse.
    loadResponse(0);
  }

  @Override
  protected void onReceivedResponse(BaseRemoteResponseMsg msgResponse)
  {
    // Cast from base class to actual class
    AppInfoResponseMsg msgResponseActual = (AppInfoResponseMsg) msgResponse;

    AppInfoMsgElement aime = msgResponseActual.getAppInfo();
    // The map decides the panel: an entry keyed by this fragment's module key selects the web
    // panel, and no entry selects the native one.
    HashMap<String, WebTabsMsgElement> mapTabIdToTabInfo = aime.getWebTabs();

    // switchToNativeOrWebPanel posts the inflation and filling to the UI thread, so this may be
    // called from the cache listener callback.
    switchToNativeOrWebPanel(mapTabIdToTabInfo, msgResponse);
  }

  @Override
  protected void onReceivedError(BaseRemoteResponseMsg msgResponse)
  {
    // we have an error, switch to the error view
    showErrorMessage();
  }

  @Override
  protected boolean shouldHandleResponse(int nResponseId)
  {
    // Filters cache callbacks, so that only updates or errors for response 0 reach
    // onReceivedResponse and onReceivedError.
    return(nResponseId == 0);
  }

  @Override
  protected int getNativePanelLayoutResId()
  {
    // This layout must contain panel_content as a TiScrollView, plus every text id looked up in
    // showNativeTab and setStatisticPanelData.
    return (R.layout.nui_include_panel_app_description_native);
  }

  @Override
  protected int getWebPanelLayoutResId()
  {
    return(R.layout.nui_include_webview);
  }

  @Override
  protected void showNativeTab(BaseRemoteResponseMsg msgResponse)
  {
    // Cast from base class to actual class
    AppInfoResponseMsg msgResponseActual = (AppInfoResponseMsg) msgResponse;

    AppInfoMsgElement aime = msgResponseActual.getAppInfo();
    AppMsgElement app = aime.getApp();

    // The cast requires panel_content to be a TiScrollView; its scroll events are forwarded to
    // this fragment's onScrollContent.
    TiScrollView panelContent = (TiScrollView) findViewById(R.id.panel_content);
    panelContent.setOnScrollChangedListener(mOnScrollChangedListener);

    setStatisticPanelData(panelContent, app);

    String strWhatsNew = app.getWhatsNew();
    View tvWhatsNew = panelContent.findViewById(R.id.tv_app_whats_new);
    TextView tvWhatsNewContent = (TextView) panelContent.findViewById(R.id.tv_app_whats_new_content);
    // TextUtils.isEmpty is true for both null and "", so missing text hides the heading and the
    // content with GONE and they take no space.
    if (!TextUtils.isEmpty(strWhatsNew))
    {
      // Html.fromHtml renders the server-supplied markup as styled text rather than showing the
      // raw tags.
      tvWhatsNewContent.setText(Html.fromHtml(strWhatsNew));
      tvWhatsNewContent.setVisibility(View.VISIBLE);
      tvWhatsNew.setVisibility(View.VISIBLE);
    }
    else
    {
      tvWhatsNewContent.setVisibility(View.GONE);
      tvWhatsNew.setVisibility(View.GONE);
    }

    String strDescription = app.getDescription();
    TextView tvDescriptionContent = (TextView) panelContent.findViewById(R.id.tv_app_description_content);
    View tvDescription = panelContent.findViewById(R.id.tv_app_description);
    if (!TextUtils.isEmpty(strDescription))
    {
      tvDescriptionContent.setText(Html.fromHtml(strDescription));
      tvDescriptionContent.setVisibility(View.VISIBLE);
      tvDescription.setVisibility(View.VISIBLE);
    }
    else
    {
      tvDescriptionContent.setVisibility(View.GONE);
      tvDescription.setVisibility(View.GONE);
    }

    String strPublisher = app.getPublisher();
    TextView tvPublisherContent = (TextView) panelContent.findViewById(R.id.tv_app_publisher_content);
    View tvPublisher = panelContent.findViewById(R.id.tv_app_publisher);
    if (!TextUtils.isEmpty(strPublisher))
    {
      tvPublisherContent.setText(Html.fromHtml(strPublisher));
      tvPublisherContent.setVisibility(View.VISIBLE);
      tvPublisher.setVisibility(View.VISIBLE);
    }
    else
    {
      tvPublisherContent.setVisibility(View.GONE);
      tvPublisher.setVisibility(View.GONE);
    }

    // show the panel
    mpsvWeb.setState(TiBaseDataPaneStateView.STATE_DISPLAY_DATA);
  }

  /**
   * In the values read here, -1 means unknown. The values are kept in fields, and each row is
   * either filled or hidden.
   */
  private void setStatisticPanelData(ViewGroup panelRoot, AppMsgElement app)
  {
    // app size
    mnAppSize = app.getSize();

    // A size of -1 hides both size views; any other value, including 0, is formatted by
    // AppUtils.formatAppSize.
    boolean bHasAppSize = (mnAppSize != -1);

    TextView tvAppSizeVal = (TextView) panelRoot.findViewById(R.id.tv_app_size_value);
    TextView tvAppSize = (TextView) panelRoot.findViewById(R.id.tv_app_size);

    if (bHasAppSize)
    {
      String strAppSize = AppUtils.formatAppSize(mnAppSize, mContext);

      tvAppSizeVal.setText(strAppSize);

      tvAppSize.setVisibility(View.VISIBLE);
      tvAppSizeVal.setVisibility(View.VISIBLE);
    }
    else
    {
      // we should hide the ui items
      tvAppSize.setVisibility(View.GONE);
      tvAppSizeVal.setVisibility(View.GONE);
    }

    // Downloads ranges
    mnDownloadsRangeMax = app.getDownloadsRangeHigh();
    mnDownloadsRangeMin = app.getDownloadsRangeLow();
    // Both bounds are required: with low 1000 and high -1, the downloads row is hidden.
    boolean bHasDownloads = ((mnDownloadsRangeMax != -1) && (mnDownloadsRangeMin != -1));

    TextView tvAppDownloads = (TextView) panelRoot.findViewById(R.id.tv_app_downloads);
    TextView tvAppDownloadsValue = (TextView) panelRoot.findViewById(R.id.tv_app_downloads_value);

    if (bHasDownloads)
    {
      String strDownloads = AppUtils.formatDownloadsRangeString(mnDownloadsRangeMin,
                                      mnDownloadsRangeMax, mContext);
      tvAppDownloadsValue.setText(strDownloads);

      tvAppDownloads.setVisibility(View.VISIBLE);
      tvAppDownloadsValue.setVisibility(View.VISIBLE);
    }
    else
    {
      // this should be not gone but invisible to not disturb the layout proportions
      tvAppDownloads.setVisibility(View.INVISIBLE);
      tvAppDownloadsValue.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Held in a field so the same listener instance is attached each time showNativeTab runs.
   */
  private TiView.OnScrollChangedListener mOnScrollChangedListener = new TiView.OnScrollChangedListener()
  {
    @Override
    public void onScrollContent(int l, int t, int oldl, int oldt)
    {
      // handle scrolling of the ScrollView
      TabAppDescriptionFragment.this.onScrollContent(l, t, oldl, oldt);
    }
  };
}
