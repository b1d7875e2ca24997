/*
 * Draws one grid row of apps for an adapter-backed list. getView builds the row once: it inflates
 * the row layout, adds mnMaxNumInRow icon slots and passes them with the two widths to
 * layoutGridChildren. updateView then binds the row's app list into those slots in order through
 * setData, which sets the icon, the name and a single top-right badge chosen by a fixed priority.
 * updateView only finds the slots in a view that getView has built.
 */
package com.torvirix.apprec.glev;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.msgs.elements.AppInfoMsgElement;
import com.torvirix.apprec.msgs.elements.AppMsgElement;
import com.torvirix.common.view.RemoteImageView;

import java.util.ArrayList;

/**
 * The list in marElementData must hold AppInfoMsgElement entries and no more than mnMaxNumInRow of
 * them, because updateView casts each entry and fetches a slot at the same index.
 */
public class AppGridRowGLEV extends BaseGridGLEV {
	private int mnexplicitWidth;
	private int mnimplicitWidth;
	private int mnMaxNumInRow;
	private boolean mbShowInstallAction;
	/**
	 * When false, the promoted badge never appears and the badge check falls through to the next
	 * flag.
	 */
	private boolean mbShowPromoted;
	private boolean mbMarkLocalApps;
	/**
	 * May be null, in which case the icon slots get no click listener.
	 */
	private View.OnClickListener mOnItemClickListener;

	public AppGridRowGLEV(Context context, BaseActivity activity, int resId,
			int nexplicitWidth, int nimplicitWidth,
			ArrayList<AppInfoMsgElement> arApps, int nMaxNumInRow, int nstartInd, 
			boolean bShowInstallAction, boolean bShowPromoted, boolean bMarkLocalApps, 
			View.OnClickListener onClickListener) {
		super(context, activity, resId, nstartInd);
		mnexplicitWidth = nexplicitWidth;
		mnimplicitWidth = nimplicitWidth;
		mnMaxNumInRow = nMaxNumInRow;
		mContext = context;
		mbShowInstallAction = bShowInstallAction;
		mbShowPromoted = bShowPromoted;
		marElementData = arApps;
		mbMarkLocalApps = bMarkLocalApps;
		mtype = GLEV_APP_ROW;
		mOnItemClickListener = onClickListener;
	}
	
	/**
	 * Casts the stored entry, so an entry of another type throws ClassCastException.
	 */
	public AppInfoMsgElement getElement(int nindex){
		AppInfoMsgElement aime = (AppInfoMsgElement) marElementData.get(nindex);
		return aime;
	}
	
	public void setData(Object data, View v) {
		AppInfoMsgElement aime = (AppInfoMsgElement) data;
		AppMsgElement app = aime.getApp();
		String strAppname = app.getName();
		String strAppIconUrl = app.getUrlIcon();
		RemoteImageView imageApp = (RemoteImageView)v.findViewById(R.id.img_app_icon);
		imageApp.setImageUrl(R.drawable.some_app, strAppIconUrl, "app_");
		TextView tvAppname =  (TextView)v.findViewById(R.id.label_app_name); 
		tvAppname.setText(strAppname);
		// The badge is recomputed on every bind, so a reused slot never keeps the badge of the app
		// it showed before.
		updateTopRightBadge(v, app);
	}

	public void updateTopRightBadge(View v, AppMsgElement app){
		boolean bIsFavorite = app.getIsFavorite();
		boolean bIsAddicted = app.getIsAddicted();
		boolean bIsInstalled = app.getIsInstalled();
		boolean bIsLocallyInstalled = app.getIsLocallyInstalled();
		boolean bIsPaid = app.getIsPaid();
		boolean bIsPromoted = app.getIsPromoted();
		// Zero means no badge and hides the image below. The first true test wins: a favorite that
		// is also paid and locally installed gets the like badge; a promoted app gets the promo
		// badge only when mbShowPromoted is set, and otherwise falls through to the later tests.
		int nBadgeResId = 0;
		ImageView imgBadgeTopRight = (ImageView)v.findViewById(R.id.img_badge_top_right);
		if (mbShowPromoted && bIsPromoted){
			nBadgeResId = R.drawable.a4_action_promo;
		}
		else if (bIsFavorite) {
			nBadgeResId = R.drawable.a4_action_like;
		}
		else if (bIsAddicted) {
			nBadgeResId = R.drawable.a4_action_addict;
		}
		else if (mbShowInstallAction && bIsInstalled){
			nBadgeResId = R.drawable.a4_action_install;
		}
		else if (bIsLocallyInstalled) {
			nBadgeResId = R.drawable.user_icon_has;
		}
		else if (bIsPaid) {
			nBadgeResId = R.drawable.user_icon_paid;
		}
		if (nBadgeResId != 0) {
			imgBadgeTopRight.setImageResource(nBadgeResId);
			imgBadgeTopRight.setVisibility(View.VISIBLE);
		}
		else{
			// GONE rather than INVISIBLE, so a slot without a badge reserves no space for it.
			imgBadgeTopRight.setVisibility(View.GONE);			
		}
	}	

	public View getView(LayoutInflater inflater, AdapterView<?> parentView) {
		// attachToRoot is false because an AdapterView does not accept addView; the parent is
		// passed only so the layout params resolve.
		ViewGroup viewContainer = (ViewGroup) inflater.inflate(mresId,
				parentView, false);
		ViewGroup minnerViewContainer = (ViewGroup) viewContainer
				.findViewById(R.id.rl_inner_container);
		
		ArrayList<View> arrViews = new ArrayList<View>(mnMaxNumInRow);
		int i;
		// Always creates the full number of slots, whatever the current app count, so the same row
		// view can be rebound to shorter or longer rows up to that limit.
		for (i = 0; i < mnMaxNumInRow; i++) {
			View v = inflater.inflate(R.layout.nui_include_app_icon_item, null);
			if (mOnItemClickListener != null) {				
				v.setOnClickListener(mOnItemClickListener);
			}			
			
			arrViews.add(v);			
		}
		
		layoutGridChildren(minnerViewContainer, arrViews, mnexplicitWidth, mnimplicitWidth);
		return viewContainer;
	}

	public void updateView(int position, View view) {
		ViewGroup minnerViewContainer = (ViewGroup) view
				.findViewById(R.id.rl_inner_container);		
		int i = 0;
		int numOfApps = marElementData.size();
		for (; i < numOfApps; i++) {
			View appView = minnerViewContainer.getChildAt(i);
			
			// Tags the slot with the row position and the slot index before binding, so a click on
			// the slot can be traced back to its entry.
			setWrapperAsElementViewTag(position, i, appView);
			
			setData(marElementData.get(i), appView);
			appView.setVisibility(View.VISIBLE);
		}
		
		// Slots beyond the row's apps stay in the layout but are not shown
		for (; i < minnerViewContainer.getChildCount(); i++) {
			View appView = minnerViewContainer.getChildAt(i);			
			appView.setVisibility(View.INVISIBLE);
		}		
	}
}
