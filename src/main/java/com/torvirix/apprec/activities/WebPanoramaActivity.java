/*
 * Shows a tabbed panorama whose tabs come from one server response, fetched from the endpoint
 * named in the invocation arguments. processInvocationArguments stores the endpoint and progress
 * bar type, and onCreateSafe reads both, so they must be set before it to take effect; there they
 * pick the pane state view and go into a WebPanoramaResponseCache with display metrics and device
 * settings. loadWebPanoramaHeaders shows the loading state and asks the cache for response 0,
 * which arrives at once or later through mOnCachedResponseUpdate. onWebPanoramaResponse turns the
 * web tabs into tab infos and shows them on the UI thread, while onWebPanoramaError shows the
 * communication error pane, whose click retries the load.
 */
package com.torvirix.apprec.activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.torvirix.apprec.R;
import com.torvirix.apprec.model.AnalyticsIds;
import com.torvirix.apprec.model.LoginAndInitializationManager;
import com.torvirix.apprec.model.PanoramaTabInfo;
import com.torvirix.apprec.model.ServerResponseCache;
import com.torvirix.apprec.model.WebPanoramaResponseCache;
import com.torvirix.apprec.model.adapters.PanoramaWebActivityAdapter;
import com.torvirix.apprec.msgs.elements.DisplayMetricsMsgElement;
import com.torvirix.apprec.msgs.elements.SettingsDeviceMsgElement;
import com.torvirix.apprec.msgs.elements.WebTabsMsgElement;
import com.torvirix.apprec.msgs.resps.GetWebPanoramaResponseMsg;
import com.torvirix.apprec.view.GenericDataPaneStateView;
import com.torvirix.apprec.view.RecomsTabPaneStateView;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.ArrayMap;
import com.torvirix.common.util.GenericServerResponseCacheContainer;
import com.torvirix.common.view.TiBaseDataPaneStateView;
import com.torvirix.common.widgets.PanoramaBaseAdapter;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebPanoramaActivity 
		extends BasePanoramaActivity {

	//---------------------------------------------------------------------------------------//
	// CONSTANTS
	//---------------------------------------------------------------------------------------//

	private static final String MODULE_NAME = "WebPanoramaActivity";

	//---------------------------------------------------------------------------------------//
	// INSTANCE VARIABLES
	//---------------------------------------------------------------------------------------//

	// Request Endpoint
	private String mstrRequestEndpoint;

	// Data Loading Animation
	private int mnProgressBarType;
	/**
	 * Values of the "_progressbar_type" argument; onCreateSafe assigns mpsvPanorama only for these
	 * two values, and standard is also used when the argument is absent.
	 */
	public static final int PROGRESSBAR_TYPE_STANDARD = 0;
	public static final int PROGRESSBAR_TYPE_RECOMMENDATIONS = 1;

	//---------------------------------------------------------------------------------------//
	// SERVER CONTEXT 
	//---------------------------------------------------------------------------------------//

	@Override
	public String getScreenNameForServerContext () {
		return "ID_SCREEN_WEB_PANORAMA"; }
	
	//---------------------------------------------------------------------------------------//
	// CALLBACK HANDLERS 
	//---------------------------------------------------------------------------------------//

	private GenericServerResponseCacheContainer.OnCachedResponseUpdate mOnCachedResponseUpdate =
			new GenericServerResponseCacheContainer.OnCachedResponseUpdate () {

		// Reads the response without triggering a reload, drops a null one, and handles only id 0,
		// the single id this activity requests; updates for other ids are ignored.
		@Override
		public void onResponseUpdated (
				String strResponseCacheId,
				int nResponseId) {

			BaseRemoteMsg response = mResponseCache.getResponseNoReload(nResponseId);
			if (response == null) { return; }

			switch (nResponseId) {
			case 0:
				onWebPanoramaResponse ((BaseRemoteResponseMsg) response);
				break; }

			return; }

		@Override
		public void onResponseError (
				String strResponseCacheId,
				int nResponseId) {

			// Unlike the update path there is no null check here, and onWebPanoramaError does not
			// read the response it is given.
			BaseRemoteMsg response = mResponseCache.getResponseNoReload(nResponseId);

			switch (nResponseId) {
			case 0:
				onWebPanoramaError ((BaseRemoteResponseMsg) response);
				break; }

			return; }};

	private View.OnClickListener mOnClickListener =
			new View.OnClickListener () {

		@Override
		public void onClick (
				View view) {
			// Only a click on the communication error panel does anything: it reruns the load,
			// which puts the pane back in the loading state first.
			int nViewId = view.getId();
			if (nViewId == R.id.panel_comm_error) {
				loadWebPanoramaHeaders(); }
			return; }};

	//---------------------------------------------------------------------------------------//
	// CONSTRUCTOR METHODS
	//---------------------------------------------------------------------------------------//

	public WebPanoramaActivity () {
		super(MODULE_NAME); }

	//---------------------------------------------------------------------------------------//
	// DYNAMIC INITIALIZATION METHOD
	//---------------------------------------------------------------------------------------//

	@Override
	protected void onCreateSafe (
			Bundle savedInstanceState) {
		super.onCreateSafe(savedInstanceState);
		
		// initialization
		FragmentManager fm = getSupportFragmentManager();
		// The panorama view and its adapter are set before the pane state view is built around
		// R.id.panorama, and before any response can assign tabs to it.
		setPanorama(this, R.id.panorama);
		PanoramaBaseAdapter pba = new PanoramaWebActivityAdapter (fm);
		setPanoramAdapter(pba, null);

		// create pane state view for loading and error states
		ViewGroup paneRecoms = (ViewGroup) findViewById(R.id.panel_top_content);
		ViewGroup paneError = (ViewGroup) paneRecoms.findViewById(R.id.panel_comm_error);
		paneError.setOnClickListener(mOnClickListener);
		// The pane state view shows the loading, data and error states for the same content panel;
		// only the loading animation differs between the two types.
		switch (mnProgressBarType) {
		case PROGRESSBAR_TYPE_STANDARD:
			mpsvPanorama = new GenericDataPaneStateView (
					this,
					paneRecoms,
					R.id.panorama);
			break;
		case PROGRESSBAR_TYPE_RECOMMENDATIONS:
			mpsvPanorama = new RecomsTabPaneStateView (
					this,
					paneRecoms,
					R.id.panorama);
			break; }

		// create device metrics object
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// The metrics and rotation are read once at creation, so the request carries the display
		// size and orientation as they were when the activity was created.
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		int nDensityDpi = dm.densityDpi;
		int nPixelHeight = dm.heightPixels;
		int nPixelWidth = dm.widthPixels;
		int nRotation = display.getRotation(); 
		DisplayMetricsMsgElement dmme = new DisplayMetricsMsgElement (
				nDensityDpi,
				nPixelHeight,
				nPixelWidth,
				nRotation);

		// create device settings object
		SettingsDeviceMsgElement sdme =
				LoginAndInitializationManager.getSettingsDeviceMsgElement(this);
		
		// create the response cache
		mResponseCache = new WebPanoramaResponseCache (
				dmme,
				sdme,
				mstrRequestEndpoint,
				mstrServerContext);

		// create the response cache container
		mResponseCacheContainer =
				new GenericServerResponseCacheContainer (
						mResponseCache,
						mOnCachedResponseUpdate);
		// Registers the container for this context; onDestroy makes the matching onDestroy call.
		mResponseCacheContainer.onCreate(mContext);

		// load web panorama headers
		loadWebPanoramaHeaders();

		return; }

	//---------------------------------------------------------------------------------------//
	// INVOCATION ARGUMENTS 
	//---------------------------------------------------------------------------------------//

	@Override
	protected void processInvocationArguments (
			String strAction,
			Bundle bundleArguments) {
		super.processInvocationArguments(
				strAction,
				bundleArguments);
		// With a null bundle the fields keep their defaults: no endpoint and the standard progress
		// bar.
		if (bundleArguments != null) {
			mstrRequestEndpoint = bundleArguments.getString("_endpoint");
			mnProgressBarType = bundleArguments.getInt("_progressbar_type", PROGRESSBAR_TYPE_STANDARD); }
		return; }

	//---------------------------------------------------------------------------------------//
	// ABSTRACT METHOD IMPLEMENTATIONS
	//---------------------------------------------------------------------------------------//
	
	@Override
	protected void preInflate () {
		// Supplies the layout that holds R.id.panel_top_content, R.id.panel_comm_error and
		// R.id.panorama, which onCreateSafe looks up.
		initialize(R.layout.nui_include_panel_web_panorama);
		return; }

	@Override
	protected void postInflate () {
		// Nothing to do after inflation; all setup happens in onCreateSafe.
		return; }
	
	//---------------------------------------------------------------------------------------//
	// ACTIVITY HOOKS 
	//---------------------------------------------------------------------------------------//

	@Override
	public void onStartSafe () {
		// The screen view is labelled with the request endpoint rather than a fixed screen name,
		// so each endpoint is counted separately.
		super.onStartSafe();
		
		// track analytics screen view
		AnalyticsIds.sendScreenView(this, mstrRequestEndpoint);

		return; }
	
	//---------------------------------------------------------------------------------------//
	// LOAD WEB PANORAMA HEADERS 
	//---------------------------------------------------------------------------------------//
	
	private void loadWebPanoramaHeaders () {
		
		// set in loading state
		mpsvPanorama.setState(TiBaseDataPaneStateView.STATE_LOADING);

		// load web items 
		GetWebPanoramaResponseMsg msgResponse = (GetWebPanoramaResponseMsg) mResponseCache
				.getResponse(0);
		// A cached response is shown at once. A null result leaves the pane in the loading state
		// until mOnCachedResponseUpdate sets the data or error state.
		if (msgResponse != null) { onWebPanoramaResponse(msgResponse); }

		return; }
	
	//---------------------------------------------------------------------------------------//
	// HANDLE WEB PANORAMA RESPONSE 
	//---------------------------------------------------------------------------------------//

	private void onWebPanoramaResponse (
			BaseRemoteResponseMsg msgResponse) {
		// May run off the UI thread, so only the tab infos are built here and every view change is
		// posted through runOnUiThread.
		Resources res = getResources();

		// get msg of correct response object type
		GetWebPanoramaResponseMsg msgWebPanorama =
				(GetWebPanoramaResponseMsg) msgResponse;

		// get the initial web tabs hash
		LinkedHashMap<String, WebTabsMsgElement> mapWebTabs = msgWebPanorama.getWebTabs();
		// With no tabs nothing is posted, so the pane stays in the loading state; a response with
		// zero tabs never reaches the data state.
		int nTabCount = mapWebTabs.size();
		if (nTabCount > 0) {

			// create the array of tab info objects
			final ArrayMap<PanoramaTabInfo> amTabInfos = createTabInfos (res, mapWebTabs);

			// define state transition on UI thread
			runOnUiThread(new Runnable () {
				@Override
				public void run () {
				
					// assign tab infos to the panorama
					setTabInfos(amTabInfos);

					// set the active tab by id
					if (!TextUtils.isEmpty(mstrInitialTabId)) {
						// The initial tab is applied only when an id was set; otherwise the
						// panorama keeps the active tab it has after setTabInfos.
						setActiveTab(mstrInitialTabId, false); }

					// The data state is set only after the tabs are assigned, so the content is not shown
					// with an empty panorama.
					mpsvPanorama.setState(TiBaseDataPaneStateView.STATE_DISPLAY_DATA);
					return; }}); }

		return; }

	//---------------------------------------------------------------------------------------//
	// HANDLE WEB PANORAMA ERROR 
	//---------------------------------------------------------------------------------------//

	private void onWebPanoramaError (
			BaseRemoteResponseMsg msgResponse) {

		// define state transition on UI thread
		runOnUiThread(new Runnable () {
			@Override
			public void run () {
				// Posted to the UI thread like the data state, so the error pane replaces the
				// loading pane whichever thread reported the failure.
				mpsvPanorama.setState(TiBaseDataPaneStateView.STATE_COMM_ERROR);
				return; }});
		return; }
	
	//---------------------------------------------------------------------------------------//
	// FINALIZATION METHOD
	//---------------------------------------------------------------------------------------//
	
	@Override
	public void onDestroy () {
		// The container is null if onCreateSafe did not get far enough to create it, so the check
		// avoids a call on a missing container.
		super.onDestroy();
		
		// finalize response cache container
		if (mResponseCacheContainer != null) {
			mResponseCacheContainer.onDestroy(mContext); }

		return; }

	//---------------------------------------------------------------------------------------//
	// GETTERS
	//---------------------------------------------------------------------------------------//

	@Override
	public ServerResponseCache getServerResponseCache () {
		// Exposes the same cache that onCreateSafe built, or null before it runs.
		return mResponseCache; }

	//---------------------------------------------------------------------------------------//
	// CREATE TAB INFO OBJECTS
	//---------------------------------------------------------------------------------------//
	
	private ArrayMap<PanoramaTabInfo> createTabInfos (
			Resources res,
			LinkedHashMap<String, WebTabsMsgElement> mapWebTabs) {
		// Stays null for every tab, since web tabs supply only a title.
		String strDescription = null;

		// create the array map of panorama tab infos
		int nItemCount = mapWebTabs.size();
		// Sized to the number of tabs, so adding them never needs to grow the map.
		ArrayMap<PanoramaTabInfo> amTabInfos =
				new ArrayMap<PanoramaTabInfo> (nItemCount);
		// A LinkedHashMap iterates in insertion order, so tabs keep the order of the response:
		// entries "a" titled "News" then "b" titled "Apps" give two tab infos, keyed a then b,
		// shown in that order.
		for (Map.Entry<String, WebTabsMsgElement> item : mapWebTabs.entrySet()) {
			
			// get values from the web tab attributes
			String strKey = item.getKey();
			WebTabsMsgElement wptme = item.getValue();
			
			// get the preferred header
			String strHeader = wptme.getTabTitle();
			
			// create the panorama tab info instance
			PanoramaTabInfo pti = new PanoramaTabInfo (
					strKey,
					strHeader,
					strDescription);
			
			// insert the tab into the array
			amTabInfos.add(pti); }

		// The caller treats an empty result as impossible because it only calls this when the map
		// has at least one entry.
		return (amTabInfos); }
}
