/*
 * DialogFragment callbacks drive the subclass hooks in a fixed order: the host is stored on
 * attach, arguments are handled on create, the root is inflated in onCreateView, and the window
 * and widgets are set up once the activity is created. Fields filled in these callbacks are
 * cleared again in onDestroyView and onDetach, so findViewById, getContext and runOnUiThread give
 * null or do nothing outside those spans.
 */
package com.torvirix.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.torvirix.common.util.TiLog;

/**
 * Base popup. The subclass reads its arguments in processInvocationArguments(), inflates its root
 * in setupGenericWidgets(), sizes the window in setupWindow() and wires its views in
 * setupWidgets(). The last two run once the dialog holds the root view.
 */
public abstract class TiBaseDialog extends DialogFragment
{
	// Members
	///////////////////////////////////////////////////////////
	protected TiBaseActivity mActivity;
	protected Context mContext;
	protected View mviewRoot;
	protected String mstrModuleName;

	// Constants
	///////////////////////////////////////////////////////////
	private static final String MODULE_NAME = "TiBaseDialog";
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

	public TiBaseDialog(String strModuleName)
	{
		super();
		mstrModuleName = strModuleName;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mContext = activity;
		// Throws ClassCastException when the host activity is not a TiBaseActivity.
		mActivity = (TiBaseActivity)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onCreate(): ENTER %s", mstrModuleName);

		Bundle bundleArguments = this.getArguments();
		// With no arguments bundle set, processInvocationArguments is not called at all.
		if ( bundleArguments != null )
			this.processInvocationArguments(bundleArguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Stored before returning so that findViewById already works from setupWidgets onwards.
		mviewRoot = this.setupGenericWidgets(inflater, container, savedInstanceState);
		return mviewRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		// The dialog takes the root view here, so the window is sized after it.
		super.onActivityCreated(savedInstanceState);

		Dialog dialog = getDialog();
		// getDialog() is null when the fragment is not shown as a dialog; then only window sizing
		// is skipped and setupWidgets still runs.
		if ( dialog != null )
			this.setupWindow(dialog.getWindow());

		this.setupWidgets(savedInstanceState);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// After this, findViewById returns null instead of searching a discarded view tree.
		mviewRoot = null;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Once detached, getContext returns null and runOnUiThread drops its runnable.
		mContext = null;
		mActivity = null;
	}

	protected void processInvocationArguments(Bundle bundleArguments)
	{
	}

	protected abstract View setupGenericWidgets(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	protected abstract void setupWindow(Window window);

	protected abstract void setupWidgets(Bundle savedInstanceState);

	public View findViewById(int nId)
	{
		return ( mviewRoot != null ) ? mviewRoot.findViewById(nId) : null;
	}

	/**
	 * @return The hosting activity, null while the dialog is not attached.
	 */
	public Context getContext()
	{
		return mContext;
	}

	public void runOnUiThread(Runnable runnable)
	{
		// A runnable posted while detached is dropped, not queued for later.
		if ( mActivity != null )
			mActivity.runOnUiThread(runnable);
	}

	public void setDimensions(Window window, int nWidth, int nHeight)
	{
		window.setLayout(nWidth, nHeight);
	}

	public void setDimensionsAndDim(Window window, int nWidth, int nHeight, float fDimAmount)
	{
		window.setLayout(nWidth, nHeight);

		WindowManager.LayoutParams lp = window.getAttributes();
		// dimAmount ranges from 0, no dimming, to 1, fully dark; it only takes effect with
		// FLAG_DIM_BEHIND set below.
		lp.dimAmount = fDimAmount;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	public void showPopup(FragmentManager fm, String strTag)
	{
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "showPopup(): %s strTag=%s", mstrModuleName, strTag);
		// show() commits a transaction adding this fragment under strTag; the lifecycle hooks
		// above run after that.
		show(fm, strTag);
	}
}
