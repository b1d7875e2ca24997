/*
 * Feeds a read-only list of app comments to a list view, one row per AppCommentMsgElement, each
 * showing an optional title, a star rating, a "comment by" line and the body text. The list is
 * held by reference as passed in, and a null list counts as empty. Rows reuse recycled views, so
 * each bind sets every field it touches, including the title's visibility.
 */
package com.torvirix.apprec.model.adapters;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.torvirix.apprec.R;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.msgs.elements.AppCommentMsgElement;
import com.torvirix.common.util.TiResources;

import java.util.ArrayList;

public class AppCommentsAdapter extends BaseAdapter {
  public static final String MODULE_NAME = "adptr_app_comments";
  
  private BaseActivity mActivity;
  private ArrayList<AppCommentMsgElement>  marComments;


  public AppCommentsAdapter (BaseActivity activity, ArrayList<AppCommentMsgElement> arComments) {
    mActivity = activity;
    marComments = arComments;
  }


  /**
   * A null list counts as zero rows, so a list bound before data arrives shows nothing instead of
   * failing.
   */
  @Override public int  getCount () {return (marComments != null) ? marComments.size() : 0;}


  @Override public Object  getItem (int position) {return (marComments != null) ? marComments.get(position) : null;}


  @Override public long  getItemId (int position) {return position;}


  /**
   * Disabling every row makes the comments neither clickable nor selectable; areAllItemsEnabled
   * below returns false to agree with this.
   */
  @Override
  public boolean  isEnabled (int position) {return false;}


  @Override
  public boolean  areAllItemsEnabled () {return false;}


  @Override public View  getView (int position, View convertView, ViewGroup parent) {
    // A new TiResources is built on each bind and is used only to format the author line.
    TiResources res = new TiResources(mActivity.getResources());
    View  view = convertView;

    if (convertView == null) {
      LayoutInflater 
      inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      view = inflater.inflate(R.layout.nui_include_comment_feed_item, null);
    }

    AppCommentMsgElement comment = (AppCommentMsgElement)marComments.get(position);

    TextView  tvCommentTitle;
    tvCommentTitle = (TextView)view.findViewById(R.id.tv_comment_title);
    String  strDemo = comment.getTitle();
    // Both branches are needed because a recycled row may still show another comment's title. A
    // null, empty or whitespace-only title such as "  " is hidden with GONE, so it takes no space
    // in the row.
    if ((strDemo != null) && (strDemo.trim().compareTo("") != 0)) {
      tvCommentTitle.setVisibility(View.VISIBLE);
      tvCommentTitle.setText(strDemo);
    } else {
      tvCommentTitle.setVisibility(View.GONE);
    }

    RatingBar rating;
    rating = (RatingBar)view.findViewById(R.id.rating_app);
    rating.setRating(comment.getRating());

    String  strNickname = comment.getUserName();
    // The nickname and the label_comment_by resource are combined into a Spanned, so the text
    // keeps its styling when set on the TextView.
    Spanned spannedCommentBy 
    = res.getTextWithHtml(R.string.label_comment_by, strNickname);
    TextView  tvCommentUsername 
    = (TextView)view.findViewById(R.id.tv_comment_username);
    tvCommentUsername.setText(spannedCommentBy);

    TextView  tvCommentBody = (TextView)view.findViewById(R.id.tv_comment_body);
    String  strCommentSize = comment.getComment();
    tvCommentBody.setText(strCommentSize);
    
    return view;
  }

}
