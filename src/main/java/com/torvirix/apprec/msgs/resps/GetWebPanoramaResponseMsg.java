package com.torvirix.apprec.msgs.resps;

import com.torvirix.apprec.msgs.elements.WebTabsMsgElement;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.GenericLinkedMapMsgElement;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes the web tabs sent in "data", keeping them in the order they were received.
 */
public class GetWebPanoramaResponseMsg extends BaseRemoteResponseMsg
{
    // API parameter keys
    private static final String                                                 SERVER_PARAM_WEB_TABS = "tabs";

    // Class members
    private GenericLinkedMapMsgElement<WebTabsMsgElement> mmapWebTabs;

    /**
     * Constructor.
     */
    public GetWebPanoramaResponseMsg()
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

            // Get the JSON content for web tabs
            final JSONArray jsonWebTabs = jsonFields
                    .optJSONArray(SERVER_PARAM_WEB_TABS);

            // "tabs" is optional. When it is missing or not an array, getWebTabs() returns null.
            if (jsonWebTabs != null)
            {
                // Create the raw message element for the web tabs
                mmapWebTabs = new GenericLinkedMapMsgElement<WebTabsMsgElement>(
                        WebTabsMsgElement.class);

                // Decode the map of web tabs elements
                mmapWebTabs.decode(
                        jsonWebTabs,
                        this);
            }
        }
    }

    /**
     * Getter method.
     * 
     * @return The raw web tabs message element.
     */
    public LinkedHashMap<String, WebTabsMsgElement> getWebTabs()
    {
        // Returns null, not an empty map, when no tabs were decoded.
        return mmapWebTabs != null ? mmapWebTabs.getItems() : null;
    }
}
