/*
 * Abstract base for the list entries: each entry knows the layout it inflates, a type code, its
 * context and its activity. Subclasses create their views in getView and bind data in updateView,
 * and they set mtype to one of the GLEV constants so getType can report the kind of entry.
 */
package com.torvirix.apprec.glev;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.torvirix.apprec.activities.BaseActivity;

public abstract class BaseGLEV {
	public static int GLEV_MATCH = 1;
	public static int GLEV_AA_SCREENSHOTS = 2;
	public static int GLEV_USER_ROW = 3;
	public static int GLEV_USER_ROW_HEADER = 4;
	public static int GLEV_ADD_TO_CART_BUT = 5;
	public static int GLEV_LOCAL_APPS_TOOLS = 6;
	public static int GLEV_APP_ROW = 7;
	public static int GLEV_USER_ROW_WITH_MORE = 8;
	public static int GLEV_GENERIC_BUTTON = 1000;
	public static int GLEV_USER_ME_SOCIAL_ACTIONS = 50;
	public static int GLEV_USER_ME_MY_APPS = 51;
	public static int GLEV_USER_CONNECT_ADDFRIEND_ACTIONS = 52;
	public static int GLEV_USER_PEER_LIKED = 60;
	public static int GLEV_PEER_THANKS = 70;
	public static int GLEV_CANDIDATES_ROW = 80;

	/**
	 * Layout inflated by the subclasses' getView.
	 */
	protected int mresId;
	protected int mnindex;
	/**
	 * Stays 0, which matches no constant, until a subclass constructor assigns it.
	 */
	protected int mtype;
	protected Context mContext;
	protected BaseActivity mActivity;

	public BaseGLEV(Context context, BaseActivity activity, 
			int resId) {
		mContext = context;
		mActivity = activity;
		mresId = resId;		
	}

	public int getResId() {
		return mresId;
	}
	
	public int getType(){
		return mtype;
	}

	/**
	 * Builds a new, unbound view for this entry.
	 */
	public abstract View getView(LayoutInflater inflater,
			AdapterView<?> parentView);

	/**
	 * Binds data into a view that getView created.
	 */
	public abstract void updateView(int position, View view);	
}
