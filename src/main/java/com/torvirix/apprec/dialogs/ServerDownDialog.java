/*
 * Builds an error AlertDialog for when the server cannot be reached. The message and whether an
 * "ignore" button is offered come from the arguments bundle, and an empty message is replaced by a
 * network-connection error text that includes the app name. Each button dismisses the dialog and
 * then reports the choice to the hosting BaseActivity through onDialogEvent.
 */
package com.torvirix.apprec.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;

public class ServerDownDialog extends DialogFragment {

	public static final String MODULE_NAME = "ServerDownDialogFragment";
	
//-----------------------------------------------------------------------------
	public static final int ID_DIALOG_SERVER_DOWN = 0;

	private static final String BUNDLE_KEY_MESSAGE = "message";
	private static final String BUNDLE_KEY_ALLOW_IGNORE = "allow_ignore";

	/**
	 * Set in onCreateDialog; the click listener relies on it being assigned before any button is
	 * pressed.
	 */
	private BaseActivity mActivity;

//-----------------------------------------------------------------------------
public static ServerDownDialog newInstance(String strMessage, boolean bAllowIgnore) {

	Bundle bundleArguments = new Bundle();
	bundleArguments.putString(BUNDLE_KEY_MESSAGE, strMessage);
	bundleArguments.putBoolean(BUNDLE_KEY_ALLOW_IGNORE, bAllowIgnore);
	
	ServerDownDialog dlgServerDown = new ServerDownDialog();
	dlgServerDown.setArguments(bundleArguments);
	
	return (dlgServerDown);
}
	
//-----------------------------------------------------------------------------	
@Override
public Dialog onCreateDialog(Bundle savedInstanceState) {

	Bundle bundleArguments = getArguments();
	String strMessage = bundleArguments.getString(BUNDLE_KEY_MESSAGE);
	// getBoolean yields false when the key is absent, so no ignore button is shown in that case.
	boolean bAllowIgnore = bundleArguments.getBoolean(BUNDLE_KEY_ALLOW_IGNORE);
	
	//----------------------------------------------------------------------
	mActivity =  ((BaseActivity) getActivity());
		
	AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
	builder.setTitle(R.string.word_error);

	// TextUtils.isEmpty treats both null and "" as empty, so either falls back to the resource
	// text with the app name filled in.
	if ( TextUtils.isEmpty(strMessage) ) {
		Resources res = getResources();
		String strAppName = res.getString(R.string.app_name);
		strMessage = res.getString(R.string.error_need_active_network_connection, strAppName);
	}
	builder.setMessage(strMessage);

	
	// BUTTON_POSITIVE can only reach the listener when this button was added.
	if ( (bAllowIgnore == true) ) {
		builder.setPositiveButton(R.string.word_ignore, mOnClickListener);
	}
	
	// Quit is always offered, so the user can leave even when ignoring is not allowed.
	builder.setNegativeButton(R.string.word_quit, mOnClickListener);
	return (builder.create());
	
} //.onCreateDialog

//-----------------------------------------------------------------------------
private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
	public void onClick(DialogInterface dialog, int which) {
		
		// Only the positive and negative buttons are handled; any other value of which does
		// nothing.
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				dismiss();
				
				mActivity.onDialogEvent(7, null);  //7: ignore server-down
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				dismiss();		
				
				mActivity.onDialogEvent(8, null);  //8: quit on server-down
				break;
		} //.switch
		
	} //onClick
}; //.mOnClickListener

//-----------------------------------------------------------------------------
} //ServerDownDialog
