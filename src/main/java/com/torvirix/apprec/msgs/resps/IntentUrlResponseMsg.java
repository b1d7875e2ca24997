package com.torvirix.apprec.msgs.resps;

import com.torvirix.apprec.msgs.elements.IntentUrlMsgElement;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class IntentUrlResponseMsg extends BaseRemoteResponseMsg
{
    // Member variables
    private IntentUrlMsgElement miume;

    /**
     * Constructor.
     */
    public IntentUrlResponseMsg()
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
            final JSONObject jsonData = ((JSONObject)jsonRaw)
                    .getJSONObject("data");

            // Create the element to hold the intent URL
            miume = new IntentUrlMsgElement();

            // Decode the intent URL
            miume.decode(
                    jsonData,
                    this);
        }
    }

    /**
     * Getter method.
     * 
     * @return The intent URL.
     */
    public IntentUrlMsgElement getIntentUrl()
    {
        // Null unless a reply with status 1 was decoded.
        return miume;
    }
}
