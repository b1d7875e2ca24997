package com.torvirix.apprec.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.activities.BasePanoramaActivity;
import com.torvirix.apprec.model.AnalyticsIds;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.UserMe;
import com.torvirix.common.GenericController;
import com.torvirix.common.TiBaseFragment;
import com.torvirix.common.TiMemoryDatabase;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.LocalBroadcasts;
import com.torvirix.common.util.TiLog;
import com.torvirix.common.util.Versioning;

/**
 * Implements the base class (model) for all fragments of the Android application.
 */
public abstract class BaseFragment extends TiBaseFragment  implements LocalBroadcasts.LocalBroadcastListener {
  private static final String MODULE_NAME = "BaseFragment";
  private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

  /**
   * Provides an empty implementation for all fragments that want to quickly bypass this.
   */
  protected GenericController.OnFetchResponse mEmptyOnFetchResponse = new GenericController.OnFetchResponse() {
    @Override
    public void onResponse(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
    }

    @Override
    public void onError(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
    }
  };
  /** Cache myself - this is the logged-in user. */
  protected UserMe mUserMe;
  /**
   * Null until a subclass sets it, for example GenericWebFragment.showWebTab().
   */
  protected String mstrServerContext;
  /** Facilitate broadcast messaging. */
  protected LocalBroadcasts mLocalBroadcasts;

  /**
   * Default constructor.
   */
  public BaseFragment() {
    super();

    // Fetched once at construction; onBecomeVisibleToUser() reads this cached instance.
    mUserMe = (UserMe) TiMemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class);
    // This fragment is the listener; the receiver is registered in onCreate() and removed in
    // onDestroy(), and those two calls must stay paired.
    mLocalBroadcasts = new LocalBroadcasts(this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Prepare [the mechanics] to receive broadcasts.
    mLocalBroadcasts.setupBroadcastReceiver(mContext);
  }

  @Override
  public void onResume(boolean bJustCreated) {
    super.onResume(bJustCreated);

    // The tab view is reported only on the first resume; later resumes send nothing.
    if (bJustCreated) {
      BaseActivity activity = (BaseActivity) mActivity;
      if (activity != null) {
        // Not for fragments hosted by panorama activities.
        if (!(activity instanceof BasePanoramaActivity)) {
          onBecomeVisibleToUser(null);
        }
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Removes the receiver set up in onCreate(), after the base teardown.
    mLocalBroadcasts.destroyBroadcastReceiver(mContext);
  }

  @Override
  public void addBroadcastFilters(IntentFilter filter) {
    // Override me if needed!
  }

  @Override
  public void onReceiveBroadcast(Context context, Intent intent, String strAction, Bundle bundleExtras) {
    // Override me if needed!
  }

  /**
   * Return the server's context ID at the current moment.
   *
   * @return The server context, may be NULL.
   */
  public String getServerContext() {
    return mstrServerContext;
  }

  /**
   * Sends the analytics tab view when the fragment becomes visible.
   * @param strUrl the URL shown, may be NULL
   */
  public void onBecomeVisibleToUser(String strUrl) {
    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onBecomeVisibleToUser(): ENTER %s strUrl=%s", getClass().getSimpleName(), Versioning.dumpString(strUrl));

    String strUserId = mUserMe.getUserId();
    AnalyticsIds.sendTabView(strUserId, this, strUrl);
  }
}// class BaseFragment
