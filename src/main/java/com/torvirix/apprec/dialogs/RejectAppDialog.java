/*
 * Lets the user reject a recommended app by choosing one of three reasons and reports that choice
 * to the hosting activity. newInstance packs the app's name, package name and icon URL into the
 * arguments, and processInvocationArguments reads them back into fields. setupWidgets then shows
 * the name and icon, sets the content layout and attaches one listener to the three reason
 * buttons. A tap on a reason sends the package name and a reason code to the activity's
 * onDialogEvent with event id 0. Any tap on one of the three buttons then dismisses the dialog.
 */
package com.torvirix.apprec.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.torvirix.apprec.R;

public class RejectAppDialog extends GenericDialog {
	
	public static final String MODULE_NAME = "dlg_reject_app";

	public static final String BUNDLE_KEY_APP_NAME = "app_name";
	public static final String BUNDLE_KEY_APP_PNAME = "app_pname";
	public static final String BUNDLE_KEY_APP_URL_ICON = "app_url_icon";
	
	/**
	 * Key under which rejectApp puts the reason code in the event bundle sent to the activity.
	 */
	public static final String BUNDLE_KEY_REASON_CODE = "reason_code";

	private String mstrAppName;
	private String mstrAppPackageName;
	private String mstrAppIconUrl;
	
//-----------------------------------------------------------------------------
	private static final int REASON_NOT_INTERESTED = 0;
	/**
	 * Reason codes 0 to 2 travel as plain ints in the event bundle; the click listener maps each
	 * button id to one of them.
	 */
	private static final int REASON_OFFENSIVE = 1;
	private static final int REASON_HAD_IT = 2;
	
//-----------------------------------------------------------------------------
	public RejectAppDialog() {
		super(MODULE_NAME);
	}
	
//-----------------------------------------------------------------------------
public static RejectAppDialog newInstance(String strAppName, String strAppPackageName, String strAppIconUrl) {
	RejectAppDialog dlgRejectApp =
		new RejectAppDialog();

	Bundle bundleArguments = new Bundle();
	bundleArguments.putString(BUNDLE_KEY_APP_NAME, strAppName);
	bundleArguments.putString(BUNDLE_KEY_APP_PNAME, strAppPackageName);
	bundleArguments.putString(BUNDLE_KEY_APP_URL_ICON, strAppIconUrl);
	// Fragment arguments are kept when the fragment is re-created, which is why the values go
	// through this bundle rather than through fields set directly.
	dlgRejectApp.setArguments(bundleArguments);
	return (dlgRejectApp);
}

//-----------------------------------------------------------------------------
@Override
protected void processInvocationArguments(Bundle bundleArguments) {
	// The base class handles the bundle first. The three strings read next are null for any key
	// that was not put in.
	super.processInvocationArguments(bundleArguments);
	
	mstrAppName = bundleArguments.getString(BUNDLE_KEY_APP_NAME);
	mstrAppPackageName = bundleArguments.getString(BUNDLE_KEY_APP_PNAME);
	mstrAppIconUrl = bundleArguments.getString(BUNDLE_KEY_APP_URL_ICON);
}
	
//-----------------------------------------------------------------------------
@Override
protected void setupWindow(Window window) {
	Resources res = mContext.getResources();

	// Width and height come from dimension resources, converted to whole pixels for the current
	// screen.
	int nWidth = res.getDimensionPixelSize(R.dimen.width_popup_reject_app);
	int nHeight = res.getDimensionPixelSize(R.dimen.height_popup_reject_app);
	
	// The close handler in mcallback dismisses the dialog, and its button handler does nothing.
	build(window, nWidth, nHeight, mcallback);
}
	
//-----------------------------------------------------------------------------
	private GenericDialog.OnClickCallback mcallback = new GenericDialog.OnClickCallback() {
		@Override
		public void onClickPopupClose() {
			dismiss();
		}
		
//-----------------------------------------------------------------------------
		@Override
		public void onClickButton(int nButtonId){
		}
		
	};

//-----------------------------------------------------------------------------
@Override
protected void setupWidgets(Bundle bundleArguments) {
	Resources res = mContext.getResources();
	
	//--------------------------------------------------------------------------
	setHumptyDumptyName(mstrAppName);
	setHumptyDumptyImage(R.drawable.some_app, mstrAppIconUrl, "app_"); 
	
	//----------------------------------------------------------------------
	String strTitle = res.getString(R.string.label_reject_app);
	setContentTitle(strTitle);

	// The content layout is set before the lookups below, which find the reason buttons.
	setContentLayoutId(R.layout.nui_popup_reject_app);
	
	//----------------------------------------------------------------------
	View viewNotInterested = findViewById(R.id.btn_not_interested);
	viewNotInterested.setOnClickListener(mOnClickListener);

	View viewOffensive = findViewById(R.id.btn_offensive);
	viewOffensive.setOnClickListener(mOnClickListener);

	View viewHadIt = findViewById(R.id.btn_had_it);
	viewHadIt.setOnClickListener(mOnClickListener);
	
} //setupWidgets

//-----------------------------------------------------------------------------
private View.OnClickListener mOnClickListener = new View.OnClickListener() {
    public void onClick(View v) {
		
		// The same listener serves all three reason buttons and branches on the clicked view's id.
		final int id = v.getId();
		
		if ( (id == R.id.btn_not_interested) ){
			rejectApp(REASON_NOT_INTERESTED);
			
		} else if ( (id == R.id.btn_offensive) ) {
			rejectApp(REASON_OFFENSIVE);
			
		} else if ( (id == R.id.btn_had_it) ) {
			rejectApp(REASON_HAD_IT);
			
		}
		
		// Dismissal runs after any reason has been reported, whichever of the three buttons was
		// tapped.
		dismiss();
	}
};

//-----------------------------------------------------------------------------
private void rejectApp(int nReasonCode) {
	// The host activity must implement GenericDialog.GenericDialogListener; any other activity
	// makes this cast throw ClassCastException.
	GenericDialog.GenericDialogListener callback = (GenericDialog.GenericDialogListener) mActivity;

	Bundle bundleArgument = new Bundle();
	bundleArgument.putString(BUNDLE_KEY_APP_PNAME, mstrAppPackageName);
	bundleArgument.putInt(BUNDLE_KEY_REASON_CODE, nReasonCode);
	// The bundle carries the app's package name and the reason code, for example REASON_OFFENSIVE
	// (1) when the offensive button was tapped.
	callback.onDialogEvent(0, bundleArgument);  //0: reject-app event
}

//-----------------------------------------------------------------------------
} //RejectAppDialog
