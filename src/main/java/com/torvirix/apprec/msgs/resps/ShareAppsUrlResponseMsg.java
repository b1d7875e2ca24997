package com.torvirix.apprec.msgs.resps;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes the URL under which the requested apps are shared, from "data.url".
 */
public class ShareAppsUrlResponseMsg extends BaseRemoteResponseMsg
{
    // API parameter keys
    private static final String SERVER_PARAM_URL = "url";

    // Class members
    private String              mstrShareUrl;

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

            // "url" is required: getString throws if it is missing.
            mstrShareUrl = jsonData.getString(SERVER_PARAM_URL);
        }
    }

    /**
     * Getter method.
     * 
     * @return The share URL.
     */
    public String getShareUrl()
    {
        // Null unless a reply with status 1 was decoded.
        return mstrShareUrl;
    }
}
