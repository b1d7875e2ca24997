/*
 * Draws one grid row of the user's own apps, with a per-cell selection flag, badges that depend on
 * the adapter's mode, and a tool panel that expands under the row. setApps wraps each app in a
 * MultiSelectGridViewCell that starts unselected; getView builds the slots and wires every click
 * to the adapter's listeners. updateView sets the panel height from whether there is an active
 * element, binds each cell, highlights the active one and moves the callout under it. Favorite and
 * share choices are held in the cells and read back with getLikedStateChangedApps and
 * getSharedApps, after clearFavAppsSelected or clearShareAppsSelected has seeded them.
 */
package com.torvirix.apprec.glev;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.model.AppWithBadgesParcelable;
import com.torvirix.apprec.model.adapters.UserMeAppsGLEVAdapter;
import com.torvirix.apprec.view.ExpandAnimation;
import com.torvirix.apprec.view.MultiSelectGridViewCell;
import com.torvirix.common.view.RemoteImageView;

import java.util.ArrayList;

public class AppParcelableGridRowGLEV extends BaseGridGLEV {

	private int mnexplicitWidth;
	private int mnimplicitWidth;
	/**
	 * One cell per app, in the same order as the slots in rl_inner_container.
	 */
	protected ArrayList<MultiSelectGridViewCell<AppWithBadgesParcelable>> marCells;
	/**
	 * Supplies the click listeners and the mode that selects which badges updateTopRightBadge
	 * draws.
	 */
	private UserMeAppsGLEVAdapter mexpandableListViewAdapter;

	private int mnMaxNumInRow;
	private int mntoolPanelHeight;
	private static final int EXPAND_ANIMATION_TIME = 300;
	
	/**
	 * Pixel padding placed on the top and right of the badge image each time it is updated.
	 */
	int snbadgePadding;	

	public AppParcelableGridRowGLEV(Context context, BaseActivity activity,
			int resId, int nexplicitWidth, int nimplicitWidth,
			ArrayList<AppWithBadgesParcelable> arApps, int nMaxNumInRow,
			int nstartInd, boolean bShowInstallAction,
			UserMeAppsGLEVAdapter elva) {
		super(context, activity, resId, nstartInd);
		mnexplicitWidth = nexplicitWidth;
		mnimplicitWidth = nimplicitWidth;
		mtype = GLEV_USER_ME_MY_APPS;
		mnMaxNumInRow = nMaxNumInRow;
		setApps(arApps);
		mexpandableListViewAdapter = elva;
		
		Resources res = mContext.getResources();
		// mContext is read here, so the superclass constructor must already have set it.
		snbadgePadding = (int)res.getDimensionPixelSize(R.dimen.bagdge_padding);
		// getDimension returns a float; the cast drops the fraction, so a height of 88.7 becomes
		// 88.
		int ndimen = (int) res.getDimension(R.dimen.height_app_glev_tools_pabel);
		mntoolPanelHeight = ndimen;
	}

	/**
	 * No bounds check: an index outside marCells throws, unlike getCell.
	 */
	public AppWithBadgesParcelable getElement(int nindex) {
		MultiSelectGridViewCell<AppWithBadgesParcelable> mgc = marCells.get(nindex);
		AppWithBadgesParcelable app = mgc.getItem();
		return app;
	}
	
	public MultiSelectGridViewCell<AppWithBadgesParcelable> getCell(int nindex) {
		// Returns null for an index past the end, so callers can probe slots that hold no app; a
		// negative index still throws.
		if (nindex >= marCells.size()) {
			return null;
		}
		
		MultiSelectGridViewCell<AppWithBadgesParcelable> mgc = marCells.get(nindex);
		return mgc;
	}	

	/**
	 * Replaces every cell, so any earlier selection is lost; each new cell gets its list index and
	 * starts unselected.
	 */
	public void setApps(ArrayList<AppWithBadgesParcelable> arApps) {
		int nCellCount = arApps.size();
		marCells = new ArrayList<MultiSelectGridViewCell<AppWithBadgesParcelable>>(
				nCellCount);
		for (int i = 0; i < nCellCount; i++) {
			AppWithBadgesParcelable app = arApps.get(i);
			marCells.add(new MultiSelectGridViewCell<AppWithBadgesParcelable>(i, false, app));
		}
	}

