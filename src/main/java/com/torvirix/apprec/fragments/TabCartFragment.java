/*
 * Shows the apps cart as a list and installs apps from it one at a time. setupWidgets creates an
 * empty AppsCart and the list adapter, and each onStart restores the cart from the database in a
 * background task and hands it to the adapter. Installing an app reports a market entry to the
 * server, removes the app from the cart and launches the installer with request code 900 (single)
 * or 901 (all). When the activity result comes back, a market exit with the seconds spent is
 * reported. Install-all then takes the next first item, until an empty cart finishes the activity;
 * mCurrInstalledAppData and mMarketStartTime carry the entry between the two reports.
 */
package com.torvirix.apprec.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.activities.BaseScreenActivity;
import com.torvirix.apprec.activities.CartActivity;
import com.torvirix.apprec.cart.AppsCart;
import com.torvirix.apprec.model.AppInstallerData;
import com.torvirix.apprec.model.AppInstallerRunnable;
import com.torvirix.apprec.model.AppUtils;
import com.torvirix.apprec.model.adapters.CartItemListAdapter;
import com.torvirix.apprec.msgs.reqs.ReportMarketRequestMsg;
import com.torvirix.common.GenericController;
import com.torvirix.common.TiBaseActivity;
import com.torvirix.common.widgets.PanoramaBaseFragment;

public class TabCartFragment extends PanoramaBaseFragment
{
  private static final String MODULE_NAME = "TabCartFragment";

  /**
   * App whose market visit is in progress; null means there is no visit, so no exit is reported.
   */
  private AppsCart.AppInCartData mCurrInstalledAppData;
  /**
   * Wall-clock milliseconds at market entry; 0 when no visit is in progress.
   */
  private long mMarketStartTime;

  private CartItemListAdapter mAdapter;
  /**
   * Replaced by the restored cart in CartLoaderAsyncTask.onPostExecute, so later removals act on
   * that instance.
   */
  private AppsCart mCart;

  public static TabCartFragment newInstance(String strModuleId)
  {
    TabCartFragment fragment = new TabCartFragment();

    Bundle bundleArguments = new Bundle();

    bundleArguments.putString("_module_id", strModuleId);

    // pass the arguments into the fragment object
    fragment.setArguments(bundleArguments);

    // return the fragment, now fully set up
    return(fragment);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);

    View fgContent = null;

    // With no container, no view is inflated and null is returned.
    if (null != container)
    {
      fgContent = inflater.inflate(R.layout.nui_include_cart_fragment_screen,
              container, false);
    }

