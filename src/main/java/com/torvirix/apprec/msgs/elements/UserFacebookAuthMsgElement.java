/*
 * Builds the request fragment that carries an access token with its expiry and last update time,
 * for embedding in the profile upload. Each field is written only when it differs from its unset
 * value. Decode is not supported and always throws.
 */
package com.torvirix.apprec.msgs.elements;

import android.text.TextUtils;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;

import org.json.JSONException;
import org.json.JSONObject;

public class UserFacebookAuthMsgElement extends BaseRemoteMsgElement {

    private static final String SERVER_PARAM_FB_ACCESS_TOKEN = "auth";
    private static final String SERVER_PARAM_FB_EXPIRY = "expires_in";
    private static final String SERVER_PARAM_FB_LAST_UPDATE = "update_at";

    private String mstrFbAccessToken;
    private long mnFbAccessTokenExpiry;
    private long mnFbTokenLastUpdate;

    public UserFacebookAuthMsgElement(String strFbAccessToken,
                                      long nFbAccessTokenExpiry, long nFbTokenLastUpdate) {
        mstrFbAccessToken = strFbAccessToken;
        mnFbAccessTokenExpiry = nFbAccessTokenExpiry;
        mnFbTokenLastUpdate = nFbTokenLastUpdate;
    }

    @Override
    public JSONObject encode() {

        JSONObject request = new JSONObject();
        try {
            // The unset values are an empty or null token, an expiry of -1 and a last update of 0.
            // So ("abc", -1, 0) encodes to {"auth":"abc"}, and (null, -1, 0) encodes to an empty
            // object that the caller can detect by its length.
            if (!TextUtils.isEmpty(mstrFbAccessToken)) {
                request.put(SERVER_PARAM_FB_ACCESS_TOKEN, mstrFbAccessToken);
            }
            if (mnFbAccessTokenExpiry != -1) {
                request.put(SERVER_PARAM_FB_EXPIRY, mnFbAccessTokenExpiry);
            }
            if (mnFbTokenLastUpdate != 0) {
                request.put(SERVER_PARAM_FB_LAST_UPDATE, mnFbTokenLastUpdate);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            request = null;
        }
        return request;
    }

    @Override
    public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {
        throw new JSONException((String) null);
    }
}
