/*
 * Shows one peer user's profile: a panorama of tabs, the peer's name and avatar with an optional
 * Facebook badge, follower and thanks counts, and a follow/unfollow toggle. The peer comes from
 * the invocation bundle, and onCreateSafe then builds a UserPeerResponseCache keyed by that peer's
 * id. Peer info is response id 0 of that cache. It is shown at once if already cached, or later
 * when mOnCachedResponseUpdate reports it, and onPeerInfoResponse copies it into fields and views
 * on the UI thread. A toggle tap sends a FollowPeerRequestMsg. On success a follow or unfollow
 * broadcast goes out, and the receiver registered through mPersonsGridContainer updates the flag,
 * the button and the follower count.
 */
package com.torvirix.apprec.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.dialogs.RemoveFriendDialog;
import com.torvirix.apprec.model.AnalyticsIds;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.PanoramaTabInfo;
import com.torvirix.apprec.model.SessionManager;
import com.torvirix.apprec.model.UserParcelable;
import com.torvirix.apprec.model.UserPeerResponseCache;
import com.torvirix.apprec.model.adapters.PanoramaUserPeerAdapter;
import com.torvirix.apprec.msgs.elements.AppInfoMsgElement;
import com.torvirix.apprec.msgs.elements.AppOtherUserStatMsgElement;
import com.torvirix.apprec.msgs.elements.PeerInfoMsgElement;
import com.torvirix.apprec.msgs.elements.PeerMsgElement;
import com.torvirix.apprec.msgs.elements.WebTabsMsgElement;
import com.torvirix.apprec.msgs.reqs.FollowPeerRequestMsg;
import com.torvirix.apprec.msgs.resps.PeerInfoResponseMsg;
import com.torvirix.apprec.view.GenericDataPaneStateView;
import com.torvirix.common.GenericController;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.ArrayMap;
import com.torvirix.common.util.GenericPersonsGridContainer;
import com.torvirix.common.util.GenericServerResponseCacheContainer;
import com.torvirix.common.util.TiFacebookUtil;
import com.torvirix.common.util.TiLog;
import com.torvirix.common.util.Versioning;
import com.torvirix.common.view.RemoteImageView;
import com.torvirix.common.view.TiBaseDataPaneStateView;
import com.torvirix.common.widgets.PanoramaBaseAdapter;
import com.torvirix.common.widgets.PanoramaView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * UserPeerActivity: displays detail information about a peer user.
 */
public class UserPeerActivity extends BasePanoramaActivity {
  /**
   * Used as the log tag and passed to the base constructor.
   */
  public static final String MODULE_NAME = "UserPeerActivity";

  private static final int  LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

  //user info
  private boolean mbPeerIsFollowing; 
  /**
   * Decides whether the toggle is visible. It stays false, keeping the button hidden, until peer
   * info arrives.
   */
  private boolean mbPeerCanIFollow;
  /**
   * A non-empty value shows the Facebook badge and makes the avatar panel open that profile on
   * click.
   */
  private String  mstrPeerFbId;
  /**
   * -1 means the count is not known yet. updateFollowLabels then hides the count and its label,
   * and the broadcast handlers leave it unchanged.
   */
  private int     mnFollowersCount = -1;
  /**
   * Same -1 convention as the follower count, filled from the peer statistics.
   */
  private int     mnThanksCount = -1;

  /**
   * Filled from peer info and kept across configuration changes through the saved instance state.
   */
  private boolean mbPeerIsMyFollower;

  private TextView mtvFollowUnfollow;

  //peer being displayed
  private UserParcelable mPeer;

  /**
   * Set to true on every create and exposed through a getter and setter pair.
   */
  private boolean mbShowTutorialIfNeeded;

  //receives follow/unfollow broadcasts
  private GenericPersonsGridContainer mPersonsGridContainer;

  /**
   * Bundle keys for the follow flags saved in onSaveInstanceState.
   */
  private static final String FLAG_PEER_FOLLOWING = "flag_peer_following";
  private static final String FLAG_PEER_MY_FOLLOWER = "flag_peer_my_follower";

  public UserPeerActivity() {
    super(MODULE_NAME);
  }

