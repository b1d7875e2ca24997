/*
 * Shows the user's locally installed apps as a grid of rows inside a list, and lets the user run,
 * share, hide, uninstall or open details for one app through a tool panel that expands under its
 * row. Apps are read from the local database on a worker thread, copied into parcelables and split
 * into rows on the UI thread. The field mnSelectionMode switches between regular, like-selection
 * and share-selection modes, and the adapter is kept in the same mode. The like and share buttons
 * each enter a mode on the first press and register a back-key handler; a second press commits the
 * mode. State shared with the adapter (the flat app list, the expanded row index, the selections)
 * is always reached again through the list view's adapter.
 */
package com.torvirix.apprec.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.activities.UserMeActivity;
import com.torvirix.apprec.glev.AppParcelableGridRowGLEV;
import com.torvirix.apprec.glev.BaseGLEV;
import com.torvirix.apprec.glev.BaseGridGLEV;
import com.torvirix.apprec.model.App;
import com.torvirix.apprec.model.AppUtils;
import com.torvirix.apprec.model.AppWithBadgesParcelable;
import com.torvirix.apprec.model.LocalApps;
import com.torvirix.apprec.model.ShareController;
import com.torvirix.apprec.model.adapters.UserMeAppsGLEVAdapter;
import com.torvirix.apprec.msgs.elements.WebTabsMsgElement;
import com.torvirix.apprec.msgs.resps.GetUserMeAttributesResponseMsg;
import com.torvirix.apprec.service.ServiceAPI;
import com.torvirix.apprec.service.ServiceAPIImpl;
import com.torvirix.apprec.view.BackKeyStack;
import com.torvirix.appreclib.DatabaseInstance;
import com.torvirix.common.model.AppParcelable;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.LocalBroadcasts;
import com.torvirix.common.util.TypedItemContainer;
import com.torvirix.common.view.TiBaseDataPaneStateView;
import com.torvirix.common.view.TiListView;

import java.util.ArrayList;
import java.util.HashMap;

public class TabUserMeOverviewFragment extends TabBaseNativeOrWebFragment {
	private static final String MODULE_NAME = TabUserMeOverviewFragment.class.getSimpleName();
    /**
     * One view type is passed to the adapter, and every grid row is stored under
     * TYPE_GLEV_USER_ME_APPS when setupData replaces the items.
     */
    private final static int NUM_OF_LISTVIEW_TYPES = 1;
    private final static int TYPE_GLEV_USER_ME_APPS = 0;
    /**
     * Package handed to the system uninstall screen; it is kept until onActivityResult checks
     * whether the package is gone, and it is saved and restored with the instance state so that
     * check still works after re-creation.
     */
    private String mstrUninstalledPackageName;
    public static final String ACTION_UPDATE_PROFILE = "update_profile";
    
    private static final String BUNDLE_KEY_PNAME = "pname";
    /**
     * These values are stored in mnSelectionMode and are also passed to the adapter's setMode, so
     * the fragment and the adapter agree on the mode.
     */
    public static final int MODE_REGULAR = 0x00;
    public static final int MODE_SELECT_FAVORITES = 0x01;
    public static final int MODE_SELECT_APPS_TO_SHARE = 0x02;
    /**
     * Set to regular when the native tab is built; after that it changes only in the enter and
     * exit mode methods.
     */
    private int mnSelectionMode;
    
    public TabUserMeOverviewFragment()
    {
    }

	/**
	 * The values go into the arguments bundle, which the framework keeps when it re-creates the
	 * fragment.
	 */
	public static TabUserMeOverviewFragment newInstance(String strModuleId, String strInitialUrl, boolean bScrollbarsOn) {
		TabUserMeOverviewFragment fragment = new TabUserMeOverviewFragment();

		Bundle bundleArguments = new Bundle();
		bundleArguments.putString("_module_id",  strModuleId);
		bundleArguments.putString("_url", strInitialUrl);
		bundleArguments.putBoolean("_scrollbars_on", bScrollbarsOn);
		fragment.setArguments(bundleArguments);
		
		return fragment;
	}
	
	  /************ooRemote/TabBaseRemoteFragment********/
	public void loadData() {
        // Asks for response id 0, which is the only id shouldHandleResponse accepts.
        super.loadData();
		loadResponse(0);
	}
	
	protected void onReceivedResponse(BaseRemoteResponseMsg msgResponse)
	{
		// The cast assumes every handled response is a user-me attributes response; its web tab
		// map decides whether the native or the web panel is shown.
		GetUserMeAttributesResponseMsg msgResponseActual = (GetUserMeAttributesResponseMsg) msgResponse;
		HashMap<String, WebTabsMsgElement> mapTabIdToTabInfo = msgResponseActual.getWebTabs();
		switchToNativeOrWebPanel(mapTabIdToTabInfo, msgResponse);
	}

