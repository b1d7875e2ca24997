package com.torvirix.apprec.fragments;

import android.os.Bundle;

import com.torvirix.apprec.msgs.elements.AppInfoMsgElement;
import com.torvirix.apprec.msgs.elements.WebTabsMsgElement;
import com.torvirix.apprec.msgs.resps.AppInfoResponseMsg;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import java.util.HashMap;

/**
 * Web-only tab over the same app-info response (id 0). It shows the web tab that the response maps
 * to this module's key.
 */
public class TabAppWebFragment extends TabWebPanoramaFragment
{
  private static final String MODULE_NAME = "TabAppOverviewWebFragment";

  /**
   * Declared to return the base type; newInstance_2 builds the same fragment with the concrete
   * type.
   */
  public static TabWebPanoramaFragment newInstance(String strModuleId,
                                                   String strInitialUrl,
                                                   boolean bScrollbarsOn)
  {
    return(newInstance_2(strModuleId, strInitialUrl, bScrollbarsOn));
  }

  public static TabAppWebFragment newInstance_2(String strModuleId,
                                                String strInitialUrl,
                                                boolean bScrollbarsOn)
  {
    TabAppWebFragment fragment = new TabAppWebFragment();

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
  protected HashMap<String, WebTabsMsgElement> getTabIdToTabInfoMap(BaseRemoteResponseMsg msgResponse)
  {
    // Cast from base class to actual class
    AppInfoResponseMsg msgResponseActual = (AppInfoResponseMsg) msgResponse;

    AppInfoMsgElement aime = msgResponseActual.getAppInfo();
    HashMap<String, WebTabsMsgElement> mapTabIdToTabInfo = aime.getWebTabs();
    return(mapTabIdToTabInfo);
  }

  @Override
  protected BaseRemoteResponseMsg loadFirstResponse()
  {
    // Response 0 is the app-info response whose web tab map this fragment reads.
    BaseRemoteResponseMsg response = (BaseRemoteResponseMsg)
            mResponseCache.getResponse(0);
    return(response);
  }

  @Override
  protected BaseRemoteResponseMsg getResponseIfMine(int nResponseId)
  {
    // Only id 0 belongs to this fragment. No cached response, or a cached response under any other
    // id, gives null.
    BaseRemoteMsg response = mResponseCache.getResponseNoReload(nResponseId);

    if ((null != response) && (nResponseId == 0))
    {
      response = (BaseRemoteResponseMsg) response;
    }
    else
    {
      response = null;
    }

    return((BaseRemoteResponseMsg) response);
  }
}
