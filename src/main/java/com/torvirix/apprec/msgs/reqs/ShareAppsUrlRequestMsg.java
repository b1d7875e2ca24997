/*
 * Builds the request for the share-URL endpoint. The constructor passes the user id to the base
 * class and keeps the caller's package-name list. encode adds that list as a JSON array under
 * "package_name" on top of the base params. newResponseMsg pairs the request with a
 * ShareAppsUrlResponseMsg for the reply.
 */
package com.torvirix.apprec.msgs.reqs;

import com.torvirix.apprec.msgs.resps.ShareAppsUrlResponseMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareAppsUrlRequestMsg extends BaseRemoteRequestMsg
{
    private static final String SERVER_PARAM_PACKAGE_NAME = "package_name";

    private List<String>        mPackageNames             = new ArrayList<String>();

    /**
     * Constructor.
     * 
     * @param strUserId
     */
    public ShareAppsUrlRequestMsg(final String strUserId, final List<String> packageNames)
    {
        super("/m/share/share_url", strUserId);

        // The caller's list replaces the empty default and is kept by reference, not copied.
        mPackageNames = packageNames;
    }

    @Override
    public Object encode() throws JSONException
    {
        // Get the JSONObject containing the base params
        JSONObject jobRoot = (JSONObject)super.encode();

        // Insert the relevant API params into the object
        try
        {
            // Put the package names into a JSON array
            final JSONArray arrayPackageNames = new JSONArray(mPackageNames);
            jobRoot.put(SERVER_PARAM_PACKAGE_NAME, arrayPackageNames);
        } catch (JSONException e)
        {
            e.printStackTrace();
            // A JSONException while adding the array prints its stack trace, and encode then
            // returns null instead of throwing.
            jobRoot = null;
        }

        return jobRoot;
    }

    @Override
    public BaseRemoteResponseMsg newResponseMsg()
    {
        return new ShareAppsUrlResponseMsg();
    }
}
