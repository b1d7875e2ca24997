/*
 * Shows a row of app actions: launch, send, share, hide and uninstall. getView inflates the row,
 * and updateView attaches the same click listener to all five action views.
 */
package com.torvirix.apprec.glev;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;

public class LocalAppToolsGLEV extends BaseGLEV {

	private View.OnClickListener mOnClickListener;
	
	public LocalAppToolsGLEV(Context context, BaseActivity activity, int resId, View.OnClickListener ol) {
		super(context,activity, resId);
		mOnClickListener = ol;
		mtype = GLEV_LOCAL_APPS_TOOLS;
	}	
	
	@Override
	public View getView(LayoutInflater inflater, AdapterView<?> parent) {
		// The layout root must be a ViewGroup for this cast to succeed.
		ViewGroup view = (ViewGroup) inflater.inflate(mresId, parent, false);		
		return view;
	}	

	@Override
	public void updateView(int index, View view) {
		
		// All five views share one listener, so the listener must tell them apart from the clicked
		// view. Each id must exist in the inflated layout, because findViewById returns null
		// otherwise and the setOnClickListener call then fails.
		View viewActLaunch = view.findViewById(R.id.rl_act_launch);
		viewActLaunch.setOnClickListener(mOnClickListener);
		
		View viewActSend = view.findViewById(R.id.rl_act_send);
		viewActSend.setOnClickListener(mOnClickListener);
		
		View viewActShare = view.findViewById(R.id.rl_act_share);
		viewActShare.setOnClickListener(mOnClickListener);
		
		View viewActHide = view.findViewById(R.id.rl_act_hide);
		viewActHide.setOnClickListener(mOnClickListener);		
		
		View viewActUninstall = view.findViewById(R.id.rl_act_uninstall);
		viewActUninstall.setOnClickListener(mOnClickListener);
	}
}
