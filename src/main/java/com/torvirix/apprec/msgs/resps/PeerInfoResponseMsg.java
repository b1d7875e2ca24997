package com.torvirix.apprec.msgs.resps;

import com.torvirix.apprec.msgs.elements.PeerInfoMsgElement;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes another user's info: "data" itself is the peer info element.
 */
public class PeerInfoResponseMsg extends BaseRemoteResponseMsg
{
    // Class members
    private PeerInfoMsgElement mPeer;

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

            mPeer = new PeerInfoMsgElement();

            // Decode the peer info
            mPeer.decode(
                    jsonData,
                    this);
        }
    }

    /**
     * Getter method.
     * 
     * @return The peer's info.
     */
    public PeerInfoMsgElement getPeer()
    {
        // Null unless a reply with status 1 was decoded.
        return mPeer;
    }
}
