/*
 * Base fragment that turns Android lifecycle callbacks into a fixed order of subclass hooks and
 * tracks whether it was just created and whether it is visible. onCreate reads the "_module_id"
 * key from the arguments and, on recreation, from saved state. onActivityCreated calls
 * setupWidgets. The final onResume calls onResume(boolean) and then loadData, but loadData runs
 * only before the first onPause after creation, because onPause clears both flags. The host
 * activity is held from onAttach to onDetach and is used for UI-thread posting and for forwarding
 * scroll events.
 */
package com.torvirix.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.torvirix.common.util.TiLog;
import com.torvirix.common.util.Versioning;

import org.acra.ACRA;

public abstract class TiBaseFragment extends Fragment
{
	// Members
	///////////////////////////////////////////////////////////
	protected TiBaseActivity mActivity;
	protected Context mContext;
	protected boolean mbIsFirstTimeCreated;
	protected boolean mbJustCreated;
	protected boolean mbIsActive;
	protected String mstrModuleKey;

	// Constants
	///////////////////////////////////////////////////////////
	private static final String MODULE_NAME = "TiBaseFragment";
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	
	public TiBaseFragment()
	{
		super();
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "TiBaseFragment(): Instantiating strClassName=%s",
			this.getClass().getSimpleName());
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mContext = activity;
		// The cast assumes the host is a TiBaseActivity; any other host activity throws
		// ClassCastException here.
		mActivity = (TiBaseActivity)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Arguments are processed before saved state, so a module key restored from saved state
		// overrides the one taken from the arguments.
		Bundle bundleArguments = this.getArguments();
		if ( bundleArguments != null )
			this.processInvocationArguments(bundleArguments);
		
		if ( savedInstanceState != null )
		{
			// A non-null bundle means the system recreated this fragment, so it is not the first
			// creation.
			mbIsFirstTimeCreated = false;
			this.onRestoreInstanceStateDuringOnCreate(savedInstanceState);
		} else {
			mbIsFirstTimeCreated = true;
		}

		// Stays true until the next onPause, so the first onResume after onCreate also calls
		// loadData.
		mbJustCreated = true;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mbIsActive = true;
		this.setupWidgets(savedInstanceState);
	}
	
	/**
	 * Subclasses hook in through onResume(boolean); any exception from that hook or from loadData
	 * is reported silently through ACRA instead of propagating.
	 */
	@Override
	public final void onResume()
	{
		super.onResume();
		try
		{
			mbIsActive = true;
			// The hook runs before loadData, so it can prepare state that loadData reads.
			this.onResume(mbJustCreated);
			if ( mbJustCreated )
				this.loadData();
		}
		catch (Exception exception)
		{
			ACRA.getErrorReporter().handleSilentException(exception);
		}
	}
	
	public void onResume(boolean bJustCreated)
	{
		
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		mbIsActive = false;
		mbJustCreated = false;
	}
	
	@Override
	public void onDetach()
	{
		super.onDetach();
		// After detach, runOnUiThread and onScrollContent see null here and do nothing.
		mContext = null;
		mActivity = null;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
	    super.onSaveInstanceState(outState);
		// The same key is read back by onRestoreInstanceStateDuringOnCreate and by
		// processInvocationArguments.
		outState.putString("_module_id", mstrModuleKey);
	}
	
	public void onRestoreInstanceStateDuringOnCreate(Bundle savedInstanceState)
	{
	    mstrModuleKey = savedInstanceState.getString("_module_id");
	}
	
	@Override
	public void onActivityResult(int nRequestCode, int nResultCode, Intent data)
	{
		super.onActivityResult(nRequestCode, nResultCode, data);
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onActivityResult(): ENTERING - nRequestCode=%d nResultCode=%d data=%s",
			nRequestCode, nResultCode, Versioning.dumpObject(data));
	}
	
	protected abstract void setupWidgets(Bundle savedInstanceState);
	protected abstract void loadData();
	
	protected void processInvocationArguments(Bundle bundleArguments)
	{
		if ( bundleArguments != null )
		{
			mstrModuleKey = bundleArguments.getString("_module_id");
		}
	}
	
	/**
	 * Returns null instead of throwing when the fragment's view has not been created yet or has
	 * been destroyed.
	 */
	public View findViewById(int nId)
	{
		View view = this.getView();
		return ( view != null ) ? view.findViewById(nId) : null;
	}
	
	public void onDialogEvent(int nEventCode, Bundle bundleArguments)
	{
		
	}
	
	/**
	 * The runnable is dropped without running when no activity is attached.
	 */
	protected void runOnUiThread(Runnable runnable)
	{
		if ( mActivity != null )
			mActivity.runOnUiThread(runnable);
	}
	
	public boolean getIsActive()
	{
		return mbIsActive;
	}
	
	public String getModuleKey()
	{
		return mstrModuleKey;
	}
	
	public boolean onBackKeyDown()
	{
		return false;
	}
	
	@Override
	public String toString()
	{
		// Falls back to Object's class-and-hash form when the module key is null or empty.
		return ( !TextUtils.isEmpty(mstrModuleKey) ) ? mstrModuleKey : super.toString();
	}
	
	public void onScrollContent(int l, int t, int oldl, int oldt)
	{
		if ( mActivity != null )
			mActivity.onScrollContent(l, t, oldl, oldt);
	}
}
