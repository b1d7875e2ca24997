/*
 * Shows a fixed caption for a row header: getView inflates the layout and updateView writes the
 * caption given at construction into it.
 */
package com.torvirix.apprec.glev;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.torvirix.apprec.activities.BaseActivity;

public class GridRowHeaderGLEV extends BaseGLEV {

	private String mstrCaption;
	
	public GridRowHeaderGLEV(Context context, BaseActivity activity, int resId, String strCaption) {
		super(context,activity, resId);
		mtype = GLEV_USER_ROW_HEADER;
		mstrCaption = strCaption;
	}	
	
	@Override
	public View getView(LayoutInflater inflater, AdapterView<?> parent) {
		View view = inflater.inflate(mresId, parent, false);
		return view;
	}	

	@Override
	public void updateView(int index, View view) {
		// The inflated layout's root must itself be a TextView; any other root fails this cast.
		TextView tvCaption = (TextView)view;
		tvCaption.setText(mstrCaption);
	}
}
