package com.torvirix.apprec.msgs.resps;

import com.torvirix.apprec.msgs.elements.UserAttributesMsgElement;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes the updated user's attributes (uid, uname, icon_url, is_facebook, action) from "data.user".
 */
public class RegisterUserUpdateResponseMsg extends BaseRemoteResponseMsg
{
    private static final String      SERVER_PARAM_USER = "user";

    // Class members
    private UserAttributesMsgElement muame;

    @Override
    public void decode(Object jsonRaw, BaseRemoteMsg msgContainer)
            throws JSONException
    {
        super.decode(jsonRaw, msgContainer);

        if (mnRequestStatus == 1)
        {
            // Parse contents of the "data" field
            final JSONObject jsonData = ((JSONObject)jsonRaw)
                    .getJSONObject("data");

            // "user" is required: getJSONObject throws if it is missing.
            final JSONObject joUser = jsonData.getJSONObject(SERVER_PARAM_USER);

            muame = new UserAttributesMsgElement();

            muame.decode(
                    joUser,
                    this);
        }
    }

    /**
     * Getter method.
     * 
     * @return The updated user's attributes.
     */
    public UserAttributesMsgElement getUserAttributes()
    {
        // Null unless a reply with status 1 was decoded.
        return muame;
    }
}
