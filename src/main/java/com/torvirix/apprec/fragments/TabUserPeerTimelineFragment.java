/*
 * Shows a peer's app updates either natively, as a list of sections grouped by update time, or as
 * a web page, depending on the tab info in the peer response. loadData requests response 0, and
 * onReceivedResponse hands the peer's web tab map to switchToNativeOrWebPanel, which picks the
 * panel; showNativeTab builds the native list. Each section present adds a header item and a block
 * of grid rows to a GenericListViewAdapterGLEV, each under its own view type. A click on a grid
 * cell is traced back through the adapter to its app, whose activity is then launched.
 */
package com.torvirix.apprec.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ListView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.glev.AppGridRowGLEV;
import com.torvirix.apprec.glev.BaseGLEV;
import com.torvirix.apprec.glev.BaseGridGLEV;
import com.torvirix.apprec.glev.GridRowHeaderGLEV;
import com.torvirix.apprec.model.AppUtils;
import com.torvirix.apprec.model.adapters.GenericListViewAdapterGLEV;
import com.torvirix.apprec.msgs.elements.AppInfoMsgElement;
import com.torvirix.apprec.msgs.elements.AppMsgElement;
import com.torvirix.apprec.msgs.elements.PeerInfoMsgElement;
import com.torvirix.apprec.msgs.elements.WebTabsMsgElement;
import com.torvirix.apprec.msgs.resps.PeerInfoResponseMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.TypedItemContainer;
import com.torvirix.common.view.TiBaseDataPaneStateView;
import com.torvirix.common.view.TiListView;
import com.torvirix.common.view.TiView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class TabUserPeerTimelineFragment extends TabBaseNativeOrWebFragment {
	private static final String MODULE_NAME = "TabPeerTimelineFragment";

    /**
     * Keys of the peer's update map; TIME_MARKER_OTHER holds the remaining updates and gets one of
     * two captions, depending on whether any of the other three sections exist.
     */
    private static final int TIME_MARKER_1 = 1;
    private static final int TIME_MARKER_7 = 7;
    private static final int TIME_MARKER_30 = 30;
    private static final int TIME_MARKER_OTHER = 999;
    /**
     * Four sections, each using up to two view types (one header, one block of rows), give at most
     * 8 distinct types for the adapter.
     */
    private static final int NUM_OF_SECTIONS = 8;
    
	/**
	 * Use this factory method to create a new instance
	 */
	public static TabUserPeerTimelineFragment newInstance(String strModuleId, String strInitialUrl, boolean bScrollbarsOn) {
		TabUserPeerTimelineFragment fragment = new TabUserPeerTimelineFragment();
		Bundle args = new Bundle();
		args.putString("_module_id", strModuleId);
        args.putString("_url", strInitialUrl);
        args.putBoolean("_scrollbars_on", bScrollbarsOn);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void loadData() {
		super.loadData();
		
		loadResponse(0);
	}

	@Override
	protected void onReceivedResponse(BaseRemoteResponseMsg msgResponse) {

		PeerInfoResponseMsg msgResponseActual = (PeerInfoResponseMsg) msgResponse;
		PeerInfoMsgElement pime = msgResponseActual.getPeer();
		HashMap<String, WebTabsMsgElement> mapTabIdToTabInfo = pime
				.getWebTabs();

		// If the tab should be handled natively, fill it. Otherwise just
		// load the URL.
		switchToNativeOrWebPanel(mapTabIdToTabInfo, msgResponse);
	}

	@Override
	protected void onReceivedError(BaseRemoteResponseMsg msgResponse) {
		showErrorMessage();
	}
	

	@Override
	protected boolean shouldHandleResponse(int nRemoteTaskId) {
		// Only remote task 0, the peer info request made in loadData, is handled by this fragment.
		return ( nRemoteTaskId == 0);
	}

	@Override
	protected int getNativePanelLayoutResId() {
		return R.layout.nui_include_panel_listview_native;
	}

	@Override
	protected int getWebPanelLayoutResId() {
		return R.layout.nui_include_webview;
	}

	@Override
	protected void showNativeTab(BaseRemoteResponseMsg msgResponse) {
        // Filling native
		PeerInfoResponseMsg msgResponseActual = (PeerInfoResponseMsg) msgResponse;
		PeerInfoMsgElement pime = msgResponseActual.getPeer();
		// Maps a section key to its app list; if the map is null the whole native fill is skipped
		// and the pane state is left as it was.
		Hashtable<Integer, ArrayList<AppInfoMsgElement>> updates = pime.getUpdates();
		
		try {
			if ( updates != null ) {
				Hashtable<Integer, ArrayList<AppInfoMsgElement>> mapTimespanToUpdates = updates;
				Resources res = mContext.getResources();
				
				// type numbers the adapter's item groups in order and advances only for sections
				// that are present, so the types stay dense from 0.
				int type = 0;
				SparseIntArray hmTypeMapping = new SparseIntArray();
				ArrayList<TypedItemContainer> arrTypedGLEV = new ArrayList<TypedItemContainer>();
				
				TiListView lv = (TiListView) findViewById(R.id.panel_content);
				lv.setOnScrollChangedListener(mOnScrollChangedListener);
				
				// The adapter starts empty and is filled through replaceItems below; it is
				// attached to the list only after every section has been added.
				GenericListViewAdapterGLEV aasg = new GenericListViewAdapterGLEV(mActivity, lv, arrTypedGLEV, NUM_OF_SECTIONS, hmTypeMapping);
				
				int nwidthNoPadding = AppUtils.calculateSansPadding(mContext, R.dimen.grid_generic_padding_left_new);
				
				// Integer division counts the whole columns that fit: for example, a width of 1000
				// px with 300 px columns gives 3 columns.
				int nColumnsPerRow = nwidthNoPadding / 
						res.getDimensionPixelOffset(R.dimen.grid_apps_column_width_new);
				
				// Each column has an explicit width; the space left over after
				// fitting the columns is divided between the gaps of a row.
				int nexplicitWidth = res.getDimensionPixelOffset(R.dimen.grid_apps_column_width_new);
				
				// With a single column per row there are no gaps, so the gap width is 0.
				// Continuing the example, 1000 % 300 = 100 px is split over 2 gaps, giving 50 px
				// each.
				int nimplicitWidth = nColumnsPerRow > 1
						? (nwidthNoPadding % nexplicitWidth) / (nColumnsPerRow - 1) : 0;

				// Defining the sections.
				int[] arrSections = {TIME_MARKER_1, TIME_MARKER_7,
								TIME_MARKER_30, TIME_MARKER_OTHER};
				
				// Iterate over the different times of update, and display the apps in
				// the resulting grid.
				for ( int i = 0; i < arrSections.length; i++ ) {
					int curSection = arrSections[i];
					
					ArrayList<AppInfoMsgElement> arSectionApps = mapTimespanToUpdates.get(curSection);
					
					AppUtils.markLocallyInstalledApps(mContext, arSectionApps);
					if ( arSectionApps != null ) {
						
						// Create a header for this section first.
						int nresCaption = getSectionCaptionRes(curSection, mapTimespanToUpdates);
						String strCaption = res.getString(nresCaption);
						GridRowHeaderGLEV userGridRowHeader =
								new GridRowHeaderGLEV(mContext, (BaseActivity) mActivity, R.layout.nui_glev_user_recent_header, strCaption);
						
						ArrayList<BaseGLEV> tcArrAppHeader =
								new ArrayList<BaseGLEV>(1);
								tcArrAppHeader.add(userGridRowHeader);
						// The header goes in as a single-item group under the current type, ahead
						// of its section's rows.
						aasg.replaceItems(type, tcArrAppHeader);
						type++;
						
						// Split these apps to rows (and then rows to grid cells).
						int nFrom = 0;
						int nItemCount = arSectionApps.size();
						
						ArrayList<BaseGLEV> tcArrAllApps =
								new ArrayList<BaseGLEV>();
						
					// Apps are cut into rows of nColumnsPerRow: with 7 apps and 3 columns the rows
					// hold indices 0-2, 3-5 and 6, and the last row ends at min(9, 7) = 7.
					while ( nFrom < nItemCount ) {
							int nIndexFirst = nFrom;
							nFrom += nColumnsPerRow;
							int nIndexLast = Math.min(nFrom, nItemCount);
		
							// The new ArrayList copies the subList view, so each row owns its
							// elements apart from the section list.
							ArrayList<AppInfoMsgElement> subList = new ArrayList<AppInfoMsgElement>(
								arSectionApps.subList(nIndexFirst, nIndexLast));
		
							AppGridRowGLEV appGridRow = new AppGridRowGLEV(
									mContext,	(BaseActivity) mActivity, R.layout.nui_glev_generic_grid_row,
									nexplicitWidth, nimplicitWidth,
									subList, nColumnsPerRow, nIndexFirst,
									false, false,
									true,
									mOnAppClickListener);
							tcArrAllApps.add(appGridRow);
					}
					
					// All rows of one section form a single group under the next type number.
					aasg.replaceItems(type, tcArrAllApps);
					type++;
					}
				}
				
				lv.setAdapter(aasg);
	
				// The pane switches to data display only after the adapter is set; an exception
				// anywhere above is printed and leaves the pane in its earlier state.
				mpsvWeb.setState(TiBaseDataPaneStateView.STATE_DISPLAY_DATA);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    private View.OnClickListener mOnAppClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each cell's tag holds its element index within its row and its row's index in the
			// adapter, and together these lead back to the app.
			BaseGridGLEV.BaseGridElementWrapper wrapper = 
					(BaseGridGLEV.BaseGridElementWrapper)v.getTag();
			int nelementInd = wrapper.getIndexElement();
			int nglevInd = wrapper.getIndexGLEV();
			
			ListView lvTimeline = (ListView) findViewById(R.id.panel_content);
			GenericListViewAdapterGLEV glvag = (GenericListViewAdapterGLEV) lvTimeline.getAdapter();
			AppGridRowGLEV agrg = (AppGridRowGLEV) glvag.getBaseGLEV(nglevInd);
			AppInfoMsgElement aime = agrg.getElement(nelementInd);
			
			AppMsgElement app = aime.getApp();
			String strServerContext = aime.getContext();
			String strPackageName = app.getPackageName();
			String strAppName = app.getName();
			String strPrice = app.getPrice();
			String strUrlIcon = app.getUrlIcon();
			
			((BaseActivity)mActivity).launchAppActivity(strAppName, strPackageName, strUrlIcon, strPrice,
					null, null, null, strServerContext);
		}
	};
    
    private TiView.OnScrollChangedListener mOnScrollChangedListener = new TiView.OnScrollChangedListener() {
		
		@Override
		public void onScrollContent(int l, int t, int oldl, int oldt) {
			// Scroll events from the list are forwarded to the fragment's own onScrollContent.
			TabUserPeerTimelineFragment.this.onScrollContent(l, t, oldl, oldt);
		}
	};

	private int getSectionCaptionRes(int nSection,
			Hashtable<Integer, ArrayList<AppInfoMsgElement>> mapUpdates) {
		int title_recent_time1;
		switch (nSection) {
		case TIME_MARKER_1:
			title_recent_time1 = R.string.title_recent_time1;
			break;
		case TIME_MARKER_7:
			title_recent_time1 = R.string.title_recent_time7;
			break;
		case TIME_MARKER_30:
			title_recent_time1 = R.string.title_recent_time30;
			break;
		default:
			// The other section gets caption 999_b when it is the only section present, and 999_a
			// when at least one of the 1, 7 or 30 sections exists.
			if ( mapUpdates.get(TIME_MARKER_1) == null &&
				 mapUpdates.get(TIME_MARKER_7) == null &&
				 mapUpdates.get(TIME_MARKER_30) == null ) {
				title_recent_time1 = R.string.title_recent_time999_b;
			} else {
				title_recent_time1 = R.string.title_recent_time999_a;
			}
			break;
		}
		return title_recent_time1;
	}
	
}