	protected void onReceivedError(BaseRemoteResponseMsg msgResponse) {
		showErrorMessage();
	}
	
	protected boolean shouldHandleResponse(int nResponseId)
	{
		// Only id 0 is handled, which matches loadResponse(0) in loadData and
		// forceResponseExpire(0) in onActivityResult.
		return nResponseId == 0;
	}
	
	  /************ooInitialization********/
	protected int getNativePanelLayoutResId()
	{
		// This layout must contain lv_panels, both mode buttons, the caption and
		// panel_invite_after_like, because the methods below look them up by id.
		return R.layout.nui_include_panel_user_me_apps_native;
	}

	protected int getWebPanelLayoutResId()
	{
		return R.layout.nui_include_webview;
	}
	
    protected void showNativeTab(BaseRemoteResponseMsg msgResponse)
    {
        // The adapter starts with an empty mapping and item list; the rows arrive later through
        // replaceItems once the worker thread has read the apps.
        SparseIntArray hmTypeMapping = new SparseIntArray();

        ArrayList<TypedItemContainer> arrTypedGLEV = new ArrayList<TypedItemContainer>();
        TiListView lv = (TiListView) findViewById(R.id.lv_panels);
        UserMeAppsGLEVAdapter elvag = new UserMeAppsGLEVAdapter 
        (
          mActivity,
          lv,
          arrTypedGLEV,
          NUM_OF_LISTVIEW_TYPES,
          hmTypeMapping,
          mGLEVOnClickListener,
          mOnAppActionClickListener
        );
        
        lv.setAdapter(elvag);
        TextView btnLike = (TextView) findViewById(R.id.button_mark_favs);
        btnLike.setOnClickListener(mOnClickListener);
        TextView btnShare = (TextView) findViewById(R.id.button_share_apps);
        btnShare.setOnClickListener(mOnClickListener);
        ViewGroup panelInviteAfterLike = (ViewGroup) findViewById(R.id.panel_invite_after_like);
        // The invite panel stays hidden until a like selection is committed.
        panelInviteAfterLike.setVisibility(View.GONE);
        Button btnInvite = (Button) panelInviteAfterLike.findViewById(R.id.btn_invite);
        btnInvite.setOnClickListener(mOnClickListener);
        // Resets the mode so a rebuilt tab always starts in regular mode, matching the adapter's
        // fresh state.
        mnSelectionMode = MODE_REGULAR; 
        // The database read runs on a separate thread so it does not block the UI.
        ReadMyApps rma = new ReadMyApps();
        rma.start();
    }
    
