/*
 * Shows a sponsored-download page in a special web view, with a spinning progress panel that runs
 * while the fragment is resumed. newInstance stores the start URL, server context and app package
 * name as arguments. processInvocationArguments reads them back before setupWidgets builds the web
 * view client from the context and package name. loadData then loads the start URL. A flag keeps
 * the spinner's start and stop calls in step with onResume and onPause, and installApp hands a
 * market URI to AppUtils.
 */
package com.torvirix.apprec.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.model.AppUtils;
import com.torvirix.apprec.model.SponsoredDownloadWebView;
import com.torvirix.apprec.model.SponsoredDownloadWebViewClient;
import com.torvirix.common.util.TiLog;
import com.torvirix.common.widgets.PanoramaBaseFragment;

/**
 * <p>
 * Description: This class implements the Sponsored Download web UI.
 * </p>
 */
public class SponsoredDownloadWebFragment extends PanoramaBaseFragment
{
   private static final String MODULE_NAME = "SponsoredDownloadWebFragment";
   /**
    * Log mask for TiLog; the constant's name says verbose entries are not persisted.
    */
   private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

   protected SponsoredDownloadWebView mWebView;
   protected SponsoredDownloadWebViewClient mWebViewClient;

   /**
    * Progress view rotated by mAnimRotation; mbAnimatingSpinner records whether the rotation is
    * currently applied.
    */
   private View mpanelProgress;
   private Animation mAnimRotation;
   private boolean mbAnimatingSpinner;

   private String mstrInitialUrl;
   private String mstrServerContext;
   private String mstrPackageName;
   
   public static SponsoredDownloadWebFragment newInstance(
      String strModuleId,
      String strInitialUrl,
      String strServerContext,
      String strPackageName)
   {
      SponsoredDownloadWebFragment fragment = new SponsoredDownloadWebFragment();
      Bundle bundleArguments = new Bundle();
      bundleArguments.putString("_module_id", strModuleId);
      bundleArguments.putString("_url", strInitialUrl);
      bundleArguments.putString("_scontext", strServerContext);
      bundleArguments.putString("_app_pname", strPackageName);
      fragment.setArguments(bundleArguments);

      return fragment;
   }

   @Override
   public View onCreateView(LayoutInflater inflater,
                            ViewGroup container,
                            Bundle savedInstanceState)
   {
      super.onCreateView(inflater, container, savedInstanceState);
      View view = null;
      if(container != null)
      {
         // Inflate the layout for this fragment
         view =
            inflater.inflate(
               R.layout.nui_include_sponsored_webview,
               container,
               false);
      }
      return view;
   }

   @Override
   protected void processInvocationArguments(Bundle bundleArguments)
   {
      super.processInvocationArguments(bundleArguments);
      if(bundleArguments != null)
      {
         mstrInitialUrl = bundleArguments.getString("_url");
         mstrServerContext = bundleArguments.getString("_scontext");
         mstrPackageName = bundleArguments.getString("_app_pname");
      }
   }

   @Override
   protected void setupWidgets(Bundle savedInstanceState)
   {
      // The root view is passed to initDataView() with the web view id, so a subclass can build
      // the data pane from another resource id.
      mbJustCreated = true;

      ViewGroup panelRoot = (ViewGroup)getView();
      initDataView(panelRoot, R.id.webview);
   }

   protected void initDataView(ViewGroup panelRoot, int nDataPaneResId)
   {
      /*
       * Set up progress bar
       */
      mpanelProgress = panelRoot.findViewById(R.id.pbar);
      mAnimRotation = AnimationUtils.loadAnimation(mContext, R.anim.pbar_anim);

      mWebView = (SponsoredDownloadWebView)panelRoot.findViewById(nDataPaneResId);
      // When the id does not resolve to a web view, no client is created and mWebView stays null.
      if(mWebView != null)
      {
         // The client gets this fragment plus the server context and package name read from the
         // arguments, so processInvocationArguments() has to run before this.
         mWebViewClient = new SponsoredDownloadWebViewClient(
            this,
            mstrServerContext, mstrPackageName);
         SponsoredDownloadWebViewClient.initWebView(mContext, mWebView, mWebViewClient);
      }
   }

   @Override
   protected void loadData()
   {
      TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "loadData(): mstrInitialUrl=%s", mstrInitialUrl);
      if(!TextUtils.isEmpty(mstrInitialUrl))
      {
         // The second argument is passed as null; an empty or null start URL loads nothing.
         mWebView.loadUrl(mstrInitialUrl, null);
      }
   }

   /**
    * Static helper that passes the market URI straight to AppUtils.launchSanitizedMarketUri with 0
    * as the third argument.
    */
   public static void installApp(BaseActivity activity,
                                 String strSanitizedNativeMarketUri)
   {
      AppUtils.launchSanitizedMarketUri(activity, strSanitizedNativeMarketUri, 0);
   }

   @Override
   public void onPause()
   {
      super.onPause();
      stopSpinnerAnimation();
   }

   @Override
   public void onResume(boolean bJustCreated)
   {
      super.onResume(bJustCreated);
      // Started on every resume and stopped on every pause; the flag makes repeated calls
      // harmless.
      startSpinnerAnimation(mContext);
   }

   protected void startSpinnerAnimation(Context context)
   {
      // Without this guard a second resume would restart the rotation from the beginning.
      if(!mbAnimatingSpinner)
      {
         mbAnimatingSpinner = true;
         mpanelProgress.startAnimation(mAnimRotation);
      }
   }

   protected void stopSpinnerAnimation()
   {
      // clearAnimation() runs only when a rotation was started, so a pause before any resume does
      // nothing here.
      if(mbAnimatingSpinner)
      {
         mbAnimatingSpinner = false;
         mpanelProgress.clearAnimation();
      }
   }
}
