package com.torvirix.apprec.msgs.resps;

import com.torvirix.apprec.msgs.elements.AppListMsgElement;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class GetWidgetAppListResponseMsg extends BaseRemoteResponseMsg
{
    // Class constants
    private static final String SERVER_PARAM_APP_LIST = "app_list";

    // Class members
    private AppListMsgElement mAppList = null;

    /**
     * Constructor.
     */
    public GetWidgetAppListResponseMsg()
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
            final JSONObject jobData = ((JSONObject)jsonRaw)
                    .getJSONObject("data");

            // "app_list" is required: getJSONObject throws if it is missing or is not an object.
            final JSONObject jobAppList = jobData
                    .getJSONObject(SERVER_PARAM_APP_LIST);

            // Create the app list element
            mAppList = new AppListMsgElement();

            // Decode the list of apps
            mAppList.decode(
                    jobAppList,
                    this);
        }
    }

    /**
     * @return The list of app elements.
     */
    public AppListMsgElement getAppList()
    {
        // Null until a reply with status 1 has been decoded.
        return mAppList;
    }
}