  @Override
  protected void onCreateSafe(Bundle savedInstanceState) {
    super.onCreateSafe(savedInstanceState);

    // The container carries mContainerBroadcastReceiver for follow/unfollow broadcasts and is
    // released in onDestroy.
    mPersonsGridContainer = new GenericPersonsGridContainer();
    mPersonsGridContainer.onCreate(this);
    mPersonsGridContainer.setContainerBroadcastReceiver(mContainerBroadcastReceiver);

    //panorama
    FragmentManager fm = getSupportFragmentManager();
    Resources res = getResources();
    setPanorama(this, R.id.panorama);

    PanoramaBaseAdapter pba = new PanoramaUserPeerAdapter(fm);

    // Builds one tab info per entry of PanoramaUserPeerAdapter.TAB_KEYS.
    ArrayMap<PanoramaTabInfo> amTabInfos = createTabInfos(res);
    setPanoramAdapter(pba, amTabInfos);

    if (!TextUtils.isEmpty(mstrInitialTabId)) {
      // Only runs when an initial tab id was supplied.
      setActiveTab(mstrInitialTabId, false); //do not animate the tab change on first load
    }

    //cache
    final String strPeerUserId = mPeer.getUserId();
    // The cache is scoped to this peer and the current server context.
    mResponseCache = new UserPeerResponseCache(strPeerUserId, mstrServerContext);

    // The container reports updates and errors of cached responses to mOnCachedResponseUpdate.
    mResponseCacheContainer = new GenericServerResponseCacheContainer(mResponseCache, mOnCachedResponseUpdate);
    mResponseCacheContainer.onCreate(mContext);

    mtvFollowUnfollow = (TextView)findViewById(R.id.tv_follow_unfollow);
    mtvFollowUnfollow.setOnClickListener(mOnClickListener);
    // Disabled and hidden until peer info arrives and sets the real follow state.
    mtvFollowUnfollow.setClickable(false);
    mtvFollowUnfollow.setVisibility(View.GONE);

    mbShowTutorialIfNeeded = true;

    // Both counts are still -1 here, so this hides the count views and their labels.
    updateFollowLabels();

    // First draw uses the grey placeholder. mstrPeerFbId is still null, so the badge is hidden and
    // the panel is not clickable.
    setNameAndIcon(res, R.drawable.some_user_grey);

    //request data from server
    loadData();    
  }

  @Override
  protected void processInvocationArguments(String strAction, Bundle bundleArguments) {
    super.processInvocationArguments(strAction, bundleArguments);
    if (bundleArguments == null) return;
    // A missing key yields a null string, and a missing Facebook flag defaults to false.
    String strPeerUserId = bundleArguments.getString("_peer_uid");
    String strPeerNickname = bundleArguments.getString("_peer_nickname");
    String strPeerUrlIcon = bundleArguments.getString("_peer_url_avatar");
    final boolean bPeerIsFacebookUser = bundleArguments.getBoolean("_peer_is_fb_user", false);

    // When the bundle is null the method returns before this line, so mPeer keeps its previous
    // value.
    mPeer = new UserParcelable(strPeerUserId, strPeerNickname, strPeerUrlIcon, bPeerIsFacebookUser);
  }

  @Override
  public void onStartSafe() {
    super.onStartSafe();

    AnalyticsIds.sendScreenView(this, null);
  }

  // =====================================================================================================
  // ==== VIEW CREATE METHODS
  // =====================================================================================================  

  private void setNameAndIcon(Resources res, int resPlaceHolder) {
    // Called twice: from onCreateSafe with the grey placeholder, and after peer info arrives with
    // 0 as the placeholder once the avatar URL has been updated.
    final String strPeerNickname = mPeer.getNickname();
    final String strPeerUrlAvatar = mPeer.getUrlAvatar(); 

    //set user nick name and avatar
    final View panelTopUserPeer = findViewById(R.id.panel_user_icon);
    panelTopUserPeer.setOnClickListener(mOnClickListener);

    RemoteImageView rivIcon = (RemoteImageView)panelTopUserPeer.findViewById(R.id.img_person);
    rivIcon.setImageUrl(resPlaceHolder, strPeerUrlAvatar, "usr_");

    ViewStub stub = (ViewStub)panelTopUserPeer.findViewById(R.id.stub_rnd_overlay);
    // An inflated ViewStub is replaced in the hierarchy, so the lookup returns null on later
    // calls. That is what makes the second call skip the inflate.
    final boolean bIsAlreadyInflated = stub == null;
    if (!bIsAlreadyInflated) {
      stub.setLayoutResource(R.layout.nui_include_rnd_img_overlay);
      stub.inflate();
    }

    ImageView imgBadgeBottomRight = (ImageView)panelTopUserPeer.findViewById(R.id.img_badge_bottom_right);
    // Only peers with a Facebook id get the badge and a clickable panel. The click is handled in
    // mOnClickListener.
    if (!TextUtils.isEmpty(mstrPeerFbId)) {
      int badgePadding = res.getDimensionPixelSize(R.dimen.bagdge_padding);
      imgBadgeBottomRight.setImageResource(R.drawable.user_icon_facebook);
      imgBadgeBottomRight.setPadding(0,0,badgePadding,badgePadding);
      imgBadgeBottomRight.setVisibility(View.VISIBLE);
      panelTopUserPeer.setClickable(true);
    }
    else {
      imgBadgeBottomRight.setVisibility(View.GONE);
      panelTopUserPeer.setClickable(false);
    }

    TextView tvLabelUsername = (TextView)findViewById(R.id.tv_label_user_name);
    tvLabelUsername.setText(strPeerNickname);
  }

