/*
 * Decodes the app-sync reply. With a status of 1 after the base decode, decode takes the "applist"
 * array from "data" and decodes it through a GenericSetMsgElement of AppSyncMsgElement. getApps
 * returns that set's items as an ArrayList.
 */
package com.torvirix.apprec.msgs.resps;

import com.torvirix.apprec.msgs.elements.AppSyncMsgElement;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.GenericSetMsgElement;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsSyncResponseMsg extends BaseRemoteResponseMsg
{
    // Class constants
    private static final String                                  SERVER_PARAM_APPS       = "applist";

    // Class members
    private GenericSetMsgElement<AppSyncMsgElement> msetApps;

    /**
     * Constructor.
     */
    public AppsSyncResponseMsg()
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

            // getJSONArray throws JSONException if "applist" is missing, so a success reply must
            // carry it, even if it is empty.
            final JSONArray jsonApps = jsonFields
                    .getJSONArray(SERVER_PARAM_APPS);

            msetApps = new GenericSetMsgElement<AppSyncMsgElement>(
                    AppSyncMsgElement.class);

            // Decode the JSON array
            msetApps.decode(
                    jsonApps,
                    this);
        }
    }

    /**
     * Getter method.
     * 
     * @return The decoded synced apps payload.
     */
    public ArrayList<AppSyncMsgElement> getApps()
    {
        // Returns null rather than an empty list when decode never reached the payload, for
        // example on a status other than 1.
        return msetApps != null ? msetApps.getItems() : null;
    }
}
