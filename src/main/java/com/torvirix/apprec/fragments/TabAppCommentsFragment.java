/*
 * Shows an app's comments in a tab that can be either a native list or a web view, depending on
 * the app info response. loadData requests response 0, and shouldHandleResponse accepts only that
 * id, so other response ids do not reach the handlers below. onReceivedResponse passes the app's
 * web tab map to the inherited switchToNativeOrWebPanel. When the native panel is used,
 * showNativeTab fills it with a comments list or a "nobody commented" message. The two layout
 * getters give the resources for each kind of panel.
 */
package com.torvirix.apprec.fragments;

import android.os.Bundle;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.model.adapters.AppCommentsAdapter;
import com.torvirix.apprec.msgs.elements.AppCommentMsgElement;
import com.torvirix.apprec.msgs.elements.AppInfoMsgElement;
import com.torvirix.apprec.msgs.elements.WebTabsMsgElement;
import com.torvirix.apprec.msgs.resps.AppInfoResponseMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.view.TiBaseDataPaneStateView;
import com.torvirix.common.view.TiListView;
import com.torvirix.common.view.TiView;

import java.util.ArrayList;
import java.util.HashMap;

public class TabAppCommentsFragment extends TabBaseNativeOrWebFragment
{
   private static final String MODULE_NAME = "TabAppCommentsFragment";

   /**
    * Forwards scroll events from the comments list to the inherited onScrollContent(), so the list
    * takes part in the base class's scroll handling.
    */
   private TiView.OnScrollChangedListener mOnScrollChangedListener =
      new TiView.OnScrollChangedListener () {

         @Override
         public void onScrollContent(
            int x, int y, int oldX, int oldY)
         {
            TabAppCommentsFragment.this.onScrollContent(x, y, oldX, oldY);
         }

      };

   /**
    * The scrollbar flag goes into the arguments next to the module id and start URL.
    */
   public static TabAppCommentsFragment newInstance(
      String strModuleId, String strInitialUrl, boolean bScrollbarsOn)
   {
      TabAppCommentsFragment fragment = new TabAppCommentsFragment();
      Bundle bundleArguments = new Bundle();
      bundleArguments.putString("_module_id", strModuleId);
      bundleArguments.putString("_url", strInitialUrl);
      bundleArguments.putBoolean("_scrollbars_on", bScrollbarsOn);
      fragment.setArguments(bundleArguments);

      return fragment;
   }

   @Override
   protected void loadData()
   {
      super.loadData();
      // Response id 0 is the only id that shouldHandleResponse() accepts, so these two values have
      // to stay the same.
      loadResponse(0);
   }

   @Override
   protected void onReceivedResponse(BaseRemoteResponseMsg msgResponse)
   {
      // The cast assumes that response 0 is always an app info response.
      AppInfoResponseMsg msgResponseActual = (AppInfoResponseMsg)msgResponse;
      AppInfoMsgElement aime = msgResponseActual.getAppInfo();
      HashMap<String, WebTabsMsgElement> mapTabIdToTabInfo = aime.getWebTabs();
      // The web tab map and the full response are passed on together, so showNativeTab() later
      // gets the same response to read comments from.
      switchToNativeOrWebPanel(mapTabIdToTabInfo, msgResponse);
   }

   @Override
   protected void onReceivedError(BaseRemoteResponseMsg msgResponse)
   {
      // Any error response for this tab shows the shared error message.
      showErrorMessage();
   }

   @Override
   protected boolean shouldHandleResponse(int nResponseId)
   {
      return nResponseId == 0;
   }

   @Override
   protected int getNativePanelLayoutResId()
   {
      return R.layout.nui_include_panel_app_comments_native;
   }

   @Override
   protected int getWebPanelLayoutResId()
   {
      return R.layout.nui_include_webview;
   }

   @Override
   protected void showNativeTab(BaseRemoteResponseMsg msgResponse)
   {
      AppInfoResponseMsg msgResponseActual = (AppInfoResponseMsg)msgResponse;
      AppInfoMsgElement aime = msgResponseActual.getAppInfo();
      ArrayList<AppCommentMsgElement> arComments = aime.getComments();
      // A null or empty comment list shows the "nobody commented" message in the message state
      // instead of the list.
      if(arComments != null && !arComments.isEmpty())
      {
         BaseActivity activity = (BaseActivity)mActivity;
         final AppCommentsAdapter commentsAdapter =
            new AppCommentsAdapter(activity, arComments);

         TiListView lvComments = (TiListView)findViewById(R.id.panel_content);
         // The scroll listener and adapter are attached before the pane switches to the data state.
         lvComments.setOnScrollChangedListener(mOnScrollChangedListener);
         lvComments.setAdapter(commentsAdapter);
         mpsvWeb.setState(TiBaseDataPaneStateView.STATE_DISPLAY_DATA);
      }
      else
      {
         mpsvWeb.setMessage(R.string.ellipsis_nobody_commented);
         mpsvWeb.setState(TiBaseDataPaneStateView.STATE_MESSAGE);
      }
   }
}
