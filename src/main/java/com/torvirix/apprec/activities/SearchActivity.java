package com.torvirix.apprec.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;

import com.torvirix.apprec.R;
import com.torvirix.apprec.fragments.SearchWebFragment;
import com.torvirix.apprec.model.AnalyticsIds;
import com.torvirix.common.http.HttpPostHelper;
import com.torvirix.common.util.TiLog;

/**
 * Search screen: the server's search page in a SearchWebFragment, driven by the query box of the
 * top menu bar. Started from the menu, the search widgets and the search shortcut; a page's
 * SearchIfc.search reaches onQuery.
 */
public class SearchActivity
		extends BaseScreenActivity {

	//---------------------------------------------------------------------------------------//
	// CONSTANTS 
	//---------------------------------------------------------------------------------------//

	// Module Name
	public static final String MODULE_NAME = "SearchActivity";

	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

	// Search page on the server; the fragment appends "&q=" and "&context=" to it.
	private static final String DEFAULT_ENDPOINT_SEARCH = "/m/search/index";

	//---------------------------------------------------------------------------------------//
	// INSTANCE VARIABLES 
	//---------------------------------------------------------------------------------------//

	// Query given by the launching intent, searched once the page fragment is up
	private String mstrInitialQuery;

	//---------------------------------------------------------------------------------------//
	// SERVER CONTEXT 
	//---------------------------------------------------------------------------------------//

	@Override
	public String getScreenNameForServerContext () {
		return "ID_SCREEN_SEARCH"; }

	//---------------------------------------------------------------------------------------//
	// CONSTRUCTOR METHODS
	//---------------------------------------------------------------------------------------//

	public SearchActivity () {
		super(MODULE_NAME); }

	//---------------------------------------------------------------------------------------//
	// DYNAMIC INITIALIZATION METHOD
	//---------------------------------------------------------------------------------------//

	@Override
	protected void processInvocationArguments (
			String strAction,
			Bundle bundleArguments) {
		super.processInvocationArguments(
				strAction,
				bundleArguments);
		// "query" is also SearchManager.QUERY, so a search intent's query is read the same way.
		if (bundleArguments != null) {
			mstrInitialQuery = bundleArguments.getString("query"); }
		// The search shortcut starts a bare ACTION_SEARCH: the search box of the menu bar is shown.
		if (Intent.ACTION_SEARCH.equals(strAction) && mnMenuBarSelection == MENU_STATE_HIDDEN) {
			mnMenuBarSelection = MENU_STATE_SEARCH; }
		return; }

	private void createSearchFragment () {

		// look for the fragment, restored after recreation
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.panel_top_content);
		if (fragment == null) {

			// create the fragment
			String strUrlSearch = HttpPostHelper.getServerName(this) + DEFAULT_ENDPOINT_SEARCH
					+ "?uid=" + Uri.encode(mUserMe.getUserId());
			fragment = SearchWebFragment.newInstance(CONTEXT_NAME_TAB_SEARCH, mstrServerContext, strUrlSearch);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.panel_top_content, fragment, TAG_CURRENT_PRIMARY_FRAGMENT);
			ft.commit(); }

		return; }

	//---------------------------------------------------------------------------------------//
	// ABSTRACT METHOD IMPLEMENTATIONS
	//---------------------------------------------------------------------------------------//
	
	@Override
	protected void preInflate () {
		initialize(R.layout.nui_fragment_container_activity);
		return; }

	@Override
	protected void postInflate () {
		createSearchFragment();
		return; }

	//---------------------------------------------------------------------------------------//
	// ACTIVITY HOOKS 
	//---------------------------------------------------------------------------------------//

	@Override
	public void onStartSafe () {
		super.onStartSafe();

		// track analytics screen view
		AnalyticsIds.sendScreenView(this, null);

		return; }

	@Override
	protected void onResumeFragmentsSafe () {
		super.onResumeFragmentsSafe();

		// The launching query is searched after the fragment has resumed and loaded its page, so
		// the search is not replaced by that first load.
		if (!TextUtils.isEmpty(mstrInitialQuery)) {
			final String strQuery = mstrInitialQuery;
			mstrInitialQuery = null;
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					onQuery(strQuery, mstrServerContext);
				}
			}); }

		return; }

	//---------------------------------------------------------------------------------------//
	// SEARCH
	//---------------------------------------------------------------------------------------//

	/** Puts the query into the query box and searches it with the given server context. */
	public void onQuery (
			String strQuery,
			String strServerContext) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onQuery(): strQuery=%s", strQuery);
		SearchWebFragment fragment = (SearchWebFragment) getSupportFragmentManager().findFragmentByTag(TAG_CURRENT_PRIMARY_FRAGMENT);
		fragment.onQuery(strQuery, strServerContext);
		return; }
}