	@Override
	public void setData(Object data, View v) {
		AppWithBadgesParcelable app = (AppWithBadgesParcelable) data;
		String strAppIconUrl = app.getUrlIcon();
		RemoteImageView imageApp = (RemoteImageView) v
				.findViewById(R.id.img_app_icon);			
		imageApp.setImageUrl(R.drawable.some_app, strAppIconUrl, "app_");
		
		String strAppname = app.getName();
		TextView tvAppname = (TextView) v.findViewById(R.id.label_app_name);
		tvAppname.setText(strAppname);
	}

	@Override
	public View getView(LayoutInflater inflater, AdapterView<?> parentView) {
		ViewGroup viewContainer = (ViewGroup) inflater.inflate(mresId,
				parentView, false);
		ViewGroup minnerViewContainer = (ViewGroup) viewContainer
				.findViewById(R.id.rl_inner_container);
		ArrayList<View> arrViews = new ArrayList<View>(mnMaxNumInRow);
		int i;
		for (i = 0; i < mnMaxNumInRow; i++) {
			ViewGroup v = (ViewGroup) inflater.inflate(
					R.layout.nui_include_app_icon_item, null);
			// The same adapter listener is fetched for each slot; the slot tags set in updateView
			// tell the clicks apart.
			final View.OnClickListener onClickListener = mexpandableListViewAdapter
					.getElementClickListener();
			v.setOnClickListener(onClickListener);
			arrViews.add(v);
		}

		layoutGridChildren(minnerViewContainer, arrViews, mnexplicitWidth,
				mnimplicitWidth);
		
		// All five tool-panel actions share the adapter's single action listener.
		setToolsPanelActions(viewContainer);

		return viewContainer;
	}

	private void setToolsPanelActions(View viewContainer) {
		View.OnClickListener actionClickListener = mexpandableListViewAdapter
				.getActionClickListener();

		View rlActRun = viewContainer.findViewById(R.id.rl_act_run);
		rlActRun.setOnClickListener(actionClickListener);

		View rlActShare = viewContainer.findViewById(R.id.rl_act_share);
		rlActShare.setOnClickListener(actionClickListener);

		View rlActUninstall = viewContainer.findViewById(R.id.rl_act_uninstall);
		rlActUninstall.setOnClickListener(actionClickListener);

		View rlActHide = viewContainer.findViewById(R.id.rl_act_hide);
		rlActHide.setOnClickListener(actionClickListener);

		View rlActMore = viewContainer.findViewById(R.id.rl_act_more);
		rlActMore.setOnClickListener(actionClickListener);		
	}

	private void setToolPanelExpandedState(View view) {
		View rlExpandedContainer = view.findViewById(R.id.rl_tool_panel);

		boolean bexpand = isExpanded();
		// Not animated, so a row view being rebound snaps straight to the open or closed height.
		expandGLEV(rlExpandedContainer, view, bexpand, false);
	}

