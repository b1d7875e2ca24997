/*
 * Decodes one named user list. "list_id" becomes the inherited key, and "title" and "size" are
 * required. An optional "data" object is handed to a nested CaptionedAppsOrPeersMsgElement, with
 * this list as its container.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseKeyedMsgElement;

import org.json.JSONException;
import org.json.JSONObject;

public class UserListMsgElement extends BaseKeyedMsgElement {

    private static final String SERVER_PARAM_LIST_ID = "list_id";
    private static final String SERVER_PARAM_LIST_TITLE = "title";
    private static final String SERVER_PARAM_LIST_SIZE = "size";
    private static final String SERVER_PARAM_LIST_CONTENT = "data";

    private String mstrTitle;
    private int mnSize;
    private CaptionedAppsOrPeersMsgElement mcaopme;

    @Override
    public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {

        JSONObject jsonFields = (JSONObject) jsonRaw;
        mstrKey = jsonFields.getString(SERVER_PARAM_LIST_ID);
        mstrTitle = jsonFields.getString(SERVER_PARAM_LIST_TITLE);
        // The size is taken as the server sends it, not counted from the nested data. That data
        // may be absent, in which case getData returns null.
        mnSize = jsonFields.getInt(SERVER_PARAM_LIST_SIZE);
        JSONObject jsonList = jsonFields.optJSONObject(SERVER_PARAM_LIST_CONTENT);
        if (jsonList != null) {
            mcaopme = new CaptionedAppsOrPeersMsgElement();
            mcaopme.decode(jsonList, this);
        }
    }

    public String getTitle() {
        return mstrTitle;
    }

    public int getSize() {
        return mnSize;
    }

    public CaptionedAppsOrPeersMsgElement getData() {
        return mcaopme;
    }
}
