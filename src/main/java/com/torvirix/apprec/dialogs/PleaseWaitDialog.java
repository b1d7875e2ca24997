/*
 * A fixed-size "please wait" popup. setupWindow sizes the window from two dimension resources,
 * setupGenericWidgets inflates a static layout, and newInstance attaches an empty arguments
 * Bundle.
 */
package com.torvirix.apprec.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.torvirix.apprec.R;

public class PleaseWaitDialog extends BaseDialog {

	private static final int	LOG_BITMASK = 190;

	public static final String	MODULE_NAME = "PleaseWaitDialog";


	public PleaseWaitDialog() {
		super(MODULE_NAME);
	}
	public static PleaseWaitDialog newInstance() {

		PleaseWaitDialog	fragment = new PleaseWaitDialog();

		Bundle bundleArguments = new Bundle();
		fragment.setArguments(bundleArguments);

		return fragment;
	}
	@Override
	protected void setupWindow(Window window) {

		int		nWidth, nHeight;
		Resources	res;

		res = getResources();

		// getDimensionPixelSize converts the dimensions to whole pixels for the current screen
		// density, so the popup keeps the same physical size on different screens.
		nWidth = res.getDimensionPixelSize(R.dimen.width_popup_please_wait);
		nHeight = res.getDimensionPixelSize(R.dimen.height_popup_please_wait);

		setDimensions(window, nWidth, nHeight);
	}
	@Override
	protected View setupGenericWidgets(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View	viewRoot;

		viewRoot = (View)inflater.inflate(R.layout.nui_popup_please_wait, container, false);

		return viewRoot;
	}
	/**
	 * Nothing to bind; the inflated layout is shown as it is.
	 */
	@Override
	protected void setupWidgets(Bundle savedInstanceState) {
	}
}
