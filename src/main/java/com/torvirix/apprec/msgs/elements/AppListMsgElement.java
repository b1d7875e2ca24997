/*
 * Decodes an app list from JSON: its id and type, an optional title and description, an expiry in
 * seconds, and a data-status code. The status decides whether the list's apps are decoded. Only
 * status STATUS_DATA_EXISTS_ATTACHED makes decode read the list_data array into AppInfoMsgElement
 * items. For every other status getApps returns null.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;
import com.torvirix.common.msgs.elements.GenericSetMsgElement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class to encapsulate an app list from
 * the json structure.
 */
public class AppListMsgElement extends BaseRemoteMsgElement {

  /**
   * Values of the list_type field that the list can carry.
   */
  public static final String 
    LIST_TYPE_APPS = "apps",
    LIST_TYPE_RECOMMENDATIONS = "recoms"
  ;
  
  /** The constants for representing stages for data field */
  public static final int
    STATUS_DATA_NOT_REQUESTED = 0,
    STATUS_DATA_EXISTS_ATTACHED = 1,
    STATUS_DATA_EXISTS_NOT_ATTACHED = 2
  ;
  
  /** The json attribute constants */
  private static final String 
    SERVER_PARAM_LIST_ID = "list_id",
    SERVER_PARAM_LIST_TYPE = "list_type",
    SERVER_PARAM_LIST_TITLE = "list_name",
    SERVER_PARAM_LIST_DESC = "list_description",
    SERVER_PARAM_LIST_EXPIRES_IN_SECS = "list_expires_in",
    SERVER_PARAM_LIST_DATA = "list_data",
    SERVER_PARAM_LIST_DATA_STATUS = "list_data_status"
  ;

  /** The object members */
  private String
    mstrId,
    mstrTitle,
    mstrType,
    mstrDescription
  ;
  /**
   * Defaults to 0 when list_expires_in is absent.
   */
  private long mnExpiresInSecs;
  private int mnDataStatus;
  private GenericSetMsgElement<AppInfoMsgElement> msetApps;
  
  /**
   * Decodes the list fields from the json object.
   */
  @Override
  public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {
    JSONObject jsonFields = (JSONObject) jsonRaw;

    mstrId = jsonFields.getString(SERVER_PARAM_LIST_ID);
    mstrType = jsonFields.getString(SERVER_PARAM_LIST_TYPE);

    // The null fallbacks leave an absent title or description as null, not an empty string; both
    // can be replaced later through the setters.
    mstrTitle = jsonFields.optString(SERVER_PARAM_LIST_TITLE, null);
    mstrDescription = jsonFields.optString(SERVER_PARAM_LIST_DESC, null);
    
    mnExpiresInSecs = jsonFields.optLong(SERVER_PARAM_LIST_EXPIRES_IN_SECS, 0l);
    
    // The status is required. For example, a status of 1 needs a list_data array, or getJSONArray
    // throws JSONException. A status of 0 or 2 leaves msetApps null, even if list_data is present.
    mnDataStatus = jsonFields.getInt(SERVER_PARAM_LIST_DATA_STATUS);
    if (mnDataStatus == STATUS_DATA_EXISTS_ATTACHED) {
      JSONArray jsonApps = jsonFields.getJSONArray(SERVER_PARAM_LIST_DATA);
      msetApps =
        new GenericSetMsgElement<AppInfoMsgElement>(AppInfoMsgElement.class);
      msetApps.decode(jsonApps, this);
    }
  }

  public String getId() {
    return mstrId;
  }
  
  /** Title can be updated after decoding */
  public void setTitle(String strTitle) {
    mstrTitle = strTitle;
  }

  public String getTitle() {
    return mstrTitle;
  }

  public String getType() {
    return mstrType;
  }

  /** Description can be updated after decoding */
  public void setDescription(String strDescription) {
    mstrDescription = strDescription;
  }

  public String getDescription() {
    return mstrDescription;
  }

  public long getExpiresInSecs() {
    return mnExpiresInSecs;
  }

  public int getDataStatus() {
    return mnDataStatus;
  }

  /**
   * Returns null, not an empty list, when the apps were not attached in the decoded JSON.
   */
  public ArrayList<AppInfoMsgElement> getApps() {
    return msetApps != null ? msetApps.getItems() : null;
  }
}