    /**
     * Reads the apps on a worker thread, converts each to a parcelable carrying its favorite,
     * addictive and hidden flags, then posts the list to the UI thread.
     */
    private class ReadMyApps extends Thread {
		@Override
		public void run() {

            ArrayList<App> arLocalApps = loadApps();
            final ArrayList<AppWithBadgesParcelable> arAppsParcelable
                    = new ArrayList<AppWithBadgesParcelable>(arLocalApps.size());
            for (App app : arLocalApps) {
                AppWithBadgesParcelable appParcelable = new AppWithBadgesParcelable(app.packageName,
                        app.name,
                        app.mstrUrlIcon, app.isFavorite, app.isAddictive, app.isHidden);
                arAppsParcelable.add(appParcelable);
            }

            //Must be operated on the UI thread
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPostExecute(arAppsParcelable);
                }
            });
        }

    	/**
    	 * Runs on the UI thread. If mActivity is null by then, the loaded list is dropped.
    	 */
    	protected void onPostExecute(ArrayList<AppWithBadgesParcelable> arLocalApps) {
            if (mActivity != null) {
                ListView lv = (ListView) findViewById(R.id.lv_panels);
                UserMeAppsGLEVAdapter elvag = (UserMeAppsGLEVAdapter) lv.getAdapter();
                // The adapter keeps the full flat list; setupData only builds rows from it, and
                // the uninstall path later reads it back through getLocalAppList.
                elvag.setLocalAppList(arLocalApps);
                setupData(arLocalApps);

                // This assumes the host is a UserMeActivity. When it asks for favorite selection,
                // like mode is entered along with its back-key entry once the rows are built, so
                // the liked apps start selected.
                boolean bSelectFavoriteMode = ((UserMeActivity) mActivity).isSelectFavoriteMode();
                if (bSelectFavoriteMode)
                    enterModeLikeAppsExplicitly();
            }
    	}
    }
    
    /**
     * Splits the flat list into grid rows of nColumnsPerRow apps each and hands them to the
     * adapter. It is called after the first load and again after an uninstall, and it rebuilds
     * every row each time.
     */
    private void setupData(ArrayList<AppWithBadgesParcelable> arLocalApps)
    {
        ListView lv = (ListView) findViewById(R.id.lv_panels);
        UserMeAppsGLEVAdapter elvag = (UserMeAppsGLEVAdapter) lv.getAdapter();

    	Resources res = mContext.getResources();
    	int nwidthNoPadding = AppUtils.calculateSansPadding(mContext, R.dimen.grid_generic_padding_left_new);
    	int nexplicitWidth = res.getDimensionPixelOffset(R.dimen.grid_apps_column_width_new);
    	// Example: with 1000 px of usable width and 300 px columns, there are 3 columns and 100 px
    	// left over. That remainder is shared by the 2 gaps, giving 50 px each. With a single
    	// column there are no gaps, so the extra width is 0 and no division by zero occurs.
    	int nColumnsPerRow = nwidthNoPadding / nexplicitWidth;
    	int nimplicitWidth = (nColumnsPerRow > 1) ? (nwidthNoPadding % nexplicitWidth)/(nColumnsPerRow -1) : 0;

        int nItemCount = arLocalApps.size();
        // Every row receives a start index of 0.
        int nstartInd = 0;
        ArrayList<BaseGLEV> arrTCGridRow = new ArrayList<BaseGLEV>();
        AppParcelableGridRowGLEV appGridRow;
        int nIndexFirst = 0;
        int nIndexLast = 0;
        ArrayList<AppWithBadgesParcelable> subList;
        // Example: with 7 apps and 3 columns, the rows cover [0,3), [3,6) and [6,7), so only the
        // last row can be short. An empty list produces no rows.
        for (int i = 0; i < nItemCount; ) {
            nIndexFirst = i;
            i += nColumnsPerRow;
            nIndexLast = Math.min(i, nItemCount);

            // The slice is copied into its own list, so each row holds its own apps and not a view
            // backed by arLocalApps.
            subList =
                    new ArrayList<AppWithBadgesParcelable>(arLocalApps.subList(nIndexFirst, nIndexLast));
            appGridRow = new AppParcelableGridRowGLEV(mContext,
                    (BaseActivity) mActivity,
                    R.layout.nui_glev_app_grid_user_me,
                    nexplicitWidth, nimplicitWidth,
                    subList,
                    nColumnsPerRow, nstartInd, false, elvag);
            arrTCGridRow.add(appGridRow);
        }

        //Must be operated on the UI thread
        final UserMeAppsGLEVAdapter elvagFinal = elvag;
        final ArrayList<BaseGLEV> arrTCGridRowFinal = arrTCGridRow;
        // Row replacement is posted through runOnUiThread because the adapter may only be changed
        // on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                elvagFinal.replaceItems(TYPE_GLEV_USER_ME_APPS, arrTCGridRowFinal);
            }
        });

        // Switches the pane to its data state.
        mpsvWeb.setState(TiBaseDataPaneStateView.STATE_DISPLAY_DATA);
    }
    
    /************ooCallbacks********/
    private View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View view)
		{
			int nViewId = view.getId();
            BaseActivity ba = ((BaseActivity)mActivity);
			if (nViewId == R.id.button_mark_favs)
			{
                // updateSocialControlsState disables this button in share mode, so this branch
                // commits a favorites selection.
                if (mnSelectionMode != MODE_REGULAR)
                {
                    ArrayList<AppWithBadgesParcelable> arrAppParcelable = updateLikedApps();
                    int ncount = arrAppParcelable.size();

                    // Two parallel arrays, package names and their new liked flags, index for
                    // index, form the broadcast payload.
                    String[] arrUpdatedApps = new String[ncount];
                    boolean[] arrUpdateFlag = new boolean[ncount];
                    for (int i = 0; i < ncount; i++) {
                        AppWithBadgesParcelable currentParcelable = arrAppParcelable.get(i);
                        arrUpdatedApps[i] = currentParcelable.getPackageName();
                        arrUpdateFlag[i] = currentParcelable.getIsLiked();
                    }

                    // Removes the back-key handler that was added with id 401 on entry. The mode
                    // is not reset here; onReceiveBroadcast calls exitModeLikeApps when a LIKE_APP
                    // broadcast arrives while the mode is not regular.
                    ba.removeFromBackKeyStack(401);
                    ViewGroup panelInviteAfterLike
                            = (ViewGroup) findViewById(R.id.panel_invite_after_like);
                    panelInviteAfterLike.setVisibility(View.VISIBLE);
                    LocalBroadcasts.sendLikeAppsBroadcast(mContext,
                            arrUpdatedApps, arrUpdateFlag);
                }
                else
                {
                    // Id 401 pairs this handler with the removal on commit, so pressing back
                    // instead of the button leaves like mode without sending any change.
                    enterModeLikeApps();
                    ba.addToBackKeyStack(new BackKeyStack.Runnable() {
                        @Override
                        public boolean run() {
                            exitModeLikeApps();
                            return true;
                        }
                    }, 401);
                }
			} else if (nViewId == R.id.button_share_apps)
            {
                // The first press enters share mode under back-key id 400. The second press
                // removes that handler and exits. Because exitModeShareApps shares whatever is
                // selected, the back key leads to the same share.
                if (mnSelectionMode == MODE_REGULAR) {
                    enterModeShareApps();
                    ba.addToBackKeyStack(new BackKeyStack.Runnable() {
                        @Override
                        public boolean run() {
                            exitModeShareApps();
                            return true;
                        }
                    }, 400);
                } else {
                    ba.removeFromBackKeyStack(400);
                    exitModeShareApps();
                }
            } else if (nViewId == R.id.btn_invite) {
                BaseActivity.showInviteChooseFriendsDialog(mActivity, true);
            }
		}
    };
    
    /**
     * Clicks on grid cells only act in regular mode; in either selection mode this listener does
     * nothing.
     */
    private View.OnClickListener mGLEVOnClickListener = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
            if (mnSelectionMode == MODE_SELECT_FAVORITES  ||
                    mnSelectionMode == MODE_SELECT_APPS_TO_SHARE)
				;
            else if (mnSelectionMode == MODE_REGULAR)
            {
        		regularAppClickListener(v);
            }
		}
    };
    
    /**
     * Handles the tool panel buttons. Each one acts on the active cell of the row the adapter
     * reports as expanded, and nothing happens when no row is expanded.
     */
    protected View.OnClickListener mOnAppActionClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			int nViewId = view.getId();
			ListView lv = (ListView) findViewById(R.id.lv_panels);
		    UserMeAppsGLEVAdapter expandableAdapter = (UserMeAppsGLEVAdapter) lv.getAdapter();
		    int nindexCachedGLEV = expandableAdapter.getExpandedGLEVIndex();
		    if (nindexCachedGLEV == UserMeAppsGLEVAdapter.INDEX_SELECTED_GLEV_INVALID)
		        return;

			TypedItemContainer ticPrev = (TypedItemContainer) expandableAdapter.getItem(nindexCachedGLEV);
			AppParcelableGridRowGLEV apgrg = (AppParcelableGridRowGLEV) ticPrev.getItem();
			// The row's active element index picks which of its apps the action applies to.
			int activeInd = apgrg.getActiveElementIndex();
			AppWithBadgesParcelable app = apgrg.getElement(activeInd);
			final String strPackageName = app.getPackageName();
			if (nViewId == R.id.rl_act_run)
			{
				// Any exception from the launch intent lookup or from starting the activity is
				// printed, and the click is otherwise ignored.
				try
				{
					PackageManager pm = mActivity.getPackageManager();
					Intent intent = pm.getLaunchIntentForPackage(strPackageName);
					mActivity.startActivity(intent);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			} 
            else if (nViewId == R.id.rl_act_share)
			{
                // A single app is wrapped in a list because shareViaAny takes a list of
                // AppParcelable.
                ArrayList<AppWithBadgesParcelable> arApps = new ArrayList<AppWithBadgesParcelable>();
                arApps.add(app);

                if (arApps == null || arApps.isEmpty())
                    return;
                final String strUserId = mUserMe.getUserId();

                ArrayList<AppParcelable> arrApp = new ArrayList<AppParcelable>(arApps.size());
                ShareController ctrlShare = new ShareController(mActivity);

                for (AppWithBadgesParcelable appParcelableWithBadge : arApps) {
                    arrApp.add(appParcelableWithBadge);
                }
                ctrlShare.shareViaAny(strUserId, arrApp);
			}
            else if (nViewId == R.id.rl_act_hide)
            {
				// The hide toggle redraws the row's on-screen view. If the expanded row is
				// scrolled out of view, no child exists and nothing is toggled or sent.
				final View finalView = getWantedListViewChildAtIndex(nindexCachedGLEV, lv);
                if (finalView == null)
				    return;
                mActivity.runOnUiThread(new Runnable() {
					public void run()
					{
				        // The hidden flag is flipped first, so the redrawn cell, the server update
				        // and the broadcast all carry the new value.
				        boolean bIsHidden = app.toggleIsHidden();
				        apgrg.updateCellView(finalView);
				        apgrg.updateToolPanelHideControl(finalView);
				    	
				        ServiceAPI sapi = new ServiceAPIImpl(mActivity);
				    	sapi.updateAppMetadata
		    			(
		    					strPackageName,
		    					2,
		    					1,
		    					bIsHidden,
		    					null
		    			);
				    	
				    	LocalBroadcasts.sendHideBroadcast(mContext,
                                strPackageName, bIsHidden);
					}
                });
            }
			else if (nViewId == R.id.rl_act_uninstall)
			{
                // The name is remembered so onActivityResult can test whether the package
                // survived. Request code 301 equals ACTIVITY_RESULT_ID_INTENT_UNINSTALL below.
                mstrUninstalledPackageName = app.getPackageName();
		        Uri uri = Uri.parse("package:" + mstrUninstalledPackageName);
		        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		        mActivity.startActivityForResult(intent, 301);
			} else if (nViewId == R.id.rl_act_more)
            {
                // No server context or price is known here, so nulls are passed.
                String strServerContext = null;
                String strAppName = app.getName();
                String strUrlIcon = app.getUrlIcon();
                String strPrice = null;
                ((BaseActivity) mActivity).launchAppActivity(strAppName, strPackageName, strUrlIcon,
                        strPrice, null, null, null, strServerContext);
            }
		}
    };
    
    private static final int ACTIVITY_RESULT_ID_INTENT_UNINSTALL = 301;
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
	        case ACTIVITY_RESULT_ID_INTENT_UNINSTALL:
			   PackageManager pm = mActivity.getPackageManager();
			   Intent intent = null;
			   try
			   {
				   // A missing launch intent is treated as the package having been removed, and an
				   // exception during the lookup leaves intent null with the same effect.
				   intent = pm.getLaunchIntentForPackage(mstrUninstalledPackageName);
			   }
			   catch (Exception ex)
			   {
				   ex.printStackTrace();
			   }
				  
			   if (intent == null)
				   {
				       //The package no longer exists
					   ListView lv = (ListView) findViewById(R.id.lv_panels);
					   UserMeAppsGLEVAdapter elvag = (UserMeAppsGLEVAdapter) lv.getAdapter();
					   // The expanded index is reset before the list changes, because the rows are
					   // rebuilt and the old index would point into a different row.
					   elvag.resetExpandedGLEVindex();
					   elvag.removeUninstalledPackage(mstrUninstalledPackageName);

                       ArrayList<AppWithBadgesParcelable> appList = elvag.getLocalAppList();
                       // Rows are rebuilt from the remaining apps, so later apps shift between
                       // rows. For example, removing the first of 7 apps with 3 columns changes
                       // the row sizes from 3, 3, 1 to 3, 3.
                       setupData(appList);
					   // Cleared so a later result cannot act on a stale name.
					   mstrUninstalledPackageName = null;
				   }
			   break;
            case 555:
                // Only a successful result marks the popup, reloads the data and sets the
                // preference flag; any other result code does nothing.
                if (resultCode == Activity.RESULT_OK)
                {
                    ((UserMeActivity)mActivity).markPopupIsShown();

                    //Must be operated on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cached response 0 is expired before loadData, so the reload through
                            // loadResponse(0) is not served the old cached response.
                            mResponseCache.forceResponseExpire(0);
                            loadData();
                        }
                    });
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("needToRestartMainActiviry", true);
                    // commit writes the flag synchronously, before onActivityResult returns.
                    editor.commit();
                }
		        break;
	    }
	}
	
	/**
	 * Sets both button labels, their enabled states and the caption from mnSelectionMode. The
	 * active mode's button reads "done" and the other button is disabled; in regular mode both are
	 * enabled with their default labels.
	 */
	private void updateSocialControlsState() 
    {
		//Must be operated on the UI thread
		runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Resources res = mContext.getResources();
                TextView btnLike = (TextView) findViewById(R.id.button_mark_favs);
                TextView btnShare = (TextView) findViewById(R.id.button_share_apps);
                String strLikeButton = res.getString(R.string.word_like);
                String strShareButton = res.getString(R.string.word_share);
                TextView tvCaption = (TextView) findViewById(R.id.tv_lbl_select_apps);
                switch (mnSelectionMode) {
                    case TabUserMeOverviewFragment.MODE_REGULAR:
                        btnLike.setEnabled(true);
                        btnShare.setEnabled(true);
                        tvCaption.setText(res.getString(R.string.label_click_app_for_options));
                        break;
                    case TabUserMeOverviewFragment.MODE_SELECT_FAVORITES:
                        strLikeButton = res.getString(R.string.word_done);
                        btnLike.setEnabled(true);
                        btnShare.setEnabled(false);
                        String strDone = res.getString(R.string.word_done);
                        // The caption is formatted with the same "done" word that the button
                        // shows.
                        String strCaption = res.getString(R.string.label_select_apps_then_done_like, strDone);
                        tvCaption.setText(strCaption);
                        break;
                    case TabUserMeOverviewFragment.MODE_SELECT_APPS_TO_SHARE:
                        strShareButton = res.getString(R.string.word_done);
                        btnLike.setEnabled(false);
                        btnShare.setEnabled(true);
                        strDone = res.getString(R.string.word_done);
                        strCaption = res.getString(R.string.label_select_apps_then_done_share, strDone);
                        tvCaption.setText(strCaption);
                        break;
                }
                // Each label keeps its default like or share text unless a case above replaced it.
                btnLike.setText(strLikeButton);
                btnShare.setText(strShareButton);
            }
        });
    }
	
    /**
     * Converts an adapter position into the index of a visible child. Example: with first visible
     * position 5, no headers and index 7, the child index is 2. It returns null when that position
     * is not on screen.
     */
    private static View getWantedListViewChildAtIndex(int index, ListView lv)
    {
    	int firstPosition = lv.getFirstVisiblePosition() - lv.getHeaderViewsCount();
		int wantedChild = index - firstPosition;
		View wantedView = null;
	    if (wantedChild >= 0 && wantedChild < lv.getChildCount())
	    {
			wantedView = lv.getChildAt(wantedChild);	         
	    }
	    
	    return wantedView; 
    }

    /**
     * Any expanded row is collapsed first so no tool panel stays open during selection. Then the
     * share selection is cleared, the adapter mode is switched, the badges are redrawn and the
     * buttons are updated.
     */
    public void enterModeShareApps()
    {
        mnSelectionMode = MODE_SELECT_APPS_TO_SHARE;
        ListView lv = (ListView) findViewById(R.id.lv_panels);
        UserMeAppsGLEVAdapter expandableAdapter = (UserMeAppsGLEVAdapter) lv.getAdapter();
        int nindexCachedGLEV = expandableAdapter.getExpandedGLEVIndex();
        if (nindexCachedGLEV != UserMeAppsGLEVAdapter.INDEX_SELECTED_GLEV_INVALID)
        {
            TypedItemContainer ticPrev = (TypedItemContainer) expandableAdapter.getItem(nindexCachedGLEV);
            AppParcelableGridRowGLEV cachedGLEV = (AppParcelableGridRowGLEV) ticPrev.getItem();
            if (cachedGLEV != null)
            {
                closeGLEV(nindexCachedGLEV, lv, cachedGLEV);
                // Caching the invalid index records that no row is expanded any more.
                expandableAdapter.cacheExpandedGLEVIndex(UserMeAppsGLEVAdapter.INDEX_SELECTED_GLEV_INVALID);
            }
        }
        expandableAdapter.clearShareAppsSelected();
        expandableAdapter.setMode(MODE_SELECT_APPS_TO_SHARE);
        expandableAdapter.updateAllTopLeftBadges(lv);
        updateSocialControlsState();
    }

    public void exitModeShareApps()
    {
        // The mode is set before the null check, so when the list view is missing the fragment is
        // back in regular mode but the adapter is left unchanged.
        mnSelectionMode = MODE_REGULAR;
        ListView lv = (ListView) findViewById(R.id.lv_panels);
        if (lv == null)
            return;
        UserMeAppsGLEVAdapter expandableAdapter = (UserMeAppsGLEVAdapter) lv.getAdapter();

            ArrayList<AppWithBadgesParcelable> arSharedApps = new ArrayList<AppWithBadgesParcelable>();
            // getSharedApps fills the list passed in, and the share controller is called only when
            // at least one app was selected.
            expandableAdapter.getSharedApps(arSharedApps);

            ArrayList<AppParcelable> arApps
                = new ArrayList<AppParcelable>(arSharedApps.size());
            if (arSharedApps.size() > 0) {
                ShareController ctrlShare = new ShareController(mActivity);
                for (AppWithBadgesParcelable appParcelableWithBadge : arSharedApps) {
                    arApps.add(appParcelableWithBadge);
                }
                ctrlShare.shareViaAny(mUserMe.getUserId(), arApps);
            }

        expandableAdapter.setMode(MODE_REGULAR);
        // The selection is cleared after sharing, as well as on entry, so each share session
        // starts empty.
        expandableAdapter.clearShareAppsSelected();
        expandableAdapter.updateAllTopLeftBadges(lv);
        updateSocialControlsState();
    }

    /**
     * Works like enterModeShareApps, but clears and uses the favorites selection instead.
     */
    public void enterModeLikeApps()
    {
        mnSelectionMode = MODE_SELECT_FAVORITES;
        ListView lv = (ListView) findViewById(R.id.lv_panels);
        UserMeAppsGLEVAdapter expandableAdapter = (UserMeAppsGLEVAdapter) lv.getAdapter();
        int nindexCachedGLEV = expandableAdapter.getExpandedGLEVIndex();
        if (nindexCachedGLEV != UserMeAppsGLEVAdapter.INDEX_SELECTED_GLEV_INVALID)
        {
            TypedItemContainer ticPrev = (TypedItemContainer) expandableAdapter.getItem(nindexCachedGLEV);
            AppParcelableGridRowGLEV cachedGLEV = (AppParcelableGridRowGLEV) ticPrev.getItem();
            if (cachedGLEV != null)
            {
                closeGLEV(nindexCachedGLEV, lv, cachedGLEV);
                expandableAdapter.cacheExpandedGLEVIndex(UserMeAppsGLEVAdapter.INDEX_SELECTED_GLEV_INVALID);
            }
        }
        expandableAdapter.clearFavAppsSelected();
        expandableAdapter.setMode(MODE_SELECT_FAVORITES);
        expandableAdapter.updateAllTopLeftBadges(lv);
        updateSocialControlsState();
        return;
    }

    /**
     * Leaves like mode by clearing the pending favorites selection without contacting the server;
     * changes are sent only by updateLikedApps.
     */
    public void exitModeLikeApps()
    {
        mnSelectionMode = MODE_REGULAR;
        ListView lv = (ListView) findViewById(R.id.lv_panels);
        if (lv == null)
            return;
        UserMeAppsGLEVAdapter expandableAdapter = (UserMeAppsGLEVAdapter) lv.getAdapter();
        expandableAdapter.setMode(MODE_REGULAR);
        expandableAdapter.clearFavAppsSelected();
        expandableAdapter.updateAllTopLeftBadges(lv);
        updateSocialControlsState();
    }

    /**
     * Gets from the adapter the apps whose liked state was changed, liked ones first, then unliked
     * ones. It flips each app's liked flag, sends one update per app to the server and returns the
     * same list. Example: 2 liked and 1 unliked app produce 3 calls, where the calls at index 0
     * and 1 pass 2 and the call at index 2 passes 1.
     */
    public ArrayList<AppWithBadgesParcelable> updateLikedApps()
    {
        ListView lv = (ListView) findViewById(R.id.lv_panels);
        UserMeAppsGLEVAdapter expandableAdapter = (UserMeAppsGLEVAdapter) lv.getAdapter();
        ArrayList<AppWithBadgesParcelable> arLikedApps = new ArrayList<AppWithBadgesParcelable>();
        ArrayList<AppWithBadgesParcelable> arUnlikedApps = new ArrayList<AppWithBadgesParcelable>();
        ArrayList<AppWithBadgesParcelable> arApps = new ArrayList<AppWithBadgesParcelable>();
        expandableAdapter.getLikedStateChangedApps(arLikedApps, arUnlikedApps);
        arApps.addAll(arLikedApps);
        arApps.addAll(arUnlikedApps);
        int nAppsCount = arApps.size();

        ServiceAPI sapi = new ServiceAPIImpl(getActivity());
        for (int i = 0; i < nAppsCount; i++) {
            AppWithBadgesParcelable app = arApps.get(i);
            // The flag is flipped before it is read, so both the request and the returned list
            // carry the new liked state.
            app.toggleIsLiked();

            //The last update in the batch is marked as complete
            sapi.updateAppMetadata
            (
                    app.getPackageName(),
                    1,
                    (i == nAppsCount - 1) ? 1 : 2,
                    app.getIsLiked(),
                    null
            );
        }

        return arApps;
    }

    private ArrayList<App> loadApps()
    {
        // The query runs on the calling thread; ReadMyApps calls it from its worker thread.
        SQLiteDatabase db = DatabaseInstance.getDB(mContext);
        ArrayList<App> apps = LocalApps.getAppsFromDB(db, mContext, true, true, true);
        return apps;
    }

    /**
     * Handles a cell click in regular mode. A cell in a different row closes the previously
     * expanded row and expands this one. Another cell in the expanded row moves the highlight to
     * it. The same cell clicked again collapses the row.
     */
    public void regularAppClickListener(View v)
    {
        ListView lv = (ListView) findViewById(R.id.lv_panels);
        final UserMeAppsGLEVAdapter expandableAdapter = (UserMeAppsGLEVAdapter) lv.getAdapter();

        // The clicked cell's tag carries the index of its row in the adapter.
        BaseGridGLEV.BaseGridElementWrapper bgew = (BaseGridGLEV.BaseGridElementWrapper) v.getTag();
        int nindexGLEV = bgew.getIndexGLEV();
        final View elRootView = expandableAdapter.getElementRootView(v, nindexGLEV);

        TypedItemContainer tic = (TypedItemContainer) expandableAdapter.getItem(nindexGLEV);
        final AppParcelableGridRowGLEV activeGLEV = (AppParcelableGridRowGLEV) tic.getItem();

        int nindexCachedGLEV = expandableAdapter.getExpandedGLEVIndex();
        AppParcelableGridRowGLEV tmpCachedGLEV = null;
        if (nindexCachedGLEV != UserMeAppsGLEVAdapter.INDEX_SELECTED_GLEV_INVALID)
        {

            TypedItemContainer ticPrev = (TypedItemContainer) expandableAdapter.getItem(nindexCachedGLEV);
            tmpCachedGLEV = (AppParcelableGridRowGLEV) ticPrev.getItem();
        }
        // A final copy is needed so the Runnable below can capture the row that may need closing.
        final AppParcelableGridRowGLEV cachedGLEV = tmpCachedGLEV;

        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                ViewGroup minnerViewContainer =
                        (ViewGroup) elRootView.findViewById(R.id.rl_inner_container);

                int nindActive = activeGLEV.getActiveElementIndex();
                View viewActive = minnerViewContainer.getChildAt(nindActive);
                // Example: with row 2 expanded, a click in row 4 closes row 2, caches 4, then
                // selects and expands the cell. A click on another cell of row 4 only moves the
                // highlight, and a second click on the same cell collapses row 4 and resets the
                // cached index.
                if (nindexGLEV != nindexCachedGLEV) {
                    if (cachedGLEV != null)
                        closeGLEV(nindexCachedGLEV, lv, cachedGLEV);

                    expandableAdapter.cacheExpandedGLEVIndex(nindexGLEV);
                    activeGLEV.setSelectedElement(elRootView, viewActive, true);
                    View toolPanelView = elRootView.findViewById(R.id.rl_tool_panel);
                    activeGLEV.expandGLEV(toolPanelView, elRootView, true, true);
                } else if (nindexGLEV == nindexCachedGLEV && !activeGLEV.isActiveEqualsPrev()) {
                    int nindPrev = activeGLEV.getPrevActiveElementIndex();
                    View viewPrev = minnerViewContainer.getChildAt(nindPrev);
                    activeGLEV.setSelectedElement(elRootView, viewPrev, false);
                    activeGLEV.setSelectedElement(elRootView, viewActive, true);
                } else if (nindexGLEV == nindexCachedGLEV && activeGLEV.isActiveEqualsPrev()) {
                    closeGLEV(nindexGLEV, lv, activeGLEV);
                    expandableAdapter.resetExpandedGLEVindex();
                }
            }
        });
    }

    /**
     * When the row is on screen, deselects its active cell and collapses its tool panel. The
     * active index is reset in every case, including when the row is scrolled out of view.
     */
    private static void closeGLEV(int position, ListView lv, AppParcelableGridRowGLEV cachedGLEV)
    {
        final View prevExpandedView = getWantedListViewChildAtIndex(position, lv);
        if (prevExpandedView != null)
        {
            final ViewGroup mcachedInnerViewContainer =
                    (ViewGroup) prevExpandedView.findViewById(R.id.rl_inner_container);

            int nIndexDeselectedItem = cachedGLEV.getActiveElementIndex();
            // -1 means the row has no active cell, so there is nothing to deselect.
            if (nIndexDeselectedItem != -1)
            {
                final View viewDeselected = mcachedInnerViewContainer.getChildAt(nIndexDeselectedItem);
                cachedGLEV.setSelectedElement(prevExpandedView, viewDeselected, false);
            }

            final View toolPanelView = prevExpandedView.findViewById(R.id.rl_tool_panel);
            cachedGLEV.expandGLEV(toolPanelView, prevExpandedView, false, true);
        }
        cachedGLEV.resetActiveIndex();
    }

    /**
     * Enters like mode with the same back-key handler and id 401 that the like button uses, so
     * back and a later commit behave the same as after a manual entry.
     */
    private void enterModeLikeAppsExplicitly()
    {
        final BaseActivity activity = (BaseActivity) mActivity;
        enterModeLikeApps();
        activity.addToBackKeyStack(new BackKeyStack.Runnable() {
            @Override
            public boolean run() {
                exitModeLikeApps();
                return true;
            }
        }, 401);
    }

    /**
     * Keeps the pending uninstall package across re-creation; doRestoreInstanceState reads it back
     * under the same key.
     */
    public void doSaveInstanceState(Bundle outState)
    {
        outState.putString(BUNDLE_KEY_PNAME, mstrUninstalledPackageName);
    }

    public void doRestoreInstanceState(Bundle savedInstanceState)
    {
        mstrUninstalledPackageName = savedInstanceState.getString(BUNDLE_KEY_PNAME);
    }

    @Override
    public void addBroadcastFilters(IntentFilter filter)
    {
        // Registers for the like broadcast that onReceiveBroadcast handles.
        filter.addAction("com.torvirix.apprec.LIKE_APP");
    }

    @Override
    public void onReceiveBroadcast(Context context, Intent intent, String strAction, Bundle bundleExtras)
    {
        if ("com.torvirix.apprec.LIKE_APP".equals(strAction))
        {
            // In regular mode, each named package's like state is updated in the adapter and the
            // list is refreshed once. In any other mode, including share mode, exitModeLikeApps
            // runs, which returns the fragment to regular mode.
            if (mnSelectionMode == TabUserMeOverviewFragment.MODE_REGULAR) {
                String[] arPackageNames = bundleExtras.getStringArray("packages_names");
                ListView lv = (ListView) findViewById(R.id.lv_panels);
                UserMeAppsGLEVAdapter elvag = (UserMeAppsGLEVAdapter) lv.getAdapter();
                for (String strPackageName : arPackageNames) {
                    elvag.updateLikeUnlike(strPackageName);
                }
                elvag.notifyDataSetChanged();
            } else {
                exitModeLikeApps();
            }
        }
    }
}
