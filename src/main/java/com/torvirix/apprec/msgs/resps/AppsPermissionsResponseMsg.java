/*
 * Decodes the reply that lists apps with their permissions. When the status is 1 after the base
 * decode, decode reads the "apps" array from "data". It then lets a GenericSetMsgElement of
 * AppPermissionsMsgElement decode that array.
 */
package com.torvirix.apprec.msgs.resps;

import com.torvirix.apprec.msgs.elements.AppPermissionsMsgElement;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.GenericSetMsgElement;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsPermissionsResponseMsg extends BaseRemoteResponseMsg
{
    // API parameter keys
    private static final String                                 SERVER_PARAM_APPS = "apps";

    // Class members
    private GenericSetMsgElement<AppPermissionsMsgElement> marPermissions;

    /**
     * Constructor.
     */
    public AppsPermissionsResponseMsg()
    {
        super();
    }

    @Override
    public void decode(Object jsonRaw, BaseRemoteMsg msgContainer)
            throws JSONException
    {
        super.decode(jsonRaw, msgContainer);

        // Any other status skips the payload and leaves marPermissions null, so getPermissions
        // then returns null.
        if (mnRequestStatus == 1)
        {
            // Parse contents of the "data" field
            final JSONObject jsonFields = ((JSONObject)jsonRaw)
                    .getJSONObject("data");

            // getJSONArray throws JSONException when "data" has no "apps" array, so a success
            // reply without it fails the decode.
            final JSONArray jsonAppsPermissions = jsonFields
                    .getJSONArray(SERVER_PARAM_APPS);

            // A new set is built on each decode, so decoding again replaces earlier results
            // instead of adding to them.
            marPermissions = new GenericSetMsgElement<AppPermissionsMsgElement>(
                    AppPermissionsMsgElement.class);

            // Decode the JSON array
            marPermissions.decode(
                    jsonAppsPermissions,
                    this);
        }
    }

    /**
     * Getter method.
     * 
     * @return The decoded apps permissions payload.
     */
    public GenericSetMsgElement<AppPermissionsMsgElement> getPermissions()
    {
        return marPermissions;
    }
}
