/*
 * Peer web tab that reuses TabWebPanoramaFragment's cache handling and tab display, but reads the
 * tab map from the peer element of a PeerInfoResponseMsg. Response id 0 is both the response
 * loaded first and the only one whose updates are acted on.
 */
package com.torvirix.apprec.fragments;

import android.os.Bundle;

import com.torvirix.apprec.msgs.elements.PeerInfoMsgElement;
import com.torvirix.apprec.msgs.elements.WebTabsMsgElement;
import com.torvirix.apprec.msgs.resps.PeerInfoResponseMsg;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import java.util.HashMap;

public class TabUserPeerWebFragment extends TabWebPanoramaFragment {
	private static final String MODULE_NAME = "TabAppOverviewWebFragment";
    
    /**
     * Use this factory method to create a new instance
     */
	public static TabWebPanoramaFragment newInstance(String strModuleId, String strInitialUrl, boolean bScrollbarsOn) {
		// Keeps the base class's return type, so this static method hides the base factory while
		// still creating this subclass through newInstance_2.
		return newInstance_2(strModuleId, strInitialUrl, bScrollbarsOn);
	}

    /**
     * Use this factory method to create a new instance
     */
	public static TabUserPeerWebFragment newInstance_2(String strModuleId, String strInitialUrl, boolean bScrollbarsOn) {
        TabUserPeerWebFragment fragment = new TabUserPeerWebFragment();
        Bundle args = new Bundle();
        args.putString("_module_id", strModuleId);
        args.putString("_url", strInitialUrl);
        args.putBoolean("_scrollbars_on", bScrollbarsOn);
        fragment.setArguments(args);
        return fragment;
    }
    
    public TabUserPeerWebFragment() {
        // Required empty public constructor
    }

	@Override
	protected HashMap<String, WebTabsMsgElement> getTabIdToTabInfoMap(BaseRemoteResponseMsg msgResponse) {
		PeerInfoResponseMsg msgResponseActual = (PeerInfoResponseMsg) msgResponse;
		PeerInfoMsgElement pime = msgResponseActual.getPeer();
		// Unlike the base class, the map comes from the peer element and not from the response
		// itself.
		HashMap<String, WebTabsMsgElement> mapTabIdToTabInfo = pime
				.getWebTabs();
		return mapTabIdToTabInfo;
	}

	@Override
	protected BaseRemoteResponseMsg loadFirstResponse() {
		BaseRemoteResponseMsg msgResponse = 
				(BaseRemoteResponseMsg) 
					mResponseCache.getResponse(0);
		
		return msgResponse;
	}

	@Override
	protected BaseRemoteResponseMsg getResponseIfMine(int nResponseId) {
		BaseRemoteMsg msgResponse =
					mResponseCache.getResponseNoReload(nResponseId);
		// Returns null unless the id is 0 and a response is cached for it, so callers can treat
		// null as an event that is not for this fragment.
		if ( !(msgResponse != null && 
				nResponseId == 0) ) {
			msgResponse = null;
		}
		return (BaseRemoteResponseMsg) msgResponse;
	}

}
