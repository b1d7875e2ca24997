/*
 * Shows the web tab for this fragment's module, picked from the user attributes response in the
 * hosting activity's shared response cache. initCache takes that cache from the activity and wraps
 * it in a container that reports updates and errors to mOnCachedResponseUpdate. loadData then
 * draws from the cached response with id 0 if it is already there. Later updates for id 0 redraw
 * the tab, and onDestroy releases the container that initCache created.
 */
package com.torvirix.apprec.fragments;

import android.os.Bundle;

import com.torvirix.apprec.activities.BasePanoramaActivity;
import com.torvirix.apprec.model.UserMeResponseCache;
import com.torvirix.apprec.msgs.elements.WebTabsMsgElement;
import com.torvirix.apprec.msgs.resps.GetUserMeAttributesResponseMsg;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.GenericServerResponseCacheContainer;

import java.util.HashMap;

public class TabUserMeListWebFragment extends GenericWebFragment {
	private static final String MODULE_NAME = "TabUserMeListWebFragment";
	
	private UserMeResponseCache mResponseCache;
	private GenericServerResponseCacheContainer mResponseCacheContainer;

    /**
     * Use this factory method to create a new instance
     */
    public static TabUserMeListWebFragment newInstance(String strModuleId, String strInitialUrl, boolean bScrollbarsOn) {
		TabUserMeListWebFragment fragment = new TabUserMeListWebFragment();
        Bundle args = new Bundle();
        args.putString("_module_id", strModuleId);
        args.putString("_url", strInitialUrl);
        args.putBoolean("_scrollbars_on", bScrollbarsOn);
        fragment.setArguments(args);
        return fragment;
    }
    
    public TabUserMeListWebFragment() {
        // Required empty public constructor
    }
    
	@Override
	protected void initCache() {
		super.initCache();
		
		// Both casts must hold: the hosting activity must be a BasePanoramaActivity whose cache is
		// a UserMeResponseCache, or initCache throws ClassCastException.
		BasePanoramaActivity myActivity = (BasePanoramaActivity) mActivity;
		mResponseCache = (UserMeResponseCache)myActivity.getServerResponseCache();

		// The container is built from mResponseCache, so it must be created after the cache field
		// is set.
		mResponseCacheContainer = new GenericServerResponseCacheContainer(mResponseCache, mOnCachedResponseUpdate);
		mResponseCacheContainer.onCreate(mContext);
	}
	
	@Override
	protected void loadData() {
		super.loadData();
		
		// getResponse(0) may return null when nothing is cached yet; the tab is then drawn only
		// when the listener later reports an update for id 0.
		GetUserMeAttributesResponseMsg msgResponse = ((GetUserMeAttributesResponseMsg)
						mResponseCache.getResponse(0));
		if ( msgResponse != null ) {
			onUserMeAttributesResponse(msgResponse);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Release the resources of the response-cache container.
		if ( mResponseCacheContainer != null ) {
			mResponseCacheContainer.onDestroy(mContext);
		}
	}

	private void onUserMeAttributesResponse(BaseRemoteResponseMsg msgResponse) {

		GetUserMeAttributesResponseMsg msgResponseActual = (GetUserMeAttributesResponseMsg) msgResponse;
		HashMap<String, WebTabsMsgElement> mapTabIdToTabInfo = msgResponseActual
				.getWebTabs();
		// The tab is looked up by this fragment's module key, and whatever the map holds for it,
		// null included, is passed to showWebTab.
		WebTabsMsgElement wtme = mapTabIdToTabInfo.get(mstrModuleKey);

		showWebTab(wtme);
	}
	
	private void onUserMeAttributesError(BaseRemoteResponseMsg msgResponse) {
	}
	
    private GenericServerResponseCacheContainer.OnCachedResponseUpdate mOnCachedResponseUpdate = new 
    		GenericServerResponseCacheContainer.OnCachedResponseUpdate() {
	
		@Override
		public void onResponseUpdated(String strResponseCacheId,
				int nResponseId) {
			
			BaseRemoteMsg msgResponse;
			// Only id 0, the user attributes response, is acted on; other ids, and an id whose
			// cached response is null, are ignored.
			msgResponse = mResponseCache.getResponseNoReload(nResponseId);

			if ( msgResponse != null ) {
				switch (nResponseId) {
				case 0:
					onUserMeAttributesResponse((BaseRemoteResponseMsg) msgResponse);
					break;
				default:
					break;
				}
			}
		}
		@Override
		public void onResponseError(String strResponseCacheId, int nResponseId) {
			
			BaseRemoteMsg msgResponse;
			// Errors are forwarded only for id 0, and only while a response for it is still
			// cached.
			msgResponse = mResponseCache.getResponseNoReload(nResponseId);
			
			if ( msgResponse != null ) {
				switch (nResponseId) {
				case 0:
					onUserMeAttributesError((BaseRemoteResponseMsg) msgResponse);
					break;
				default:
					break;
				}
			}
		}
		
	};
	
}