  @Override
  protected void preInflate() {
    initialize(R.layout.nui_include_panel_user_apps);
  }

  @Override
  protected void postInflate() {
    // The state view switches the panorama area between the loading, data and communication-error
    // states.
    mpsvPanorama = new GenericDataPaneStateView(this, mpanelTopContent, R.id.panorama);
    // Loading until peer info arrives; then the data state on success or the error state.
    mpsvPanorama.setState(TiBaseDataPaneStateView.STATE_LOADING); //loading

    final ViewGroup paneError = (ViewGroup)mpanelTopContent.findViewById(R.id.panel_comm_error);
    // Tapping the error panel retries through mOnClickListener.
    paneError.setOnClickListener(mOnClickListener);
  }

  @Override
  public void onDialogEvent(int nEventCode, Bundle bundleArguments) {
    // Adds nothing beyond the base handling.
    super.onDialogEvent(nEventCode, bundleArguments);
  }

  //====================================================================================
  // ====== LOAD & UPDATE & DISPLAY
  //====================================================================================
  private void loadData() {
    // Peer info is the only data this screen loads.
    getPeerInfoResponse();
  }

  /**
   * Reads response id 0, the same id that mOnCachedResponseUpdate dispatches to
   * onPeerInfoResponse. On null this method does nothing more, and the screen updates once the
   * cache reports that response.
   */
  private void getPeerInfoResponse() {
    PeerInfoResponseMsg msgResponse = (PeerInfoResponseMsg)mResponseCache.getResponse(0);
    if (msgResponse != null) {
      onPeerInfoResponse(msgResponse);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Releases the broadcast container created in onCreateSafe.
    if (mPersonsGridContainer != null) {
      mPersonsGridContainer.onDestroy(this);
    }
  }

  // =====================================================================================================
  // ==== FOLLOW / UNFOLLOW
  // =====================================================================================================

  private void followPeer(String strPeerId, boolean bFollow) {  
    // Sends my user id, the peer id and the desired state. The outcome comes back through
    // mOnFollowPeerResponse.
    FollowPeerRequestMsg msgRequest = new FollowPeerRequestMsg(mUserMe.getUserId(), strPeerId, bFollow, mstrServerContext);
    GenericController.fetch(this, null, null, msgRequest, mOnFollowPeerResponse);
  }

  /**
   * Not following gives an upper-case follow label on orange, and following gives a lower-case
   * following label on green. Visibility follows mbPeerCanIFollow. Clickability is left to the
   * callers.
   */
  private void setFollowUnfollowToggleButton() {
    final Resources res = getResources();
    String strLabel;
    int resBackground;
    if (!mbPeerIsFollowing) {
      strLabel = res.getString(R.string.word_follow).toUpperCase();
      resBackground = R.drawable.background_sel_rnd_orange_9dp;
    } else {
      strLabel = res.getString(R.string.word_following).toLowerCase();
      resBackground = R.drawable.background_sel_rnd_green_9dp;
    }

    mtvFollowUnfollow.setText(strLabel);
    mtvFollowUnfollow.setBackgroundResource(resBackground);
    mtvFollowUnfollow.setVisibility(mbPeerCanIFollow ? View.VISIBLE : View.GONE);
  }

  //====================================================================================
  // ====== RESPONSE CALLBACKS
  //====================================================================================
  private void onPeerInfoResponse(BaseRemoteResponseMsg response) {
    TiLog.p(LOG_BITMASK, TiLog.I, MODULE_NAME, "onPeerInfoResponse(): ENTER nElapsedTime=%d", getElapsedTimeSinceCreated());
    final PeerInfoResponseMsg applist = (PeerInfoResponseMsg)response;
    final PeerInfoMsgElement peerInfo = applist.getPeer();
    final Resources res = getResources();
    // With no peer info nothing runs, and the pane keeps its current state.
    if (peerInfo != null) {
      // The views are changed only inside runOnUiThread, because this method is also reached from
      // the cache callback.
      runOnUiThread(new Runnable() {
        @Override
        public void run() { //run on ui thread
          final PeerMsgElement peer = peerInfo.getPeer();
          // With a null peer the pane keeps its current state, because the data state (success) is
          // only set inside this branch.
          if (peer != null) {
            mbPeerIsFollowing = peer.getIsFollowing();
            mbPeerIsMyFollower = peer.getIsMyFollower();
            mbPeerCanIFollow = peer.getCanIFollow();
            mstrPeerFbId = peer.getFacebookUserId();
            // The avatar URL from the server replaces the one passed in the invocation bundle
            // before the header is redrawn.
            mPeer.updateUrlAvatar(peer.getUrlAvatar());

            //set user nick name and avatar
            setNameAndIcon(res, 0);

            // From here the user can toggle. Taps disable the button again until a result comes
            // back.
            mtvFollowUnfollow.setClickable(true);
            setFollowUnfollowToggleButton();

            mnFollowersCount = peer.getNumOfFollowers();

            AppOtherUserStatMsgElement aousme = peerInfo.getStatistics();
            // Thanks count comes from the statistics element, not the peer element.
            mnThanksCount = aousme.getThanksReceived();

            //set stats
            updateFollowLabels();

            //get tab info to set tab header
            String strAppsTabTitle = null;
            HashMap<String, WebTabsMsgElement> mapWebTab = peerInfo.getWebTabs();
            if (mapWebTab != null) {
              // Only the tab at index 1 can get a server-provided title. When present, it replaces
              // that tab's header.
              String strTabKey = PanoramaUserPeerAdapter.TAB_KEYS[1];
              WebTabsMsgElement wtme = mapWebTab.get(strTabKey);
              if (wtme != null) {
                strAppsTabTitle = wtme.getTabTitle();
                if (!TextUtils.isEmpty(strAppsTabTitle)) {
                  PanoramaBaseAdapter pba = getPanoramaAdapter();
                  ArrayMap<PanoramaTabInfo> amTabInfos = pba.getTabInfos();
                  PanoramaTabInfo pti = amTabInfos.get(strTabKey);

                  pti.setHeader(strAppsTabTitle);

                  PanoramaView panorama = getPanorama();
                  // Redraws the panorama headers so the new title shows.
                  panorama.notifyHeadersChanged();
                }
              }
            }

            // Without a server title the tab header shows a count instead. For example, 5 apps
            // gives indices {1} and counts {5}, and a null list gives a count of 0.
            if (TextUtils.isEmpty(strAppsTabTitle)) {
              int nAppsCount = 0;
              ArrayList<AppInfoMsgElement> arApps = peerInfo.getAppsAll();
              if (arApps != null) {
                nAppsCount = arApps.size();
              }

              int[] arIndices = new int[]{ 1 };
              int[] arCounts = new int[]{ nAppsCount };
              displayCountsInHeaders(res, arIndices, arCounts);        
            }

            //set state to success
            mpsvPanorama.setState(TiBaseDataPaneStateView.STATE_DISPLAY_DATA);
          }

          // Logged even when peer is null, so the elapsed time shows every handled response.
          TiLog.p(LOG_BITMASK, TiLog.I, MODULE_NAME, "onPeerInfoResponse(): EXIT nElapsedTime=%d", getElapsedTimeSinceCreated());
        }
      });
    }
  }

  private void onPeerInfoError(BaseRemoteResponseMsg response) {
    // Switches to the error state, whose panel tap resets the pane to loading and reads the cache
    // again.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mpsvPanorama.setState(TiBaseDataPaneStateView.STATE_COMM_ERROR); //error
      }
    });
  }

  //====================================================================================
  // ====== OTHER
  //====================================================================================

  private void updateFollowLabels() {
    //retrieve the views
    TextView tvFollowersLabel = (TextView)findViewById(R.id.tv_followers_label);
    // Each count and its label are shown only when the count is not -1. INVISIBLE is used instead
    // of GONE so the views keep their space in the layout.
    TextView tvFollowersCount = (TextView)findViewById(R.id.tv_followers_value);
    TextView tvThanksLabel = (TextView)findViewById(R.id.tv_thankers_label);
    TextView tvThanksCount = (TextView)findViewById(R.id.tv_thankers_value);

    if (mnFollowersCount != -1) {
      tvFollowersCount.setText(String.valueOf(mnFollowersCount));
      tvFollowersCount.setVisibility(View.VISIBLE);
      tvFollowersLabel.setVisibility(View.VISIBLE);
    } else {
      tvFollowersCount.setVisibility(View.INVISIBLE);
      tvFollowersLabel.setVisibility(View.INVISIBLE);
    }

    if (mnThanksCount != -1) {
      tvThanksCount.setText(String.valueOf(mnThanksCount));
      tvThanksCount.setVisibility(View.VISIBLE);
      tvThanksLabel.setVisibility(View.VISIBLE);
    } else {
      tvThanksCount.setVisibility(View.INVISIBLE);
      tvThanksLabel.setVisibility(View.INVISIBLE);
    }
  }

  public boolean getIsFollowing() {
    return mbPeerIsFollowing;
  }

  /**
   * Changes only the flag; the button is redrawn only by setFollowUnfollowToggleButton.
   */
  public void setIsFollowing(boolean bPeerIsFollowing) {
    mbPeerIsFollowing = bPeerIsFollowing;
  }

  /**
   * Stored for callers; the shown code only sets it to true in onCreateSafe.
   */
  public void setShowTutorialIfNeeded(boolean bShowTutorialIfNeeded) {
    mbShowTutorialIfNeeded = bShowTutorialIfNeeded;    
  }

  public boolean getShowTutorialIfNeeded() {
    return mbShowTutorialIfNeeded;    
  }

  // =====================================================================================================
  // ==== CALLBACK DECLARATIONS
  // =====================================================================================================
  private GenericController.OnFetchResponse mOnFollowPeerResponse = new GenericController.OnFetchResponse() {
    @Override
    public void onResponse(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
      // The response body is not read. The new state is taken as the inverse of the flag, which
      // does not change until the broadcast handler runs.
      final boolean bFollowFlag = !mbPeerIsFollowing; //new flag state is inverse of current

      if (bFollowFlag) {
        // The broadcast reaches this activity's own receiver, which sets the flag, redraws the
        // button, re-enables it and adjusts the follower count.
        GenericPersonsGridContainer.broadcastFollowPeer(UserPeerActivity.this, mPeer.getUserId());
      }
      else {
        GenericPersonsGridContainer.broadcastUnfollowPeer(UserPeerActivity.this, mPeer.getUserId());
      }
    }

    @Override
    public void onError(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
      //restore the button state
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The flag was never changed on error, so redrawing restores the label that was shown
          // before the tap and allows another try.
          setFollowUnfollowToggleButton();
          mtvFollowUnfollow.setClickable(true);          
        }
      });
    }
  };

  private GenericServerResponseCacheContainer.OnCachedResponseUpdate mOnCachedResponseUpdate = new GenericServerResponseCacheContainer.OnCachedResponseUpdate() {
    @Override
    public void onResponseUpdated(String strResponseCacheId, int nResponseId) {
      // Reads the cached response without triggering a reload.
      BaseRemoteMsg response = mResponseCache.getResponseNoReload(nResponseId);
      if (response != null) {
        switch(nResponseId) {
        // Only response id 0, peer info, is handled; other ids are ignored.
        case 0: //peer info
          onPeerInfoResponse((BaseRemoteResponseMsg)response);
          break;
        }
      }
    }

    @Override
    public void onResponseError(String strResponseCacheId, int nResponseId) {
      BaseRemoteMsg response = mResponseCache.getResponseNoReload(nResponseId);

      switch(nResponseId) {
      case 0: //peer info
        // The error path switches the pane to the error state whatever the cached response holds.
        onPeerInfoError((BaseRemoteResponseMsg)response);
        break;
      }
    }
  };

  private View.OnClickListener mOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      final int nViewId = view.getId();
      if (nViewId == R.id.tv_follow_unfollow) {
        final String strPeerId = mPeer.getUserId();
        // Stays disabled until a broadcast or an error re-enables it, which blocks duplicate
        // requests.
        mtvFollowUnfollow.setClickable(false);
        // Requests the opposite of the current state.
        followPeer(strPeerId, !mbPeerIsFollowing);

        //mark popup 8 as shown
        if (!mbPeerIsFollowing) { //only on follow
          // mbPeerIsFollowing has not changed yet at this point, so this branch matches a follow
          // request.
          SessionManager sm = (SessionManager)MemoryDatabase.getItemInstance(MemoryDatabase.ID_SESSION_MANAGER, SessionManager.class);
          sm.getShouldShowPopupAndSet(8, null);
        }
      }
      else if (nViewId == R.id.panel_user_icon) {
        // Panel clicks act only when the peer has a Facebook id.
        if (!TextUtils.isEmpty(mstrPeerFbId)) {
          TiFacebookUtil.showFacebookProfile(mContext, mstrPeerFbId);
        }
      }
      else if (nViewId == R.id.panel_comm_error) {
        // Retry: show loading, then read the cached peer info again.
        mpsvPanorama.setState(TiBaseDataPaneStateView.STATE_LOADING); //loading
        getPeerInfoResponse();
      }
    }
  };

  private GenericPersonsGridContainer.ContainerBroadcastReceiver mContainerBroadcastReceiver = new GenericPersonsGridContainer.ContainerBroadcastReceiver() {
    @Override
    public void onBroadcastReceived(int nAction, Intent intent) {
      TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onBroadcastReceived(): ENTER nAction=%d intent=%s", nAction, Versioning.dumpIntent(intent));
      Bundle bundleExtras = intent.getExtras();
      final String strPeerUserIdExpected = mPeer.getUserId();

      switch (nAction) {
      case 1: { //follow
        // Broadcasts for other peers are ignored, so only a matching peer_uid changes this screen.
        final String strPeerUserId = bundleExtras.getString("peer_uid");
        if (strPeerUserId != null) {
          if (TextUtils.equals(strPeerUserId, strPeerUserIdExpected)) {
            mbPeerIsFollowing = true;
            setFollowUnfollowToggleButton();
            mtvFollowUnfollow.setClickable(true);

            // An unknown count (-1) stays unknown. Otherwise, for example, 12 becomes 13.
            if (mnFollowersCount != -1) {
              ++mnFollowersCount;
              updateFollowLabels();
            }
          }
        }
        break;
      }
      case 2: { //unfollow
        final String strPeerUserId = bundleExtras.getString("peer_uid");
        if (strPeerUserId != null) {
          if (TextUtils.equals(strPeerUserId, strPeerUserIdExpected)) {
            mbPeerIsFollowing = false;
            setFollowUnfollowToggleButton();
            mtvFollowUnfollow.setClickable(true);

            if (mnFollowersCount != -1) {
              // For example, 12 becomes 11. As with follow, an unknown count (-1) is not touched.
              --mnFollowersCount;
              updateFollowLabels();
            }
          }
        }
        break;
      }
      default:
        break;
      }
    }
  };

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Save the follow state
    outState.putBoolean(FLAG_PEER_FOLLOWING, mbPeerIsFollowing);
    // Only the two flags are saved. Counts and the Facebook id come back from peer info.
    outState.putBoolean(FLAG_PEER_MY_FOLLOWER, mbPeerIsMyFollower);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // Restore the follow state
    mbPeerIsFollowing = savedInstanceState.getBoolean(FLAG_PEER_FOLLOWING);
    // Peer info, once it arrives, overwrites these restored values.
    mbPeerIsMyFollower = savedInstanceState.getBoolean(FLAG_PEER_MY_FOLLOWER);
  }

  /**
   * Pairs TAB_KEYS[i] with the header string from HEADERS_RES_IDS[i], so the two arrays must line
   * up by index. Every tab gets a null description.
   */
  private ArrayMap<PanoramaTabInfo> createTabInfos(Resources res) {
    String strDescription = null;
    final int nItemCount = PanoramaUserPeerAdapter.TAB_KEYS.length;
    ArrayMap<PanoramaTabInfo> amTabInfos = new ArrayMap<PanoramaTabInfo>(nItemCount);

    for (int i = 0; i < nItemCount; i++) {
      String strKey = PanoramaUserPeerAdapter.TAB_KEYS[i];
      String strHeader = res.getString(PanoramaUserPeerAdapter.HEADERS_RES_IDS[i]);
      PanoramaTabInfo ti = new PanoramaTabInfo(strKey, strHeader, strDescription);
      amTabInfos.add(ti);
    }

    return amTabInfos;
  }

  /**
   * Opens the remove-friend dialog with my user id and the displayed peer.
   */
  public void blockFollower() {
    final String strUserId = mUserMe.getUserId();

    final RemoveFriendDialog dialog = RemoveFriendDialog.newInstance(strUserId, mPeer);
    dialog.showPopup(getSupportFragmentManager(), "dlg_remove_friend");
  }

  @Override
  public String getScreenNameForServerContext() {
    return "ID_SCREEN_USER";
  }
}
