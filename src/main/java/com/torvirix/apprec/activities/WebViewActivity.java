/*
 * Shows one web page in a GenericWebFragment, with the URL and display options taken from the
 * invocation arguments. processInvocationArguments stores the URL, a scrollbar flag that defaults
 * to true and a screenshot flag that defaults to false; after preInflate sets the container
 * layout, postInflate adds the fragment, and onStartSafe reports a screen view labelled with the
 * URL. The protected constructor lets subclasses pass their own module name.
 */
package com.torvirix.apprec.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.torvirix.apprec.R;
import com.torvirix.apprec.fragments.GenericWebFragment;
import com.torvirix.apprec.model.AnalyticsIds;

public class WebViewActivity
		extends BaseScreenActivity {

	//---------------------------------------------------------------------------------------//
	// CONSTANTS 
	//---------------------------------------------------------------------------------------//

	// Module Name
	public static final String MODULE_NAME = "WebViewActivity";

	//---------------------------------------------------------------------------------------//
	// INSTANCE VARIABLES 
	//---------------------------------------------------------------------------------------//

	// Web URL
	protected String mstrUrlInitial;

	// Appearance
	protected boolean mbScrollbarsOn;
	
	// Screenshot
	protected boolean mbSendScreenshot;

	//---------------------------------------------------------------------------------------//
	// SERVER CONTEXT 
	//---------------------------------------------------------------------------------------//

	@Override
	public String getScreenNameForServerContext () {
		return "ID_SCREEN_WEB"; }

	//---------------------------------------------------------------------------------------//
	// CONSTRUCTOR METHODS
	//---------------------------------------------------------------------------------------//

	public WebViewActivity () {
		super(MODULE_NAME); }

	/**
	 * For subclasses, which get the same argument handling and fragment setup under another module
	 * name.
	 */
	protected WebViewActivity (
			String strModName) {
		super(strModName); }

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
		// A null bundle leaves the URL null and both flags false, not the defaults given to
		// getBoolean.
		if (bundleArguments != null) {
			mstrUrlInitial = bundleArguments.getString("_url");
			mbScrollbarsOn = bundleArguments.getBoolean("_scrollbars_on", true);
			mbSendScreenshot = bundleArguments.getBoolean("_screenshot_on", false); }
		return; }
	
	private void createWebFragment() {

		// look for the fragment
		FragmentManager fm = getSupportFragmentManager();
		// When the container already holds a fragment, for example one the fragment manager
		// restored along with the activity, no second web fragment is added on top of it.
		Fragment fragment = fm.findFragmentById(R.id.panel_top_content);
		if (fragment == null) {

			// create the fragment
			fragment = GenericWebFragment.newInstance("ID_WEB", mstrUrlInitial, mbScrollbarsOn, mbSendScreenshot);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.panel_top_content, fragment, "primary_fragment");
			// The commit is scheduled, not run at once, so the fragment is not yet attached when
			// postInflate returns.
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
		
		// setup fragment container
		createWebFragment();

		return; }
	
	//---------------------------------------------------------------------------------------//
	// ACTIVITY HOOKS 
	//---------------------------------------------------------------------------------------//

	@Override
	public void onStartSafe () {
		// Each start of the activity sends one screen view, labelled with the initial URL rather
		// than the page currently shown.
		super.onStartSafe();
		
		// track analytics screen view
		AnalyticsIds.sendScreenView(this, mstrUrlInitial);

		return; }
}
