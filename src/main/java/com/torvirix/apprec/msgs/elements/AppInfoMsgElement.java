/*
 * Decodes one app entry from JSON into its attributes, an optional context and optional nested
 * collections: users, comments, related apps and web tabs. Nested elements are decoded with this
 * object as their container. Related apps are decoded recursively as AppInfoMsgElement objects.
 * Each getter returns null when its section was absent, rather than an empty collection.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;
import com.torvirix.common.msgs.elements.GenericMapMsgElement;
import com.torvirix.common.msgs.elements.GenericSetMsgElement;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class to encapsulate the app object from
 * the json structure.
 */
public class AppInfoMsgElement extends BaseRemoteMsgElement {

  /** The json attribute constants */
  private static final String 
    SERVER_PARAM_CONTEXT = "context",
    SERVER_PARAM_ATTRIBUTES = "app",
    SERVER_PARAM_USERS = "users",
    SERVER_PARAM_COMMENTS = "comments",
    SERVER_PARAM_APPS = "apps",
    SERVER_PARAM_WEB_TABS = "tabs"
  ;
  private static final String SERVER_PARAM_RELATED = "related";

  /** The object members */
  private String mstrContext;
  private AppMsgElement mApp;
  private GenericSetMsgElement<LegacyUserWrapperMsgElement> msetUsers;
  private GenericSetMsgElement<AppCommentMsgElement> msetComments;
  private GenericSetMsgElement<AppInfoMsgElement> msetRelatedApps;
  private GenericMapMsgElement<WebTabsMsgElement> mmapWebTabs;
  
  /**
   * Decodes the app info fields from the json object.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {
    JSONObject jsonFields = (JSONObject) jsonRaw;

    // Without a context, fall back to the container's default context
    mstrContext = jsonFields.optString(SERVER_PARAM_CONTEXT, null);
    if (mstrContext == null) {
      if (msgContainer instanceof PeerInfoMsgElement) {
        PeerInfoMsgElement pime = (PeerInfoMsgElement)msgContainer;
        mstrContext = pime.getDefaultContextApps();
      }
    }
    
    // The "app" object is required; getJSONObject throws JSONException if it is missing, which
    // aborts the decode.
    JSONObject jsonAppInfo = jsonFields.getJSONObject(SERVER_PARAM_ATTRIBUTES);
    mApp = new AppMsgElement();
    mApp.decode(jsonAppInfo, this);
    
    // Each optional array is decoded only when present, so its field stays null and its getter
    // returns null otherwise.
    JSONArray jsonUsers = jsonFields.optJSONArray(SERVER_PARAM_USERS);
    if (jsonUsers != null) {
      msetUsers = new GenericSetMsgElement<LegacyUserWrapperMsgElement>(LegacyUserWrapperMsgElement.class);
      msetUsers.decode(jsonUsers, this);
    }

    JSONArray jsonComments = jsonFields.optJSONArray(SERVER_PARAM_COMMENTS);
    if (jsonComments != null) {
      msetComments = new GenericSetMsgElement<AppCommentMsgElement>(AppCommentMsgElement.class);
      msetComments.decode(jsonComments, this);
    }
    
    // When "related" is present its "apps" array is required. Each related entry gets this object
    // as container, not a PeerInfoMsgElement, so an entry without its own context keeps a null
    // context.
    JSONObject jsonRelated = jsonFields.optJSONObject(SERVER_PARAM_RELATED);
    if (jsonRelated != null) {
      JSONArray jsonApps = jsonRelated.getJSONArray(SERVER_PARAM_APPS);
      msetRelatedApps = 
        new GenericSetMsgElement<AppInfoMsgElement>(AppInfoMsgElement.class);
      msetRelatedApps.decode(jsonApps, this);
    }
    
    JSONArray jsonWebTabs = jsonFields.optJSONArray(SERVER_PARAM_WEB_TABS);
    if (jsonWebTabs != null) {
      // Web tabs arrive as a JSON array but are held in a map element, and getWebTabs exposes them
      // as a HashMap keyed by string.
      mmapWebTabs = new GenericMapMsgElement<WebTabsMsgElement>(WebTabsMsgElement.class);
      mmapWebTabs.decode(jsonWebTabs, this);
    }
  }

  public String getContext() {
    return mstrContext;
  }

  public AppMsgElement getApp() {
    return mApp;
  }

  public ArrayList<LegacyUserWrapperMsgElement> getUsers() {
    return msetUsers != null ? msetUsers.getItems() : null;
  }

  public ArrayList<AppCommentMsgElement> getComments() {
    return msetComments != null ? msetComments.getItems() : null;
  }

  public ArrayList<AppInfoMsgElement> getRelatedApps() {
    return msetRelatedApps != null ? msetRelatedApps.getItems() : null;
  }
  
  public HashMap<String, WebTabsMsgElement> getWebTabs() {
    return mmapWebTabs != null ? mmapWebTabs.getItems() : null;
  }
}