	@Override
	public void updateView(int position, View view) {
		ViewGroup minnerViewContainer = (ViewGroup) view
				.findViewById(R.id.rl_inner_container);

		setToolPanelExpandedState(view);
		
		int i = 0;
		int numOfApps = marCells.size();
		for (; i < numOfApps; i++) {			
			View appView = minnerViewContainer.getChildAt(i);
			
			setWrapperAsElementViewTag(position, i, appView);
			
			setData(getElement(i), appView);
			// With no active element the index is -1, so no slot is highlighted.
			boolean selected = i == mnActiveElementInd;
			setSelectedElement(view, minnerViewContainer.getChildAt(i), selected);
			this.updateCellView(view, appView, marCells.get(i));
			appView.setVisibility(View.VISIBLE);
		}

		int numOfElements = minnerViewContainer.getChildCount();
		for (; i < numOfElements; i++) {
			View appView = minnerViewContainer.getChildAt(i);
			appView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Seeds each cell's selection from the app's current liked state, so getLikedStateChangedApps
	 * reports only what the user toggles afterwards.
	 */
	public void clearFavAppsSelected(){
		for (MultiSelectGridViewCell<AppWithBadgesParcelable> cell : marCells) {
			AppWithBadgesParcelable app = cell.getItem();
			cell.setIsSelected(app.getIsLiked());
		}		
	}

	public void clearShareAppsSelected(){
		for (MultiSelectGridViewCell<AppWithBadgesParcelable> cell : marCells) {			
			cell.setIsSelected(false);
		}		
	}
	
	/**
	 * parent is the slot view, not the row, so the badge lookup finds that slot's own image.
	 */
	public void updateTopRightBadge(View parent, MultiSelectGridViewCell<AppWithBadgesParcelable> cell) {
		ImageView imgBadgeTopRight = (ImageView)parent.findViewById(R.id.img_badge_top_right);
		imgBadgeTopRight.setPadding(0, snbadgePadding, snbadgePadding, 0);
		int mnMode = mexpandableListViewAdapter.getMode();
		// Mode 0 shows one status badge with hidden first, then liked, then addictive; modes 1 and
		// 2 always show an on or off toggle drawn from the cell's selection. Any other mode only
		// resets the padding and leaves the image as it was.
		switch (mnMode) {	
			case 0:
				AppWithBadgesParcelable app = cell.getItem();
				if (app.getIsHidden()) {				
					imgBadgeTopRight.setImageResource(R.drawable.user_icon_hidden);	
					imgBadgeTopRight.setVisibility(View.VISIBLE);
				}
				else if (app.getIsLiked()) {
					imgBadgeTopRight.setImageResource(R.drawable.a4_action_like);
					imgBadgeTopRight.setVisibility(View.VISIBLE);
				}
				else if (app.getIsAddictive()) {
					imgBadgeTopRight.setImageResource(R.drawable.a4_action_addict);					
					imgBadgeTopRight.setVisibility(View.VISIBLE);
				}
				else {
					imgBadgeTopRight.setVisibility(View.GONE);	
				}		
			break;								
			case 1:
				if (cell.getIsSelected()) {
					imgBadgeTopRight.setImageResource(R.drawable.a4_favorites_toggle_on);
				}
				else {
					imgBadgeTopRight.setImageResource(R.drawable.a4_favorites_toggle_off);
				}
				imgBadgeTopRight.setVisibility(View.VISIBLE);
			break;
			case 2:
				if (cell.getIsSelected()) {
					imgBadgeTopRight.setImageResource(R.drawable.a4_share_toggle_on);
				}
				else {
					imgBadgeTopRight.setImageResource(R.drawable.a4_share_toggle_off);
				}
				imgBadgeTopRight.setVisibility(View.VISIBLE);
			break;			
		}
	}
	
	/**
	 * Applies the app's hidden state: dims the icon, disables the name label, and redraws the
	 * badge for the current mode.
	 */
	private void updateCellView(View parent, View view, 
			MultiSelectGridViewCell<AppWithBadgesParcelable> cell){
		AppWithBadgesParcelable app = cell.getItem();
		String strAppName = app.getName();
		String strAppUrlIcon = app.getUrlIcon();
		boolean bIsHidden = app.getIsHidden();		
		
		RemoteImageView rivApp =(RemoteImageView) view.findViewById(R.id.img_app_icon);		
		rivApp.setImageUrl(R.drawable.some_app, strAppUrlIcon, "app_");
		// Hidden apps are drawn dimmed
		if (bIsHidden)
			rivApp.setAlpha(96);
		else
			rivApp.setAlpha(255);
			
		this.updateTopRightBadge(view, cell);
		
		TextView labelAppName = (TextView) view.findViewById(R.id.label_app_name);		
		labelAppName.setText(strAppName);
		
		labelAppName.setEnabled(!bIsHidden);
		
	}

	/**
	 * Switches the tool panel's hide control between its hide and unhide icon and label, depending
	 * on whether the app is already hidden.
	 */
	private void updateToolPanelHideControl(View view,
			MultiSelectGridViewCell<AppWithBadgesParcelable> cell) {
		AppWithBadgesParcelable app = cell.getItem();
		TextView tvAppHide = (TextView) view.findViewById(R.id.tv_act_hide);
		ImageView ivAppHide = (ImageView) view.findViewById(R.id.iv_act_hide);
		Resources res = mActivity.getResources();
		boolean bIsHidden = app.getIsHidden();
		if (bIsHidden) {
			ivAppHide.setImageResource(R.drawable.a4_app_menu_icon_unhide_v2);
			tvAppHide.setText(res.getString(R.string.word_unhide));
		} else {
			ivAppHide.setImageResource(R.drawable.a4_app_menu_icon_hide_v2);
			tvAppHide.setText(res.getString(R.string.word_hide));
		}
	}
	
	/**
	 * Does nothing when no element is active, because the panel then refers to no app.
	 */
	public void updateToolPanelHideControl(View view) {
		if(mnActiveElementInd != -1) {
			MultiSelectGridViewCell<AppWithBadgesParcelable> cell = marCells.get(mnActiveElementInd);
			updateToolPanelHideControl(view, cell);
		}
	}
	
	/**
	 * Redraws only the active slot, for use after that app's state changes; view is the row root,
	 * which holds rl_inner_container.
	 */
	public void updateCellView(View view) {
		if(mnActiveElementInd != -1) {
		    ViewGroup minnerViewContainer = (ViewGroup) view.findViewById(R.id.rl_inner_container);
			View childView = minnerViewContainer.getChildAt(mnActiveElementInd);
			MultiSelectGridViewCell<AppWithBadgesParcelable> cell = marCells.get(mnActiveElementInd);
			updateCellView(view, childView, cell);
		}
	}	
	
	public void setSelectedElement(View rootView, View elementView, boolean selected) {
		if (elementView != null) {
			TextView tv = (TextView) elementView.findViewById(R.id.label_app_name);		
			
			Resources res = mActivity.getResources();		

			// A selected element reads mnActiveElementInd below, so selected must only be true
			// while that index points at a cell.
			if (selected) {
				int color = res.getColor(R.color.white_regular);
				tv.setTextColor(color);
				elementView.setBackgroundResource(R.drawable.background_rounded_green_top_4dp);
				
				int[] arrElLoc = new int[2];
				elementView.getLocationOnScreen(arrElLoc);
				
				// Move the callout under the selected element
				View calloutView = rootView.findViewById(R.id.cv_callout);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)calloutView.getLayoutParams();
				// The element's on-screen x becomes the callout's left margin and its width
				// becomes the callout's width: a slot at x 240 that is 120 wide gives a margin of
				// 240 and a width of 120.
				lp.leftMargin = arrElLoc[0];
				lp.width = elementView.getWidth();
				calloutView.setLayoutParams(lp);				
				
				MultiSelectGridViewCell<AppWithBadgesParcelable> cell = marCells.get(mnActiveElementInd);
				updateToolPanelHideControl(rootView, cell);
			} else {
				int color = res.getColor(R.color.green_background);
				tv.setTextColor(color);
				// Resource 0 clears the highlight background.
				elementView.setBackgroundResource(0);
			}
			
			
		}
	}
	
	/**
	 * Appends to the caller's lists without clearing them. A cell whose selection differs from the
	 * app's liked flag is reported: a liked app that is now deselected goes to arUnfavoritedApps,
	 * a newly selected one goes to arFavoritedApps, and an unchanged one goes to neither.
	 */
	public void getLikedStateChangedApps(ArrayList<AppWithBadgesParcelable> arFavoritedApps, 
				ArrayList<AppWithBadgesParcelable> arUnfavoritedApps){
		for (MultiSelectGridViewCell<AppWithBadgesParcelable> cell : marCells) {
			AppWithBadgesParcelable app = cell.getItem();
			boolean bIsLiked = cell.getIsSelected();
			if (bIsLiked != app.getIsLiked()) {
				if(bIsLiked) {
					arFavoritedApps.add(app);
				}							
				else {
					arUnfavoritedApps.add(app);
				}
			}
		}
	}

	public void getSharedApps(ArrayList<AppWithBadgesParcelable> arSharedApps){
		for (MultiSelectGridViewCell<AppWithBadgesParcelable> cell : marCells) {
			if(cell.getIsSelected()) {
				AppWithBadgesParcelable app = cell.getItem();
				arSharedApps.add(app);
			}							
		}
	}
	
	/**
	 * An active element index of -1 means the panel is collapsed.
	 */
	public boolean isExpanded() {
		return mnActiveElementInd != -1;
	}
	
	public boolean isActiveEqualsPrev(){
		return (mnActiveElementInd == mnPrevActiveElementInd);
	}
	
	public void expandGLEV(View expandPanel, final View rootView, boolean bexpand, boolean animated) {
		View v = expandPanel;

		// The animated branch does not read bexpand; it hands the panel, mntoolPanelHeight and
		// EXPAND_ANIMATION_TIME to ExpandAnimation and keeps rootView disabled from the start of
		// the animation until its end.
		if (animated) {
			ExpandAnimation ea = new ExpandAnimation(v, mntoolPanelHeight, EXPAND_ANIMATION_TIME);

			ea.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					rootView.setEnabled(false);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					rootView.setEnabled(true);
				}
			});
			v.startAnimation(ea);
		} else {
			ViewGroup.LayoutParams lp = expandPanel.getLayoutParams();
			// Without animation the height is set directly, either 0 or the full tool-panel
			// height, and the root is invalidated so the change is drawn.
			if (bexpand){
				lp.height = mntoolPanelHeight;
			}else {
				lp.height = 0;
			}
			
			expandPanel.setLayoutParams(lp);
			rootView.invalidate();
		}

	}
}
