/*
 * Holds one friend entry: an id, a display name, a thumbnail URL and a flag. It is filled either
 * by the four-argument constructor or by decode from a server JSON object, and the getters return
 * the stored values unchanged.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUserMsgElement extends BaseRemoteMsgElement
{
    private static final String SERVER_PARAM_FACEBOOK_ID = "friend_id";
    private static final String SERVER_PARAM_NAME = "friend_name";
    private static final String SERVER_PARAM_URL_THUMBNAIL = "friend_icon_url";
    private static final String SERVER_PARAM_IS_FACEBOOK_USER = "is_facebook";

    private String mstrFacebookId;
    private String mstrName;
    private String mstrUrlThumbnail;
    private boolean mbIsFacebookUser;

    /**
     * Leaves every string null and the flag false until decode fills them.
     */
    public FacebookUserMsgElement()
    {
        // Empty
    }

    public FacebookUserMsgElement(String strFacebookId, String strName, String strUrlThumbnail, boolean bIsFacebookUser)
    {
        mstrFacebookId = strFacebookId;
        mstrName = strName;
        mstrUrlThumbnail = strUrlThumbnail;
        mbIsFacebookUser = bIsFacebookUser;
    }

    /**
     * All four keys are required. getString or getBoolean throws JSONException at the first
     * missing key, and any fields assigned before it keep their new values.
     */
    public void decode(Object oDecoded, BaseRemoteMsg bmContainer) throws JSONException
    {
        JSONObject jsonFields = (JSONObject) oDecoded;
        mstrFacebookId = jsonFields.getString(SERVER_PARAM_FACEBOOK_ID);
        mstrName = jsonFields.getString(SERVER_PARAM_NAME);
        mstrUrlThumbnail = jsonFields.getString(SERVER_PARAM_URL_THUMBNAIL);
        mbIsFacebookUser = jsonFields.getBoolean(SERVER_PARAM_IS_FACEBOOK_USER);
    }

    public String getFacebookId()
    {
        return mstrFacebookId;
    }

    public String getName()
    {
        return mstrName;
    }

    public String getUrlThumbnail()
    {
        return mstrUrlThumbnail;
    }

    public boolean getIsFacebookUser()
    {
        return mbIsFacebookUser;
    }
}
