/*
 * Shows one web tab, chosen by module key from a response in the hosting activity's server
 * response cache, and redraws it when that response changes. initCache wraps the activity's cache
 * in a container whose listener reacts to updates and errors, and loadData draws at once if a
 * response is already cached. Subclasses change which response is used and where the tab map comes
 * from by overriding getTabIdToTabInfoMap, loadFirstResponse and getResponseIfMine. All cache
 * reads go through mResponseCache, which initCache must set first.
 */
package com.torvirix.apprec.fragments;

import android.os.Bundle;

import com.torvirix.apprec.activities.BasePanoramaActivity;
import com.torvirix.apprec.model.ServerResponseCache;
import com.torvirix.apprec.msgs.elements.WebTabsMsgElement;
import com.torvirix.apprec.msgs.resps.GetWebPanoramaResponseMsg;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.GenericServerResponseCacheContainer;

import java.util.HashMap;

public class TabWebPanoramaFragment extends GenericWebFragment {
	private static final String MODULE_NAME = "TabWebPanoramaFragment";
	
	/**
	 * Protected so that subclass overrides read the same cache.
	 */
	protected ServerResponseCache mResponseCache;
	protected GenericServerResponseCacheContainer mResponseCacheContainer;

    /**
     * Use this factory method to create a new instance
     */
	public static TabWebPanoramaFragment newInstance(String strModuleId, String strInitialUrl, boolean bScrollbarsOn) {
        TabWebPanoramaFragment fragment = new TabWebPanoramaFragment();
        Bundle args = new Bundle();
        args.putString("_module_id", strModuleId);
        args.putString("_url", strInitialUrl);
        args.putBoolean("_scrollbars_on", bScrollbarsOn);
        fragment.setArguments(args);
        return fragment;
    }
    
    public TabWebPanoramaFragment() {
        // Required empty public constructor
    }
    
	@Override
	protected void initCache() {
		super.initCache();
		
		BasePanoramaActivity myActivity = (BasePanoramaActivity) mActivity;
		// The hosting activity must be a BasePanoramaActivity, or this cast throws
		// ClassCastException.
		mResponseCache = myActivity.getServerResponseCache();

		mResponseCacheContainer = new GenericServerResponseCacheContainer(mResponseCache, mOnCachedResponseUpdate);
		mResponseCacheContainer.onCreate(mContext);
	}
	
	@Override
	protected void loadData() {
		super.loadData();
		
		// A null first response means nothing is cached yet; the tab then appears once the
		// listener reports an update.
		BaseRemoteResponseMsg msgResponse = loadFirstResponse();
		if ( msgResponse != null ) {
			onWebPanoramaResponse(msgResponse);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Release the resources of the response-cache container.
		if ( mResponseCacheContainer != null ) {
			// The container is null if initCache never ran, so it is released only when it was
			// created.
			mResponseCacheContainer.onDestroy(mContext);
		}
	}

	private void onWebPanoramaResponse(BaseRemoteResponseMsg msgResponse) {

		HashMap<String, WebTabsMsgElement> mapTabIdToTabInfo = getTabIdToTabInfoMap(msgResponse);
		// A module key that is absent from the map yields null, and that null is passed to
		// showWebTab as it is.
		WebTabsMsgElement wtme = mapTabIdToTabInfo.get(mstrModuleKey);

		showWebTab(wtme);
	}
	
	private void onWebPanoramaError(BaseRemoteResponseMsg msgResponse) {
	}
	
    private GenericServerResponseCacheContainer.OnCachedResponseUpdate mOnCachedResponseUpdate = new 
    		GenericServerResponseCacheContainer.OnCachedResponseUpdate() {
	
		@Override
		public void onResponseUpdated(String strResponseCacheId,
				int nResponseId) {
			
			BaseRemoteResponseMsg msgResponse;
			// getResponseIfMine filters each event: ids this fragment does not handle, and ids
			// with no cached response, yield null and are ignored.
			msgResponse = getResponseIfMine(nResponseId);

			if ( msgResponse != null ) {
				onWebPanoramaResponse(msgResponse);
			}
		}
		
		@Override
		public void onResponseError(String strResponseCacheId, int nResponseId) {

			BaseRemoteResponseMsg msgResponse;
			msgResponse = getResponseIfMine(nResponseId);
			
			if ( msgResponse != null ) {
				onWebPanoramaError(msgResponse);
			}
		}
		

	};

	protected HashMap<String, WebTabsMsgElement> getTabIdToTabInfoMap(
			BaseRemoteResponseMsg msgResponse) {

		// The default assumes a GetWebPanoramaResponseMsg, so a subclass whose response has
		// another type must override this method.
		GetWebPanoramaResponseMsg msgResponseActual = (GetWebPanoramaResponseMsg) msgResponse;
		HashMap<String, WebTabsMsgElement> mapTabIdToTabInfo = msgResponseActual
				.getWebTabs();
		return mapTabIdToTabInfo;
	}

	protected BaseRemoteResponseMsg loadFirstResponse() {
		BaseRemoteResponseMsg msgResponse = 
				(BaseRemoteResponseMsg) 
					mResponseCache.getResponse(0);
		
		return msgResponse;
	}
	
	/**
	 * In this class only id 0 counts, and only while a response for it is cached.
	 */
	protected BaseRemoteResponseMsg getResponseIfMine(int nResponseId) {
		BaseRemoteMsg msgResponse =
					mResponseCache.getResponseNoReload(nResponseId);
		if ( !(msgResponse != null && 
				nResponseId == 0) ) {
			msgResponse = null;
		}
		return (BaseRemoteResponseMsg) msgResponse;
	}

}
