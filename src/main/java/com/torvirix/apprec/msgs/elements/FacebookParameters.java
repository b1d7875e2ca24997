/*
 * Decodes login parameters sent by the server into three values, all set only by decode and read
 * back through plain getters. The first is an auth-mode string turned into a small int. The second
 * is a required list of permission strings kept in server order. The third is an optional flag
 * read as a boolean.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookParameters extends BaseRemoteMsgElement
{
    private static final String SERVER_PARAM_FACEBOOK_AUTH_TYPE = "fb_auth_mode";
    private static final String SERVER_PARAM_FACEBOOK_PERMISSIONS = "fb_permissions";
    private static final String SERVER_PARAM_FETCH_ACTIVE_FRIENDS = "faf";

    private static final String SERVER_PARAM_AUTH_TYPE_READ = "read";
    private static final String SERVER_PARAM_AUTH_TYPE_PUBLISH = "publish";

    /**
     * Starts at 0. decode sets it to 1 for "read" and 2 for "publish"; any other string leaves it
     * unchanged.
     */
    private int mnFacebookAuthType = 0;
    private ArrayList<String> marFacebookPermissions = null;
    private boolean mbShouldFetchActiveFriends;

    public void decode(Object oDecoded, BaseRemoteMsg bmContainer) throws JSONException
    {
        JSONObject jsonFacebookParams = (JSONObject) oDecoded;
        // The auth-mode key is required: getString throws JSONException if it is missing, before
        // any field changes.
        String strFacebookAuthType = jsonFacebookParams.getString(SERVER_PARAM_FACEBOOK_AUTH_TYPE);
        // Auth type ids: 1 for read, 2 for publish, 0 otherwise
        if(SERVER_PARAM_AUTH_TYPE_READ.equals(strFacebookAuthType))
        {
            mnFacebookAuthType = 1;
        }
        else if(SERVER_PARAM_AUTH_TYPE_PUBLISH.equals(strFacebookAuthType))
        {
            mnFacebookAuthType = 2;
        }
        // The permissions array is also required. An empty array gives an empty list, and the list
        // keeps duplicates.
        JSONArray jsonFacebookPermissions = jsonFacebookParams.getJSONArray(SERVER_PARAM_FACEBOOK_PERMISSIONS);
        int nItemCount = jsonFacebookPermissions.length();
        marFacebookPermissions = new ArrayList<String>(nItemCount);
        for(int i = 0; i < nItemCount; i++)
        {
            String strPermission = jsonFacebookPermissions.getString(i);
            marFacebookPermissions.add(strPermission);
        }
        // optBoolean falls back to false when "faf" is absent or cannot be read as a boolean.
        mbShouldFetchActiveFriends = jsonFacebookParams.optBoolean(SERVER_PARAM_FETCH_ACTIVE_FRIENDS, false);
    }

    public int getFacebookAuthType()
    {
        return mnFacebookAuthType;
    }

    public ArrayList<String> getFacebookPermissions()
    {
        // Null until decode has run.
        return marFacebookPermissions;
    }

    public boolean getShouldFetchActiveFriends()
    {
        return mbShouldFetchActiveFriends;
    }
}
