/*
 * Shows one row of user icons. getView inflates the row and mnMaxNumInRow icon items, then lays
 * them out with layoutGridChildren. updateView binds each entry of marElementData to its icon,
 * tags the icon with the row index and its position, and hides the icons left over. setData fills
 * in the avatar, the nickname and a badge chosen from the user's action code.
 */
package com.torvirix.apprec.glev;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.msgs.elements.LegacyUserWrapperMsgElement;
import com.torvirix.apprec.msgs.elements.UserAttributesMsgElement;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;
import com.torvirix.common.view.RemoteImageView;

import java.util.ArrayList;

public class UserGridRowGLEV extends BaseGridGLEV {
	
	public static final String MODULE_NAME = "glev_persons";
	
	/**
	 * Passed to layoutGridChildren as the column width; mnimplicitWidth is passed as the left
	 * margin between columns.
	 */
	private int mnexplicitWidth;
	private int mnimplicitWidth;
	
	/**
	 * Number of icon items built per row, whatever the data size.
	 */
	private int mnMaxNumInRow;
	
	protected boolean mbShowCaptions;
	
	protected View.OnClickListener mOnUserClickListener;
	
	public static final int ALPHA_OPAQUE = 255;
	public static final int ALPHA_GHOST = 127;	
	
	public UserGridRowGLEV(Context context, BaseActivity activity, int resId, 
			int nexplicitWidth, int nimplicitWidth, int ntype, int nMaxNumInRow,  
			int nstartInd, boolean bShowCaptions, ArrayList<?> arrUsers, View.OnClickListener ocl) {
		super (context, activity, resId, nstartInd);
		mnexplicitWidth = nexplicitWidth;
		mnimplicitWidth = nimplicitWidth;
		mnMaxNumInRow = nMaxNumInRow;
		mtype = ntype;		
		mContext = context;	
		mbShowCaptions = bShowCaptions;	
		marElementData = arrUsers;
		mOnUserClickListener = ocl;
	}

	@Override
	public View getView(LayoutInflater inflater, AdapterView<?> parent) {
		ViewGroup view = (ViewGroup) inflater.inflate(mresId, parent, false);
		ViewGroup rlInnerContainer = (ViewGroup)view.findViewById(R.id.rl_inner_container); 
		ArrayList<View> arrViews = new ArrayList<View>(mnMaxNumInRow);
		for (int i=0; i<mnMaxNumInRow; ++i) {
			// Inflated with no parent, so the layout params in the item XML are dropped;
			// layoutGridChildren then sets the width and position.
			ViewGroup viewItem = (ViewGroup) inflater.inflate(R.layout.nui_include_user_icon_item, null);
			
			arrViews.add(viewItem);

			// Every icon shares one listener; the wrapper tag set in updateView is what tells the
			// icons apart.
			viewItem.setOnClickListener(mOnUserClickListener);															

		}
		layoutGridChildren(rlInnerContainer, arrViews, 
				mnexplicitWidth, mnimplicitWidth);
		return view;
	}	

	@Override
	public void updateView(int index, View view) {
		ViewGroup rlInnerContainer = (ViewGroup)view.findViewById(R.id.rl_inner_container); 
		
		int i=0;
		// Unlike populateData, this loop runs over every data item with no cap at the child count,
		// so the list must hold no more than mnMaxNumInRow items.
		int numOfPeers = marElementData.size(); 
		for (; i < numOfPeers; ++i) {
			View userView = rlInnerContainer.getChildAt(i);
			/* pass the row index and peer's position index to the view via a tag */
			setWrapperAsElementViewTag(index, i, userView);
			setData(marElementData.get(i),userView);
			userView.setVisibility(View.VISIBLE);
		}
		/* 'Pad' rest with invisible views */
		for (; i<rlInnerContainer.getChildCount(); ++i) {
			View childView = rlInnerContainer.getChildAt(i);
			childView.setVisibility(View.INVISIBLE);
		}		
	}
	
	/**
	 * Returns the item at a position, for example the element index read back from an icon's
	 * wrapper tag.
	 */
	public BaseRemoteMsgElement getElement(int nindex) {
		BaseRemoteMsgElement brme = (BaseRemoteMsgElement)marElementData.get(nindex);
		return brme;
	}	

	@Override
	public void setData(Object data, View view) {
		int nAction = 0;
		// Each item must be a LegacyUserWrapperMsgElement, or the cast throws.
		LegacyUserWrapperMsgElement user = (LegacyUserWrapperMsgElement) data;  
		UserAttributesMsgElement uame = user.getUserAttributes();
		String strNickname = uame.getNickname();
		String strUrlAvatar = uame.getUrlAvatar();
		nAction = uame.getAction();
		RemoteImageView rivPerson = (RemoteImageView)view.findViewById(R.id.img_person);		
		// Background, image, alpha and scale type are all set on every bind, so nothing from an
		// earlier binding of the same view carries over.
		rivPerson.setBackgroundResource(R.drawable.background_rounded_white_4dp);		
		rivPerson.setImageUrl(R.drawable.some_user, strUrlAvatar, 
				"usr_");		
		rivPerson.setAlpha(ALPHA_OPAQUE);
		rivPerson.setScaleType(ImageView.ScaleType.FIT_XY);

		TextView labelUsername = (TextView) view.findViewById(R.id.label_user_name);
		labelUsername.setText(strNickname);
		labelUsername.setTypeface(null, Typeface.NORMAL);
		// With captions off the label is GONE, so it takes no space in the item.
		labelUsername.setVisibility(mbShowCaptions ? View.VISIBLE : View.GONE);	
		
		ImageView imgBadgeTopRight = (ImageView) view.findViewById(R.id.img_badge_top_right);
		// Code 2 shows the like badge and code 4 the addict badge. Any other code is set to 0 so
		// that the badge is hidden below; for example, code 3 leaves the badge GONE.
		switch (nAction) {
			case 2:
				imgBadgeTopRight.setImageResource(R.drawable.a4_action_like);
				break;
			case 4:
				imgBadgeTopRight.setImageResource(R.drawable.a4_action_addict);
				break;		
			default:
				nAction = 0; 
		}
		
		imgBadgeTopRight.setVisibility(nAction != 0 ? View.VISIBLE : View.GONE);
	}



}
