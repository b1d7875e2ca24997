package com.torvirix.apprec.msgs.resps;

import com.torvirix.apprec.msgs.elements.UserAttributesMsgElement;
import com.torvirix.apprec.msgs.elements.UserListMsgElement;
import com.torvirix.apprec.msgs.elements.WebTabsMsgElement;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.GenericMapMsgElement;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is optional. Each getter returns null when its key was absent or the status was not
 * 1.
 */
public class GetUserMeAttributesResponseMsg extends BaseRemoteResponseMsg
{
    // API parameter keys
    private static final String                           SERVER_PARAM_USER       = "user";
    private static final String                           SERVER_PARAM_USER_LISTS = "lists";
    private static final String                           SERVER_PARAM_WEB_TABS   = "tabs";

    // Class members
    private UserAttributesMsgElement                      mume;
    private GenericMapMsgElement<UserListMsgElement> mmapUserLists;
    private GenericMapMsgElement<WebTabsMsgElement>     mmapWebTabs;

    /**
     * Constructor.
     */
    public GetUserMeAttributesResponseMsg()
    {
        super();
    }

    @Override
    public void decode(Object jsonRaw, BaseRemoteMsg msgContainer)
            throws JSONException
    {
        super.decode(jsonRaw, msgContainer);

        if (mnRequestStatus == 1)
        {
            // Parse contents of the "data" field
            final JSONObject jsonFields = ((JSONObject)jsonRaw)
                    .getJSONObject("data");

            // optJSONObject returns null for a missing or non-object "user", which leaves mume
            // null.
            final JSONObject joUser = jsonFields
                    .optJSONObject(SERVER_PARAM_USER);
            if (joUser != null)
            {
                // Create the raw message element for the user fields
                mume = new UserAttributesMsgElement();

                // Decode the user attributes
                mume.decode(
                        joUser,
                        this);
            }

            // JSON array containing user lists
            final JSONArray joUserLists = jsonFields
                    .optJSONArray(SERVER_PARAM_USER_LISTS);
            // The lists arrive as a JSON array but are kept in a keyed map built by
            // GenericMapMsgElement.
            if (joUserLists != null)
            {
                // Create the raw message element for the user lists
                mmapUserLists = new GenericMapMsgElement<UserListMsgElement>(
                        UserListMsgElement.class);

                // Decode the map of user list elements
                mmapUserLists.decode(
                        joUserLists,
                        this);
            }

            // JSON array containing web tabs
            final JSONArray joWebTabs = jsonFields
                    .optJSONArray(SERVER_PARAM_WEB_TABS);
            // The tabs are also kept in a HashMap, which does not keep their order.
            // GetWebPanoramaResponseMsg uses a linked map for tabs instead.
            if (joWebTabs != null)
            {
                // Create the raw message element for the web tabs
                mmapWebTabs = new GenericMapMsgElement<WebTabsMsgElement>(
                        WebTabsMsgElement.class);

                // Decode the map of web tabs elements
                mmapWebTabs.decode(
                        joWebTabs,
                        this);
            }
        }
    }

    /**
     * Getter method.
     * 
     * @return The raw user message element.
     */
    public UserAttributesMsgElement getUserMsgElement()
    {
        return mume;
    }

    /**
     * Getter method.
     * 
     * @return The raw user lists message element.
     */
    public HashMap<String, UserListMsgElement> getUserLists()
    {
        // Returns null, not an empty map, when "lists" was absent.
        return mmapUserLists != null ? mmapUserLists.getItems() : null;
    }

    /**
     * Getter method.
     * 
     * @return The raw web tabs message element.
     */
    public HashMap<String, WebTabsMsgElement> getWebTabs()
    {
        // Returns null, not an empty map, when "tabs" was absent.
        return mmapWebTabs != null ? mmapWebTabs.getItems() : null;
    }
}
