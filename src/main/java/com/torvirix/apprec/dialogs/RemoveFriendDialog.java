/*
 * Asks the user to confirm removing a friend and, if confirmed, sends a remove-follower request
 * for the current user and that friend. newInstance stores the user id and the friend as a
 * parcelable, and processInvocationArguments restores them. setupWidgets then uses the friend's
 * nickname and avatar URL for the message and icon. Tapping remove shows the progress bar,
 * disables both buttons and starts the request through GenericController.fetch. Both the success
 * and error callbacks dismiss the dialog; only success then calls
 * GenericPersonsGridContainer.broadcastRemoveMeFromPeer with the friend's id. Cancel only
 * dismisses.
 */
package com.torvirix.apprec.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.model.UserParcelable;
import com.torvirix.apprec.msgs.reqs.RemoveFollowerRequestMsg;
import com.torvirix.common.GenericController;
import com.torvirix.common.TiBaseDialog;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.GenericPersonsGridContainer;
import com.torvirix.common.view.RemoteImageView;

public class RemoveFriendDialog extends TiBaseDialog {
	public static final String MODULE_NAME = "dlg_remove_friend";
	
	public static final String BUNDLE_KEY_USER_ID = "user_id";

	public static final String BUNDLE_KEY_FRIEND = "friend";
	public static final String BUNDLE_KEY_FRIEND_USER_ID = "friend_user_id";
	public static final String BUNDLE_KEY_FRIEND_NAME = "friend_name";
	public static final String BUNDLE_KEY_FRIEND_URL_ICON = "friend_url_icon";
	
	/**
	 * Id of the current user; sent as the first argument of the removal request.
	 */
	private String mstrUserId;

	/**
	 * The friend being removed, restored from the arguments; its nickname, avatar URL and user id
	 * are all read later.
	 */
	private UserParcelable mFriend;

	/**
	 * Kept as a field so the click handler can make it visible once the request starts.
	 */
	private ProgressBar mProgressBar;

//-----------------------------------------------------------------------------
	public RemoveFriendDialog() {
		super(MODULE_NAME);
	}
	
//-----------------------------------------------------------------------------
@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Set in onCreate so the frameless style and app theme are in place before the dialog is
	// created.
	setStyle(STYLE_NO_FRAME, R.style.Theme_ApprecDialog);
}

//-----------------------------------------------------------------------------
public static RemoveFriendDialog newInstance(
	String strUserId, UserParcelable friend)
{
	RemoveFriendDialog dlgRemoveFriend =
		new RemoveFriendDialog();
	
	Bundle bundleArguments = new Bundle();
	bundleArguments.putString(BUNDLE_KEY_USER_ID, strUserId);
	// The friend is stored as a parcelable so the whole object survives fragment re-creation along
	// with the arguments.
	bundleArguments.putParcelable(BUNDLE_KEY_FRIEND, friend);
	dlgRemoveFriend.setArguments(bundleArguments);
	return (dlgRemoveFriend);
}
	
//-----------------------------------------------------------------------------
@Override
protected View setupGenericWidgets(LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState)
{

	View viewRoot = inflater.inflate(R.layout.nui_popup_remove_friend, container, false);  //pay attention to -false-
	return (viewRoot);
	
} //setupGenericWidgets

//-----------------------------------------------------------------------------
@Override
protected void processInvocationArguments(Bundle bundleArguments) {
	
	mstrUserId = bundleArguments.getString(BUNDLE_KEY_USER_ID);
	// getParcelable returns the stored object type, so it must be cast back to UserParcelable.
	mFriend = (UserParcelable) bundleArguments.getParcelable(BUNDLE_KEY_FRIEND);
}
	
//-----------------------------------------------------------------------------
@Override
protected void setupWindow(Window window) {

	final int WIDTH_FILL_PARENT = ViewGroup.LayoutParams.FILL_PARENT;
	final int HEIGHT_TO_FIT = ViewGroup.LayoutParams.WRAP_CONTENT;

	// Full-width, content-height window; 0.30f is the value given to setDimensionsAndDim for
	// dimming.
	setDimensionsAndDim(window, WIDTH_FILL_PARENT, HEIGHT_TO_FIT, 0.30f);
}


