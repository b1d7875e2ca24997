/*
 * Tells "/m/user/update_friend_checktime" how far one friend's feed has been seen. It sends the
 * friend's id as "fuid" and the point in time as a long "timestamp", and a plain StatusResponseMsg
 * parses the reply.
 */
package com.torvirix.apprec.msgs.reqs;

import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.msgs.resps.StatusResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendFeedMarkSeenRequestMsg extends BaseRemoteRequestMsg
{
	private static final String SERVER_PARAM_TIMESTAMP = "timestamp";
	private static final String SERVER_PARAM_FRIEND_UID = "fuid";

	private String mstrFriendUserId;
	/**
	 * The timestamp is sent unchanged, so its unit and epoch are whatever the caller supplies.
	 */
	private long mnTimestamp;
	
	public FriendFeedMarkSeenRequestMsg(String _strUserId, String _strFriendUserId, long _nTimestamp)
	{
		super("/m/user/update_friend_checktime", _strUserId);
		mstrFriendUserId = _strFriendUserId;
		mnTimestamp = _nTimestamp;
	}

	@Override
	public JSONObject encode() throws JSONException
	{
		JSONObject request = (JSONObject) super.encode();
		try
		{
			request.put(SERVER_PARAM_FRIEND_UID, mstrFriendUserId);
			// It is stored as a long, so values beyond the int range are kept whole.
			request.put(SERVER_PARAM_TIMESTAMP, mnTimestamp);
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
		return new StatusResponseMsg();
	}
}
