/*
 * Pairs a user's attributes with a context string. The pair is either set through the two-argument
 * constructor or decoded from a JSON object whose "user" object goes to a fresh
 * UserAttributesMsgElement.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;

import org.json.JSONException;
import org.json.JSONObject;

public class LegacyUserWrapperMsgElement extends BaseRemoteMsgElement {

    private static final String SERVER_PARAM_CONTEXT = "context";
    private static final String SERVER_PARAM_USER = "user";

    protected UserAttributesMsgElement mUserAttributes;
    protected String mstrContext;

    public LegacyUserWrapperMsgElement() {
    }

    public LegacyUserWrapperMsgElement(UserAttributesMsgElement uame, String strContext) {
        mUserAttributes = uame;
        mstrContext = strContext;
    }

    @Override
    public void decode(Object jsonRaw, BaseRemoteMsg msgContainer)
            throws JSONException {
        JSONObject jsonFields = (JSONObject) jsonRaw;

        // The context is optional and becomes an empty string when absent.
        mstrContext = jsonFields.optString(SERVER_PARAM_CONTEXT);

        // A missing user object throws JSONException, but only after the context has already been
        // overwritten.
        JSONObject jsonUser = jsonFields.getJSONObject(SERVER_PARAM_USER);
        // A new attributes instance replaces any instance the constructor stored.
        mUserAttributes = new UserAttributesMsgElement();
        mUserAttributes.decode(jsonUser, this);
    }

    public UserAttributesMsgElement getUserAttributes() {
        return mUserAttributes;
    }

    public String getContext() {
        return mstrContext;
    }
}
