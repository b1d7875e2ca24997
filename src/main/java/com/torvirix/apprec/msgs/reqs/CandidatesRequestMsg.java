/*
 * Requests up to a given number of candidates from "/m/fb/get_candidates", sending the count as
 * "max_num" and parsing the reply with CandidatesResponseMsg.
 */
package com.torvirix.apprec.msgs.reqs;

import com.torvirix.apprec.msgs.resps.CandidatesResponseMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class CandidatesRequestMsg extends BaseRemoteRequestMsg
{
	/**
	 * This is public so callers can pass it as nCandidateCount; the constructor does not apply it
	 * by itself.
	 */
	public static final int DEFAULT_CANDIDATE_COUNT = 32;
	
	private static final String SERVER_PARAM_N = "max_num";
	
	private int mnCandidateCount;
	
	public CandidatesRequestMsg(String strUserId, int nCandidateCount)
	{
		super("/m/fb/get_candidates", strUserId);
		// The count is stored without checks, so zero or negative values are sent as given.
		mnCandidateCount = nCandidateCount;
	}
	
	@Override
	public JSONObject encode() throws JSONException
	{
		JSONObject request = (JSONObject) super.encode();
		try
		{
			request.put(SERVER_PARAM_N, mnCandidateCount);
		}
		catch (JSONException ex)
		{
			ex.printStackTrace();
			request = null;
		}
		
		return request;
	}

	@Override
	public BaseRemoteResponseMsg newResponseMsg()
	{
		return new CandidatesResponseMsg();
	}
}
