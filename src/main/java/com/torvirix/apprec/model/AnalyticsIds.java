/*
 * Sends screen and tab views to the analytics tracker. Names are built from fixed format
 * templates, and the URL is cut before its query or anchor. A tab view also sends a report request
 * to the server when the fragment has a non-empty server context; its response goes to an empty
 * callback.
 */
package com.torvirix.apprec.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.analytics.tracking.android.TiEasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.fragments.BaseFragment;
import com.torvirix.apprec.msgs.reqs.ReportWebTabViewedRequestMsg;
import com.torvirix.common.GenericController;

public class AnalyticsIds {

	/* Google Analytics IDs */
	private static final String ID_SCREEN_TEMPLATE = "SCREEN: %1$s %2$s"; 
	private static final String ID_TAB_TEMPLATE = "TAB: (%1$s) %2$s %3$s";

	private static final String QUERY_CHAR = "?";
	private static final String ANCHOR_CHAR = "#";	
	
	public static void sendScreenView(BaseActivity activity, String strUrl) {
		String strScreenName = activity.getScreenNameForServerContext();

		sendScreenView(strScreenName, strUrl);		
	}	

	public static void sendScreenView(String strScreenName, String strUrl) {
		// An empty or null URL leaves the URL slot empty, so the name still ends in the template's
		// space, e.g. "SCREEN: Main ".
		String strBaseUrl = "";
		if (!TextUtils.isEmpty(strUrl)) {
			strBaseUrl = extractBaseUrl(strUrl);
		}	
		Tracker tracker = TiEasyTracker.getTracker();
		tracker.sendView(String.format(ID_SCREEN_TEMPLATE, strScreenName, strBaseUrl));
	}
	
	public static void sendTabView(String strUserId, BaseFragment fragment, String strUrl) {
		BaseActivity activity = (BaseActivity)fragment.getActivity();
		Context context = activity;		
		
		String strScreenName = activity.getScreenNameForServerContext(); 
		String strTabName = fragment.getModuleKey();
		
		String strServerContext = fragment.getServerContext();

		String strBaseUrl = "";
		if (!TextUtils.isEmpty(strUrl)) {
			strBaseUrl = extractBaseUrl(strUrl);
		}
		
		Tracker tracker = TiEasyTracker.getTracker();
		tracker.sendView(String.format(ID_TAB_TEMPLATE, 
				strScreenName, strTabName, strBaseUrl));

		// The server report is skipped when there is no server context; the analytics view above
		// is sent either way.
		if (!TextUtils.isEmpty(strServerContext)) {
			ReportWebTabViewedRequestMsg msgRequest = 
				new ReportWebTabViewedRequestMsg(strUserId, strServerContext); 
			GenericController.fetch(context, null, null, msgRequest, BaseActivity.sEmptyOnFetchResponse);
		}
	}
	
	public static void sendEvent(String strScreenName, String strAction, String strServerContext) {
		Tracker tracker = TiEasyTracker.getTracker();
		// The event value is always 0.
		tracker.sendEvent(strScreenName, strAction, strServerContext, 0L);
	}
	
	/**
	 * Cuts at the first '?'; if there is no '?' or it sits at index 0, cuts at the first '#'
	 * instead. For example, "a/b?x=1#y" gives "a/b", "a/b#top" gives "a/b", and "?x#y" gives "?x".
	 * A URL with neither character, or null, comes back unchanged.
	 */
	private static String extractBaseUrl(String strUrl) {
		if (strUrl != null) {
			int nQueryIndex = strUrl.indexOf(QUERY_CHAR);
			if (nQueryIndex <= 0) {
				nQueryIndex = strUrl.indexOf(ANCHOR_CHAR);
			}	
			if (nQueryIndex >= 0) {
				strUrl = strUrl.substring(0, nQueryIndex);
			}
		}
		return strUrl;
	}
}
