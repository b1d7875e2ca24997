/*
 * Builds the request body that identifies a user. Encode returns a JSONObject holding only the
 * "uid" entry. This element is only sent, never read, so decode always throws a JSONException with
 * no message.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsUserMsgElement extends BaseRemoteMsgElement {

    private static final String SERVER_PARAM_UID = "uid";

    private String mstrUserId;

    public SettingsUserMsgElement(String strUserId) {
        mstrUserId = strUserId;
    }

    @Override
    public JSONObject encode() {

        JSONObject request = new JSONObject();
        try {
            request.put(SERVER_PARAM_UID, mstrUserId);

        } catch (JSONException ex) {
            ex.printStackTrace();
            // A JSONException is logged and turned into a null result, so callers must check for
            // null.
            request = null;
        }
        return request;
    }

    @Override
    public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {
        throw new JSONException((String) null);
    }
}