    return(fgContent);
  }

  @Override
  protected void processInvocationArguments(Bundle bundleArguments)
  {
    // Call the base class to process the arguments
    super.processInvocationArguments(bundleArguments);

    // This fragment requires no additional data
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Runs on every onStart, so returning to the fragment reloads the cart from the database.
    CartLoaderAsyncTask task = new CartLoaderAsyncTask();
    task.execute();
  }

  private class CartLoaderAsyncTask extends AsyncTask<Void, Void, AppsCart>
  {
    @Override
    protected AppsCart doInBackground(Void... params)
    {
      // mActivity must be a CartActivity; the database restore runs off the UI thread.
      CartActivity ca = (CartActivity)mActivity;
      AppsCart cart = new AppsCart(ca);
      cart.restoreCartFromDB();

      return(cart);
    }

    @Override
    protected void onPostExecute(AppsCart cart)
    {
      // Runs on the UI thread after the restore, swapping the restored cart into the adapter
      // before the list is refreshed.
      mCart = cart;
      mAdapter.updateCart(cart);
      mAdapter.notifyDataSetChanged();

      setEmptyMessageVisible(mCart.getCachedCartSize() == 0);
    }
  }

  /**
   * Called when the market returns after a single install. The screen closes only when the cart is
   * empty, and nothing closes while mCart is still null.
   */
  public void installSingleAppAction()
  {
    reportMarketExitEvent();

    if ((mCart != null) && (mCart.getCachedCartSize() == 0))
    {
      TiBaseActivity activity = (TiBaseActivity) getActivity();
      if (null != activity)
      {
        activity.finishNoAnimation();
      }
    }
  }

  public void installAllAppsAction()
  {
    // The exit is reported first, so the timing covers only the app that was just installed,
    // before the next one starts.
    reportMarketExitEvent();

    installAllApps();
  }

  private void setEmptyMessageVisible(boolean bvisible)
  {
    View tvInstallAll = (TextView) findViewById(R.id.tv_install_all);
    View rlMessage = findViewById(R.id.rl_empty_cart);

    // INVISIBLE rather than GONE keeps the install-all button's layout space while the empty
    // message shows.
    if (bvisible == true)
    {
      tvInstallAll.setVisibility(View.INVISIBLE);
      rlMessage.setVisibility(View.VISIBLE);
    }
    else
    {
      tvInstallAll.setVisibility(View.VISIBLE);
      rlMessage.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Order matters: the entry report stores the app and start time, the app is removed and the list
   * refreshed so it is gone on return, and then the install is launched.
   */
  private void removeAppAndDirectToMarket(AppsCart.AppInCartData aicd, boolean bInstallAll)
  {
    // report that we're about to go to the market
    reportMarketEntryEvent(aicd);

    // assemble all the relevant data to initiate app installation
    String strServerContext = aicd.getServerContext();
    String strAppPackageName = aicd.getPackageName();
    String strAppUrlDownload = aicd.getUrlDownload();
    String strAppUrlDownloadFallback = aicd.getUrlDownloadFallback();
    int nDownloadMode = aicd.getDownloadMode();
    String strUserId = mUserMe.getUserId();

    // 901: install all, 900: install a single app
    int nRequestCode = (bInstallAll == true) ? 901 : 900;

    // mrunDisableUi and mrunEnableUi are passed to the installer as its disable and enable
    // callbacks.
    AppInstallerData aid = new AppInstallerData((BaseActivity) mActivity,
            nRequestCode, mrunEnableUi, mrunDisableUi, strServerContext,
            strUserId, strAppPackageName, strAppUrlDownload,
            strAppUrlDownloadFallback, nDownloadMode, false);

    // remove the app from the cart before the installation is launched
    mCart.removeApp(strAppPackageName);

    // Refresh the UI immediately
    mAdapter.notifyDataSetChanged();

    AppUtils.launchInstallAsync(aid);
  }

  private void installAllApps()
  {
    if (mCart != null)
    {
      // With three apps, the first is installed with code 901, its result calls
      // installAllAppsAction, which installs the next, and after the third the size is 0 and the
      // activity finishes.
      if (mCart.getCachedCartSize() > 0)
      {
        // Install the first app in the list
        AppsCart.AppInCartData aicd = (AppsCart.AppInCartData) mCart.getCachedAppsInCart().get(0);

        // single app installation code is invoked with the install-all flag
        removeAppAndDirectToMarket(aicd, true);
      }
      else
      {
        // the cart is empty, close the screen
        TiBaseActivity activity = (TiBaseActivity) getActivity();
        activity.finishNoAnimation();
      }
    }
  }

  public void onClickRemoveApp(String strPackageName)
  {
    // Removes the app, refreshes the list and the sidebar count, then closes the screen if this
    // was the last app.
    mCart.removeApp(strPackageName);
    mAdapter.notifyDataSetChanged();
    updateSideBarCartCount();

    if (mCart.getCachedCartSize() == 0)
    {
      TiBaseActivity activity = (TiBaseActivity) getActivity();
      activity.finishNoAnimation();
    }
  }

  protected void updateSideBarCartCount()
  {
    // mActivity must be a BaseScreenActivity for the cart badge to be updated.
    BaseScreenActivity bsa = (BaseScreenActivity)mActivity;
    bsa.updateCartCount();
  }

  public void onClickInstallApp(AppsCart.AppInCartData aicd)
  {
    removeAppAndDirectToMarket(aicd, false);
  }

  private AppInstallerRunnable mrunEnableUi = new AppInstallerRunnable()
  {
    @Override
    public void runWithClosure(AppInstallerData aid)
    {
      // After an install attempt, the empty message shows only if no apps remain.
      int nAppsInCart = mCart.getCachedCartSize();
      setEmptyMessageVisible(nAppsInCart == 0);
    }
  };

  private AppInstallerRunnable mrunDisableUi = new AppInstallerRunnable()
  {
    @Override
    public void runWithClosure(AppInstallerData aid)
    {
      // hide the empty cart message
      setEmptyMessageVisible(false);
    }
  };

  private void reportMarketEntryEvent(AppsCart.AppInCartData aicd)
  {
    mCurrInstalledAppData = aicd;
    mMarketStartTime = System.currentTimeMillis();

    String strUserId = mUserMe.getUserId();
    String strServerContext = aicd.getServerContext();
    String strPackageName = aicd.getPackageName();

    // report this data to the server
    ReportMarketRequestMsg msgRequest = new ReportMarketRequestMsg(strUserId, strPackageName,
            strServerContext, -1L);

    GenericController.fetch(mActivity, mActivity, null, msgRequest, mEmptyOnFetchResponse);
  }

  private void reportMarketExitEvent()
  {
    // calculate the time in seconds we've spent in the market
    long timeSpentInMarket = (System.currentTimeMillis() - mMarketStartTime) / 1000;

    if (mCurrInstalledAppData != null)
    {
      String strUserId = mUserMe.getUserId();
      String strServerContext = mCurrInstalledAppData.getServerContext();
      String strPackageName = mCurrInstalledAppData.getPackageName();

      // report this data to the server
      ReportMarketRequestMsg msgRequest = new ReportMarketRequestMsg(strUserId, strPackageName,
              strServerContext, timeSpentInMarket);

      GenericController.fetch(mActivity, mActivity, null, msgRequest, mEmptyOnFetchResponse);
    }

    // Both are reset, so a later result without a new entry reports nothing.
    mCurrInstalledAppData = null;
    mMarketStartTime = 0L;
  }

  @Override
  protected void setupWidgets(Bundle savedInstanceState)
  {
    TextView btnInstallAll = (TextView)findViewById(R.id.tv_install_all);
    btnInstallAll.setOnClickListener(mOnClickListener);

    // An empty cart, so the adapter has a non-null cart before the background restore finishes.
    mCart = new AppsCart(mActivity);

    CartActivity ca = (CartActivity)mActivity;
    mAdapter = new CartItemListAdapter(ca, this, mCart);
    ListView lvApps = (ListView)findViewById(R.id.cart_listview);
    lvApps.setAdapter(mAdapter);
  }

  @Override
  protected void loadData()
  {

  }

  private View.OnClickListener mOnClickListener = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      int nViewId = view.getId();

      // Only the install-all button uses this listener.
      if (nViewId == R.id.tv_install_all)
      {
        installAllApps();
      }
    }
  };

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // The codes come from removeAppAndDirectToMarket; any other request code is ignored.
    switch (requestCode)
    {
      case 900:
        installSingleAppAction();
        break;

      case 901:
        installAllAppsAction();
        break;

      default:
        break;
    }
  }
}
