/*
 * Decodes a user's identity fields and a list of recent app events, reading the identity under its
 * own keys instead of calling the parent's decode. From the list and a "more" marker it derives an
 * event count and an unseen flag. The flag stays set until resetRecentEventsUnseen clears it. Both
 * constructors start with no events, and the four-argument one fills the identity fields directly.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.GenericSetMsgElement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeerUpdatesMsgElement extends UserAttributesMsgElement {

    private static final String SERVER_PARAM_UID = "uuid";
    private static final String SERVER_PARAM_NICKNAME = "name";
    private static final String SERVER_PARAM_URL_AVATAR = "icon_url";
    private static final String SERVER_PARAM_IS_FACEBOOK_USER = "is_facebook";
    private static final String SERVER_PARAM_UPDATES = "updates";
    private static final String SERVER_PARAM_UPDATES_MORE = "more";
    private static final String SERVER_PARAM_TIMESTAMP = "timestamp";

    private GenericSetMsgElement<AppMsgElement> msetRecentEvents;
    /**
     * The number of decoded events, plus one when the server sets "more".
     */
    private int mnRecentEventsCount;
    /**
     * Set during decode only when the count is positive. If the updates key is absent, decode
     * leaves the flag as it was.
     */
    private boolean mbRecentEventsUnseen;
    private long mnRecentEventsTimestamp;

    public PeerUpdatesMsgElement() {
        mbIsFacebookUser = false;
        msetRecentEvents = null;
        mnRecentEventsCount = 0;
        mbRecentEventsUnseen = false;
    }

    public PeerUpdatesMsgElement(String strUid, String strNickname, String strUrlAvatar, boolean bIsFacebook) {
        mstrUserId = strUid;
        mstrNickname = strNickname;
        mstrUrlAvatar = strUrlAvatar;
        mbIsFacebookUser = bIsFacebook;
        msetRecentEvents = null;
        mnRecentEventsCount = 0;
        mbRecentEventsUnseen = false;
    }

    @Override
    public void decode(Object jsonRaw, BaseRemoteMsg msgContainer)
        throws JSONException
    {
        JSONObject jsonFields = (JSONObject) jsonRaw;

        // All four identity keys are required and read with getString or getBoolean, so a missing
        // one throws JSONException.
        mstrUserId = jsonFields.getString(SERVER_PARAM_UID);
        mstrNickname = jsonFields.getString(SERVER_PARAM_NICKNAME);
        mstrUrlAvatar = jsonFields.getString(SERVER_PARAM_URL_AVATAR);
        mbIsFacebookUser = jsonFields.getBoolean(SERVER_PARAM_IS_FACEBOOK_USER);
        // The count is cleared before the optional updates block, so a decode without updates
        // reports 0.
        mnRecentEventsCount = 0;

        if (jsonFields.has(SERVER_PARAM_UPDATES)) {
            JSONArray jsonUpdates = jsonFields.getJSONArray(SERVER_PARAM_UPDATES);

            msetRecentEvents = new GenericSetMsgElement<AppMsgElement>(
                    AppMsgElement.class);
            msetRecentEvents.decode(jsonUpdates, this);
            // When updates are present, "more" is required. For example, 3 events with more true
            // give 4, and 0 events with more false give 0, which leaves the unseen flag false.
            mnRecentEventsCount = msetRecentEvents.getItems().size() +
                    (jsonFields.getBoolean(SERVER_PARAM_UPDATES_MORE) ? 1 : 0);
            mbRecentEventsUnseen = mnRecentEventsCount > 0;
        }

        // The timestamp is required even when no updates are sent, and it is read last, after the
        // other fields have been assigned.
        mnRecentEventsTimestamp = jsonFields.getLong(SERVER_PARAM_TIMESTAMP);
    }

    public ArrayList<AppMsgElement> getRecentEvents() {
        return (msetRecentEvents != null) ? msetRecentEvents.getItems() : null;
    }

    public int getRecentEventsCount() {
        return mnRecentEventsCount;
    }

    public boolean isRecentEventsUnseen() {
        return mbRecentEventsUnseen;
    }

    public void resetRecentEventsUnseen() {
        mbRecentEventsUnseen = false;
    }

    public long getRecentEventsTimestamp() {
        return mnRecentEventsTimestamp;
    }
}
