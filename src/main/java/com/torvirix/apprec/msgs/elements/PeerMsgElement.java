/*
 * Extends the user attributes with follow-relationship flags, a Facebook id and follower and
 * following counts. decode first lets the parent read the common user fields from the same JSON
 * object, then reads the extra keys, every one of them optional. The seven-argument constructor
 * builds an instance locally, and beyond the parent fields it sets only the following flag and the
 * Facebook id.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerMsgElement extends UserAttributesMsgElement {

    private static final String SERVER_PARAM_IS_MY_FOLLOWER = "is_my_follower";
    private static final String SERVER_PARAM_IS_FOLLOWING = "is_following";
    private static final String SERVER_PARAM_CAN_I_FOLLOW = "can_follow";
    private static final String SERVER_PARAM_FACEBOOK_ID = "fb_id";

    private static final String SERVER_PARAM_NUM_FOLLOWING = "num_following";
    private static final String SERVER_PARAM_NUM_FOLLOWERS = "num_followers";

    private boolean mbIsMyFollower;
    private boolean mbIsFollowing;
    private boolean mbCanIFollow;
    private String mstrFacebookUserId;

    private int mnFollowing;
    private int mnFollowers;
    /**
     * Holds the same -1 that decode uses as the fallback for missing counts, though decode passes
     * the literal rather than this constant.
     */
    public static final int INVALID_VALUE = -1;

    public PeerMsgElement() {
    }

    public PeerMsgElement(String strUserId, String strNickname,
            String strUrlAvatar, boolean bIsFacebookUser, int nAction,
            boolean bIsFollowing, String strFacebookUserId) {
        super(strUserId, strNickname, strUrlAvatar, bIsFacebookUser, nAction);
        mbIsFollowing = bIsFollowing;
        mstrFacebookUserId = strFacebookUserId;
    }

    @Override
    public void decode(Object jsonRaw, BaseRemoteMsg msgContainer)
            throws JSONException {

        // The parent fields are decoded first, so a failure there throws before any peer-specific
        // field changes.
        super.decode(jsonRaw, msgContainer);

        JSONObject jsonFields = (JSONObject) jsonRaw;

        // optBoolean yields false for a missing key, so an absent flag reads as not following and
        // not allowed to follow.
        mbIsMyFollower = jsonFields.optBoolean(SERVER_PARAM_IS_MY_FOLLOWER);
        mbIsFollowing = jsonFields.optBoolean(SERVER_PARAM_IS_FOLLOWING);
        mbCanIFollow = jsonFields.optBoolean(SERVER_PARAM_CAN_I_FOLLOW);
        // The null fallback keeps a missing Facebook id as null rather than an empty string.
        mstrFacebookUserId = jsonFields.optString(SERVER_PARAM_FACEBOOK_ID,
                null);

        // A missing count becomes -1, which keeps it apart from a real zero, while instances built
        // with the constructor keep 0.
        mnFollowing = jsonFields.optInt(SERVER_PARAM_NUM_FOLLOWING, -1);
        mnFollowers = jsonFields.optInt(SERVER_PARAM_NUM_FOLLOWERS, -1);
    }

    public boolean getIsFollowing() {
        return mbIsFollowing;
    }

    public boolean getIsMyFollower() {
        return mbIsMyFollower;
    }

    public boolean getCanIFollow() {
        return mbCanIFollow;
    }

    public String getFacebookUserId() {
        return mstrFacebookUserId;
    }

    /**
     * These setters let callers change the following flag and the Facebook id without decoding
     * again.
     */
    public void setIsFollowing(boolean bIsFollowing) {
        mbIsFollowing = bIsFollowing;
    }

    public void setFacebookUserId(String strFacebookUserId) {
        mstrFacebookUserId = strFacebookUserId;
    }

    public int getNumOfFollowing() {
        return mnFollowing;
    }

    public int getNumOfFollowers() {
        return mnFollowers;
    }
}
