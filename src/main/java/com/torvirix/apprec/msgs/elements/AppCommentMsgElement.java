/*
 * Holds one user comment on an app, filled from a JSON object by decode. The uid, user name, icon,
 * rating and comment are required. The title is optional, and the getters return what decode
 * stored.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class to encapsulate the app comment object from
 * the json structure.
 */
public class AppCommentMsgElement extends BaseRemoteMsgElement {

  /** The json attribute constants */
  private static final String SERVER_PARAM_UID = "uid";
  private static final String SERVER_PARAM_USER_NAME = "uname";
  private static final String SERVER_PARAM_USER_ICON = "user_icon";
  private static final String SERVER_PARAM_RATING = "rating";
  private static final String SERVER_PARAM_COMMENT = "comment";
  private static final String SERVER_PARAM_TITLE = "title";
  private static final String UID_GOOGLE_MARKET = "gog_mkt";

  /** The object members */
  private String mstrUid;
  private String mstrUserName;
  private String mstrUserIcon;
  private int mnRating;
  private String mstrComment;
  private String mstrTitle;
  
  /**
   * Decodes the comment fields from the json object.
   */
  @Override
  public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {
    JSONObject jsonFields = (JSONObject) jsonRaw;

    // getString and getInt throw JSONException when a required key is missing, so a partial
    // comment object fails the whole decode.
    mstrUid = jsonFields.getString(SERVER_PARAM_UID);
    mstrUserName = jsonFields.getString(SERVER_PARAM_USER_NAME);
    mstrUserIcon = jsonFields.getString(SERVER_PARAM_USER_ICON);
    mnRating = jsonFields.getInt(SERVER_PARAM_RATING);
    mstrComment = jsonFields.getString(SERVER_PARAM_COMMENT);
    // optString without a fallback yields an empty string, not null, when the title is absent.
    mstrTitle = jsonFields.optString(SERVER_PARAM_TITLE);
    
  }

  public String getUid() {
    return mstrUid;
  }

  public String getUserName() {
    return mstrUserName;
  }

  public String getUserIcon() {
    return mstrUserIcon;
  }

  public int getRating() {
    return mnRating;
  }

  public String getComment() {
    return mstrComment;
  }
  
  public String getTitle() {
    return mstrTitle;
  }

  /**
   * True when the uid begins with the UID_GOOGLE_MARKET prefix; it reads mstrUid, so decode must
   * have run first.
   */
  public boolean getIsUnknownMarketUser() {
    return mstrUid.startsWith(UID_GOOGLE_MARKET);
  }
}