//-----------------------------------------------------------------------------
@Override
protected void setupWidgets(Bundle savedInstanceState) {

	final Resources res = mContext.getResources();
	
	//-----------------------------------------------------------------------------
	String strFriendNickname = mFriend.getNickname();
	// mFriend is dereferenced here without a check, so newInstance must be given a non-null
	// friend.
	String strFriendUrlAvatar = mFriend.getUrlAvatar();
	
	//-----------------------------------------------------------------------------
	View panelTopUserPeer = (View) findViewById(R.id.panel_user_icon);
		
	RemoteImageView rivUserIcon = (RemoteImageView) panelTopUserPeer.findViewById(R.id.img_person);
	// The "usr_" prefix and the grey user drawable are passed to the image view together with the
	// avatar URL.
	rivUserIcon.setImageUrl(R.drawable.some_user_grey, strFriendUrlAvatar, "usr_");

	// A ViewStub replaces itself with its layout when inflated, so a later lookup by this id
	// returns null. The check keeps a repeated setup from inflating the overlay twice.
	final ViewStub stub = (ViewStub) panelTopUserPeer.findViewById(R.id.stub_rnd_overlay);
	if (stub != null) {
		stub.setLayoutResource(R.layout.nui_include_rnd_img_overlay);
		stub.inflate();
	}


	//---------------------------------------------------------------------
	String strRemoveMessage = res.getString(R.string.label_remove_user, strFriendNickname);
		
	TextView labelMessage = (TextView) findViewById(R.id.label_message);
	labelMessage.setText(strRemoveMessage);
	
	//---------------------------------------------------------------------
	mProgressBar = (ProgressBar) findViewById(R.id.pbar);
	// INVISIBLE rather than GONE keeps the bar's space reserved, so showing it later does not
	// shift the layout.
	mProgressBar.setVisibility(View.INVISIBLE);
	
	//---------------------------------------------------------------------
	View tvRemove = findViewById(R.id.tv_remove);
	tvRemove.setOnClickListener(mOnClickListener);

	View tvCancel = findViewById(R.id.tv_cancel);
	// Remove and cancel share one listener that dispatches on view id.
	tvCancel.setOnClickListener(mOnClickListener);
	
} //setupWidgets

//-----------------------------------------------------------------------------
private View.OnClickListener mOnClickListener = new View.OnClickListener() {
    public void onClick(View v) {
		
		final int id = v.getId();

		if ( (id == R.id.tv_remove) ){

			// The progress bar signals that the request is under way.
			mProgressBar.setVisibility(View.VISIBLE);
			
			// Both buttons are disabled while the request is in flight, so it cannot be sent twice
			// or cancelled midway.
			setDialogButtonButtons(R.id.tv_cancel, false);
			setDialogButtonButtons(R.id.tv_remove, false);
			
			//---------------------------------------------------------------------
			String strFriendUserId = mFriend.getUserId();
			RemoveFollowerRequestMsg msgRequest = new RemoveFollowerRequestMsg(mstrUserId, strFriendUserId);
			// The request is passed as its base type, and the outcome arrives in
			// mOnRemoveFollowerResponse.
			GenericController.fetch(mContext, mActivity, null, (BaseRemoteRequestMsg) msgRequest, mOnRemoveFollowerResponse);
			
		}
		else if ( (id == R.id.tv_cancel) ) {
			dismiss();
		}
		
	} //onClick
};

//-----------------------------------------------------------------------------
private GenericController.OnFetchResponse mOnRemoveFollowerResponse = new GenericController.OnFetchResponse() {
	@Override
	public void onResponse(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
		
		// The dialog closes first, then the friend's id is broadcast using mContext.
		dismiss();
		
		String strPeerUserId = mFriend.getUserId();
		GenericPersonsGridContainer.broadcastRemoveMeFromPeer(mContext, strPeerUserId);
	}
	
//-----------------------------------------------------------------------------
	@Override
	public void onError(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {

		// On error the dialog closes without removing anything locally and without showing a
		// message.
		dismiss();
	}
};

//-----------------------------------------------------------------------------
private void setDialogButtonButtons(int btnRes, boolean bstate) {
	findViewById(btnRes).setEnabled(false);
}

//-----------------------------------------------------------------------------
} //RemoveFriendDialog
