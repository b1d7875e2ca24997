/*
 * Builds the grid cells for a list of Facebook-user elements. Each cell shows a remote thumbnail,
 * the name, a bottom-right badge for Facebook users only, and a top-left checkbox image. getView
 * reuses a recycled view when one is passed and otherwise inflates the user icon layout. It then
 * sets every part of the cell from the item at that position, so a recycled view never keeps an
 * earlier friend's content. The checkbox image follows the parent grid's checked state rather than
 * anything in the item, so the adapter keeps no selection of its own.
 */
package com.torvirix.apprec.model.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.msgs.elements.FacebookUserMsgElement;
import com.torvirix.apprec.view.MultiSelectGridView;
import com.torvirix.common.view.RemoteImageView;

import java.util.ArrayList;

public class ShareChooseFriendAdapter extends ArrayAdapter<FacebookUserMsgElement> 
{
    public static final	String MODULE_NAME = "adptr_share_choose_friend";

	/**
	 * Used to get the layout inflater service when no recycled view is passed.
	 */
	private Activity		mActivity	= null;

 //----------------------------------
 //  Constructor 
 //----------------------------------
      
    public ShareChooseFriendAdapter(Activity activity, ArrayList<FacebookUserMsgElement> friends)
    {
		super(activity, R.id.label_username, friends); 
		mActivity = activity;				
    }
    

 //----------------------------------
 //  Get a specific grid-view to set 
 //----------------------------------

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
    	View view      = null;
    	
    	if (convertView != null) 
    	{
    		view = convertView;
    	}
	    else
	    {
	    	LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	    	view = inflater.inflate(R.layout.nui_include_user_icon_item, null);
	    }
    	
    	// The parent must be a MultiSelectGridView; any other parent makes this cast throw
    	// ClassCastException.
    	MultiSelectGridView msgv = (MultiSelectGridView)parent;
		FacebookUserMsgElement friend = getItem(position);	
		String		strUsername	= friend.getName();
		String		strIconUrl	= friend.getUrlThumbnail();
		boolean		bIsFbUser	= friend.getIsFacebookUser();
		
		RemoteImageView rivPerson = (RemoteImageView)view.findViewById(R.id.img_person);
		rivPerson.setImageUrl(R.drawable.some_user, strIconUrl, "usr_");
		
		TextView labelUsername = (TextView)view.findViewById(R.id.label_user_name);
		labelUsername.setText(strUsername);
		
		ImageView imgBadgeBottomRight = (ImageView)view.findViewById(R.id.img_badge_bottom_right);
		imgBadgeBottomRight.setImageResource(R.drawable.user_icon_facebook);
		// The image is set on every call, but the badge is shown only for Facebook users; GONE
		// also frees its layout space.
		imgBadgeBottomRight.setVisibility(bIsFbUser ? View.VISIBLE : View.GONE);
		
		ImageView imgBadgeTopLeft = (ImageView)view.findViewById(R.id.img_badge_top_left);
		// Worked out again on every bind, because the checked state for a position can change
		// between bindings of the same recycled view.
		imgBadgeTopLeft.setImageResource(msgv.isItemCheckedTorvirix(position) ? R.drawable.a4_checkbox_on : R.drawable.a4_checkbox_off);				
		imgBadgeTopLeft.setVisibility(View.VISIBLE);

	    view.setTag(friend);  // onItemClickListener of MultiSelectGridView will check this tag to find out what the user selected
				
        return view;
    }
    
    
}
