/*
 * Holds the public attributes of one user as decoded from server JSON: id, nickname, avatar URL,
 * the "is_facebook" flag and a bitmask of actions. Instances are either built through the full
 * constructor or created empty and filled by decode. The getters only read the fields back.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAttributesMsgElement extends BaseRemoteMsgElement {

    private static final String SERVER_PARAM_UID = "uid";
    private static final String SERVER_PARAM_NICKNAME = "uname";
    private static final String SERVER_PARAM_URL_AVATAR = "icon_url";
    private static final String SERVER_PARAM_IS_FACEBOOK_USER = "is_facebook";
    private static final String SERVER_PARAM_ACTION = "action";

    /**
     * Bit flags that combine into one action value: 5 is ACTION_INSTALLED (1) plus ACTION_ADDICTED
     * (4), and 0 means none.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_INSTALLED = 1 << 0;
    public static final int ACTION_FAVORITE = 1 << 1;
    public static final int ACTION_ADDICTED = 1 << 2;

    protected String mstrUserId;
    protected String mstrNickname;
    protected String mstrUrlAvatar;
    protected boolean mbIsFacebookUser;
    protected int mnAction;

    // For dynamic serialization/deserialization
    public UserAttributesMsgElement() {

    }

    public UserAttributesMsgElement(String strUserId, String strNickname,
                                    String strUrlAvatar, boolean bIsFacebookUser, int nAction) {
        mstrUserId = strUserId;
        mstrNickname = strNickname;
        mstrUrlAvatar = strUrlAvatar;
        mbIsFacebookUser = bIsFacebookUser;
        mnAction = nAction;
    }

    @Override
    public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {

        JSONObject jsonFields = (JSONObject) jsonRaw;
        // The id, nickname and avatar URL are required, so a missing one makes getString throw and
        // leaves the later fields unset. The flag falls back to false and the action mask to
        // ACTION_NONE.
        mstrUserId = jsonFields.getString(SERVER_PARAM_UID);
        mstrNickname = jsonFields.getString(SERVER_PARAM_NICKNAME);
        mstrUrlAvatar = jsonFields.getString(SERVER_PARAM_URL_AVATAR);
        mbIsFacebookUser = jsonFields.optBoolean(SERVER_PARAM_IS_FACEBOOK_USER, false);
        mnAction = jsonFields.optInt(SERVER_PARAM_ACTION, ACTION_NONE);
    }

    public String getUserId() {
        return mstrUserId;
    }

    public String getNickname() {
        return mstrNickname;
    }

    public String getUrlAvatar() {
        return mstrUrlAvatar;
    }

    public boolean getIsFacebookUser() {
        return mbIsFacebookUser;
    }

    public int getAction() {
        return mnAction;
    }
}
