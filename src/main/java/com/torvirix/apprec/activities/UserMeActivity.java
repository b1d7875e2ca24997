package com.torvirix.apprec.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.torvirix.apprec.R;
import com.torvirix.apprec.fragments.TabUserMeOverviewFragment;
import com.torvirix.apprec.model.AnalyticsIds;
import com.torvirix.apprec.model.PanoramaTabInfo;
import com.torvirix.apprec.model.UserMeResponseCache;
import com.torvirix.apprec.model.adapters.PanoramaUserMeAdapter;
import com.torvirix.common.util.ArrayMap;
import com.torvirix.common.widgets.PanoramaBaseAdapter;

/**
 * UserMeActivity: "my profile", a panorama with my apps, following, followers and thanks. The
 * tabs read the user's attributes from the activity's UserMeResponseCache.
 */
public class UserMeActivity extends BasePanoramaActivity {
  public static final String MODULE_NAME = "UserMeActivity";

  /* Set from "_select_favorites": the overview opens in the mode that marks favourite apps. */
  private boolean mbSelectFavoriteMode;

  public UserMeActivity() {
    super(MODULE_NAME);
  }

  @Override
  protected void onCreateSafe(Bundle savedInstanceState) {
    super.onCreateSafe(savedInstanceState);

    // The tabs take the cache from the activity when they are created, so it must exist before
    // the adapter is set.
    mResponseCache = new UserMeResponseCache(mstrServerContext);

    //panorama
    FragmentManager fm = getSupportFragmentManager();
    Resources res = getResources();
    setPanorama(this, R.id.panorama);

    PanoramaBaseAdapter pba = new PanoramaUserMeAdapter(fm);

    ArrayMap<PanoramaTabInfo> amTabInfos = createTabInfos(res);
    setPanoramAdapter(pba, amTabInfos);

    if (!TextUtils.isEmpty(mstrInitialTabId)) {
      setActiveTab(mstrInitialTabId, false); //do not animate the tab change on first load
    }
  }

  @Override
  protected void processInvocationArguments(String strAction, Bundle bundleArguments) {
    super.processInvocationArguments(strAction, bundleArguments);
    if (bundleArguments != null) {
      mbSelectFavoriteMode = bundleArguments.getBoolean("_select_favorites", false);
    }
  }

  @Override
  protected void preInflate() {
    initialize(R.layout.nui_include_panorama);
  }

  @Override
  protected void postInflate() {
  }

  @Override
  public void onStartSafe() {
    super.onStartSafe();

    AnalyticsIds.sendScreenView(this, null);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // The overview tab starts the uninstall (301) and handles the upgrade without restart (555);
    // both results come back to this activity, so they are forwarded to it.
    switch (requestCode) {
      case 301:
      case 555: {
        Fragment fragment = getPanoramaAdapter().getFragmentIfExists(PanoramaUserMeAdapter.INDEX_TAB_OVERVIEW);
        if (fragment != null) {
          fragment.onActivityResult(requestCode, resultCode, data);
        }
        break;
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The overview keeps the package being uninstalled across a recreation.
    Fragment fragment = getPanoramaAdapter().getFragmentIfExists(PanoramaUserMeAdapter.INDEX_TAB_OVERVIEW);
    if (fragment != null) {
      ((TabUserMeOverviewFragment) fragment).doSaveInstanceState(outState);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    Fragment fragment = getPanoramaAdapter().getFragmentIfExists(PanoramaUserMeAdapter.INDEX_TAB_OVERVIEW);
    if (fragment != null) {
      ((TabUserMeOverviewFragment) fragment).doRestoreInstanceState(savedInstanceState);
    }
  }

  public boolean isSelectFavoriteMode() {
    return mbSelectFavoriteMode;
  }

  /**
   * Called after the user was upgraded to Facebook from this screen: the Facebook invitation
   * counts as shown, as it does for an upgrade that restarts the activity.
   */
  public void markPopupIsShown() {
    setFacebookInvitationShown(true);
  }

  private ArrayMap<PanoramaTabInfo> createTabInfos(Resources res) {
    String strDescription = null;
    final int nItemCount = PanoramaUserMeAdapter.TAB_KEYS.length;
    ArrayMap<PanoramaTabInfo> amTabInfos = new ArrayMap<PanoramaTabInfo>(nItemCount);

    for (int i = 0; i < nItemCount; i++) {
      String strKey = PanoramaUserMeAdapter.TAB_KEYS[i];
      String strHeader = res.getString(PanoramaUserMeAdapter.HEADERS_RES_IDS[i]);
      PanoramaTabInfo ti = new PanoramaTabInfo(strKey, strHeader, strDescription);
      amTabInfos.add(ti);
    }

    return amTabInfos;
  }

  @Override
  public String getScreenNameForServerContext() {
    return "ID_SCREEN_PROFILE";
  }
}
