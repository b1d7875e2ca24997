/*
 * Decodes the app-info reply. After the base decode, a status of 1 makes decode hand the whole
 * "data" object to the AppInfoMsgElement, which getAppInfo returns.
 */
package com.torvirix.apprec.msgs.resps;

import com.torvirix.apprec.msgs.elements.AppInfoMsgElement;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoResponseMsg extends BaseRemoteResponseMsg
{
    // Class members
    private AppInfoMsgElement mAppInfo;

    /**
     * Constructor.
     */
    public AppInfoResponseMsg()
    {
        // The element is created up front, so getAppInfo never returns null. If the status is not
        // 1, it returns an element that was never decoded.
        mAppInfo = new AppInfoMsgElement();
    }

    @Override
    public void decode(Object jsonRaw, BaseRemoteMsg msgContainer)
            throws JSONException
    {
        super.decode(jsonRaw, msgContainer);

        if (mnRequestStatus == 1)
        {
            // Parse contents of the "data" field
            final JSONObject jsonData = ((JSONObject)jsonRaw).getJSONObject(
                    "data");

            // Extract app info
            mAppInfo.decode(
                    jsonData,
                    this);
        }
    }

    /**
     * Getter method.
     * 
     * @return The decoded app info payload.
     */
    public AppInfoMsgElement getAppInfo()
    {
        return mAppInfo;
    }
}
