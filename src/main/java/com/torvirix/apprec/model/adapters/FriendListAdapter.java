/*
 * Binds a list of FacebookUserMsgElement entries to rows showing an avatar, a name and a Facebook
 * badge. The list is held as passed in, and a null list counts as zero rows. Each row view is
 * tagged with its friend so click handlers can read it back.
 */
package com.torvirix.apprec.model.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.msgs.elements.FacebookUserMsgElement;
import com.torvirix.common.view.RemoteImageView;

import java.util.ArrayList;

public class FriendListAdapter extends BaseAdapter {
  public  static final String MODULE_NAME = "adptr_friend_list";

  private Context mContext;
  private ArrayList<FacebookUserMsgElement>  marFriends;


  public FriendListAdapter(Context context, ArrayList<FacebookUserMsgElement> arFriends) {
    mContext = context;
    marFriends = arFriends;
  }


  @Override public int  getCount () {return (marFriends != null) ? marFriends.size() : 0;}


  @Override 
  public Object  getItem (int position) {return marFriends.get(position);}


  @Override public long  getItemId (int position) {return position;}


  @Override public View  getView (int position, View convertView, ViewGroup parent) {
    View  view = convertView;

    if (convertView != null) {
      view = convertView;
    } else {
      LayoutInflater 
      inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.nui_include_listview_item_user, null);
    }

    FacebookUserMsgElement friend = marFriends.get(position);
    String  strUsername = friend.getName();
    boolean bIsFacebook = friend.getIsFacebookUser();
    String  strUserIconUrl = friend.getUrlThumbnail();

    // Tagging the row lets a click handler get the friend from the view itself.
    view.setTag(friend);
    RemoteImageView 
    rivUser = (RemoteImageView)view.findViewById(R.id.image_user);
    rivUser.setImageUrl(R.drawable.some_user, strUserIconUrl, "usr_");

    TextView  labelUsername = (TextView)view.findViewById(R.id.label_username);
    labelUsername.setText(strUsername);

    ImageView 
    imgFacebookBadge = (ImageView)view.findViewById(R.id.image_facebook);
    // INVISIBLE rather than GONE keeps the badge's space, so rows line up whether or not the user
    // is on Facebook. Setting it on every bind clears a badge left over from a recycled row.
    imgFacebookBadge.setVisibility((bIsFacebook) ? View.VISIBLE : View.INVISIBLE);

    return view;
  }

}
