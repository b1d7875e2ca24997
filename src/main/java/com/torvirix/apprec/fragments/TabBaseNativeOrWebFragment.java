package com.torvirix.apprec.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BasePanoramaActivity;
import com.torvirix.apprec.model.ServerResponseCache;
import com.torvirix.apprec.msgs.elements.WebTabsMsgElement;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.GenericServerResponseCacheContainer;
import com.torvirix.common.view.TiBaseDataPaneStateView;

import java.util.HashMap;

/**
 * Base for tabs that show either a native panel or a web page. The choice depends on whether the
 * response's web tab map has an entry for this module's key. Subclasses give the layouts, the
 * response ids they accept and the native rendering.
 */
abstract public class TabBaseNativeOrWebFragment extends GenericWebFragment
{
  protected ServerResponseCache mResponseCache;
  protected GenericServerResponseCacheContainer mResponseCacheContainer;

  private static final String MODULE_NAME = "TabBaseNativeOrWebFragment";

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    View fgContent = inflater.inflate(R.layout.nui_fragment_stub_with_status,
            container, false);

    return(fgContent);
  }

  private GenericServerResponseCacheContainer.OnCachedResponseUpdate mOnCachedResponseUpdate =
          new GenericServerResponseCacheContainer.OnCachedResponseUpdate()
  {
    @Override
    public void onResponseUpdated(String strResponseCacheId, int nResponseId)
    {
      // The cache reports only an id. The response is read back and dropped if it is absent or the
      // subclass does not accept that id.
      BaseRemoteMsg response = mResponseCache.getResponseNoReload(nResponseId);

      if ((null != response) &&
          shouldHandleResponse(nResponseId))
      {
        onReceivedResponse((BaseRemoteResponseMsg)response);
      }
    }

    @Override
    public void onResponseError(String strResponseCacheId, int nResponseId)
    {
      // An error is passed on only while the cache still holds a response for the id; otherwise
      // nothing changes on screen.
      BaseRemoteMsg response = mResponseCache.getResponseNoReload(nResponseId);

      if ((null != response) &&
          shouldHandleResponse(nResponseId))
      {
        onReceivedError((BaseRemoteResponseMsg)response);
      }
    }
  };

  @Override
  protected void initCache()
  {
    super.initCache();

    // get the response cache from the activity and initialize the container with a generic
    // response handling, so we can respond as soon as we receive something in the cache
    BasePanoramaActivity activity = (BasePanoramaActivity)mActivity;
    mResponseCache = activity.getServerResponseCache();

    mResponseCacheContainer = new GenericServerResponseCacheContainer(mResponseCache,
            mOnCachedResponseUpdate);

    // Register the container with the response cache
    mResponseCacheContainer.onCreate(mContext);
  }

  @Override
  public void onDestroy()
  {
    super.onDestroy();

    // The container exists only after initCache; this covers destruction before that ran.
    if (null != mResponseCacheContainer)
    {
      mResponseCacheContainer.onDestroy(mContext);
    }
  }

  /**
   * Returns null when the module key is null or has no entry, and null means the native panel.
   */
  protected WebTabsMsgElement getWebTabMsgElement(HashMap<String, WebTabsMsgElement> mapTabIdToTabInfo)
  {
    WebTabsMsgElement wtme = null;

    // based on the tab id, get the tab info
    if (null != mstrModuleKey)
    {
      wtme = mapTabIdToTabInfo.get(mstrModuleKey);
    }

    return(wtme);
  }

  protected void switchToNativeOrWebPanel(HashMap<String, WebTabsMsgElement> mapTabIdToTabInfo,
                                          final BaseRemoteResponseMsg msgResponse)
  {
    final WebTabsMsgElement wtme = getWebTabMsgElement(mapTabIdToTabInfo);
    final boolean bIsWebPanel = (wtme != null);

    // View work is posted to the UI thread, so this can be called from any thread.
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // the stub is replaced by the web or native panel
        ViewStub stub = (ViewStub) findViewById(R.id.stub_content);

        // A ViewStub leaves the hierarchy once inflated. Later responses therefore skip inflation
        // and keep whichever panel the first response chose.
        if (null != stub)
        {
          // inflate the stub to make it show the content of the tab
          stub.setLayoutResource(bIsWebPanel ? getWebPanelLayoutResId() : getNativePanelLayoutResId());

          stub.inflate();

          // Set the inflated view id to switch the web view state
          mpsvWeb.setDataPane(R.id.panel_content);
        }

        if (bIsWebPanel)
        {
          // get the root view
          ViewGroup panelRoot = (ViewGroup) getView();

          initDataView(panelRoot, R.id.panel_content);

          showWebTab(wtme);
        }
        else
        {
          showNativeTab(msgResponse);
        }
      }
    });
  }

  /**
   * The loading state is set before the cache lookup. If nothing is cached, it stays until the
   * cache listener delivers the response.
   */
  protected void loadResponse(int nResponseId)
  {
    // if we have a cached response we can show it directly

    mpsvWeb.setState(TiBaseDataPaneStateView.STATE_LOADING);

    // try to load whatever is in the cache
    BaseRemoteResponseMsg msgResponse = (BaseRemoteResponseMsg)
            mResponseCache.getResponse(nResponseId);

    // Handled at once on the calling thread; switchToNativeOrWebPanel does the view work on the UI
    // thread.
    if (null != msgResponse)
    {
      // we have a response, switch to native or to web panel
      onReceivedResponse(msgResponse);
    }
  }

  protected void showErrorMessage()
  {
    runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        // hide the progress indication, show an error
        mpsvWeb.setState(TiBaseDataPaneStateView.STATE_COMM_ERROR);
      }
    });
  }

  protected abstract boolean shouldHandleResponse(int nResponseId);

  protected abstract int getNativePanelLayoutResId();

  protected abstract int getWebPanelLayoutResId();

  protected abstract void onReceivedError(BaseRemoteResponseMsg msgResponse);

  protected abstract void onReceivedResponse(BaseRemoteResponseMsg msgResponse);

  protected abstract void showNativeTab(BaseRemoteResponseMsg msgResponse);
}
