/*
 * Decodes the candidates reply. When the status is 1 after the base decode, decode takes the
 * "candidates" object out of "data". It decodes that object into a new CandidatesMsgElement, which
 * getCandidates returns.
 */
package com.torvirix.apprec.msgs.resps;

import com.torvirix.apprec.msgs.elements.CandidatesMsgElement;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class CandidatesResponseMsg extends BaseRemoteResponseMsg
{
    // API parameter keys
    private static final String  SERVER_PARAM_CANDIDATES = "candidates";

    // Class members
    private CandidatesMsgElement mCandidates;

    /**
     * Constructor.
     */
    public CandidatesResponseMsg()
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
            // Both getJSONObject calls throw JSONException when "data" or "candidates" is missing,
            // so decode fails instead of leaving an empty payload.
            final JSONObject jsonFields = ((JSONObject)jsonRaw)
                    .getJSONObject("data");

            // Get the candidates payload
            final JSONObject jsonCandidates = jsonFields
                    .getJSONObject(SERVER_PARAM_CANDIDATES);

            mCandidates = new CandidatesMsgElement();

            // Decode the candidates payload
            mCandidates.decode(
                    jsonCandidates,
                    this);
        }
    }

    /**
     * Getter method.
     * 
     * @return The payload of candidates
     */
    public CandidatesMsgElement getCandidates()
    {
        // Returns null unless decode ran with a status of 1.
        return mCandidates;
    }
}
