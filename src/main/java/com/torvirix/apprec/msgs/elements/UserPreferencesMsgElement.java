/*
 * Builds the "settings" object of the profile upload from three preference flags. Unlike the other
 * request fragments, every flag is always written, giving for example
 * {"visible":true,"fb_publish_actions":false,"charts_homescreen":true}. Decode is not supported
 * and always throws.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPreferencesMsgElement extends BaseRemoteMsgElement {

    private static final String SERVER_PARAM_VISIBLE = "visible";
    private static final String SERVER_PARAM_FB_PUBLISH_ACTIONS = "fb_publish_actions";
    private static final String SERVER_PARAM_USE_CHARTS_AS_HOMESCREEN = "charts_homescreen";

    /**
     * Set only at construction; with no setters, a change needs a new element.
     */
    private boolean mbIsVisible;
    private boolean mbFacebookPublishActions;
    private boolean mbUseChartsAsHomescreen;

    public UserPreferencesMsgElement(boolean bIsVisible,
                                     boolean bFacebookPublishActions, boolean bUseChartsAsHomescreen) {
        mbIsVisible = bIsVisible;
        mbFacebookPublishActions = bFacebookPublishActions;
        mbUseChartsAsHomescreen = bUseChartsAsHomescreen;
    }

    @Override
    public JSONObject encode() {

        JSONObject request = new JSONObject();
        try {
            request.put(SERVER_PARAM_VISIBLE, mbIsVisible);
            request.put(SERVER_PARAM_FB_PUBLISH_ACTIONS,
                    mbFacebookPublishActions);
            request.put(SERVER_PARAM_USE_CHARTS_AS_HOMESCREEN,
                    mbUseChartsAsHomescreen);
        } catch (JSONException ex) {
            ex.printStackTrace();
            // On a JSONException the result becomes null. The profile upload then ends up with no
            // "settings" entry, because org.json drops a null value on put.
            request = null;
        }
        return request;
    }

    @Override
    public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {
        throw new JSONException((String) null);
    }
}
