/*
 * Follows or unfollows another user through "/m/user/follow". It sends the peer's id as "fuid",
 * the direction as a JSON boolean under "follow" and an optional server context, and
 * StatusResponseMsg parses the reply.
 */
package com.torvirix.apprec.msgs.reqs;

import android.text.TextUtils;

import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.msgs.resps.StatusResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowPeerRequestMsg extends BaseRemoteRequestMsg
{
	private static final String SERVER_PARAM_PEER_UID = "fuid";
	private static final String SERVER_PARAM_FOLLOW = "follow";
	
	private boolean mbFollow;
	private String mstrPeerUserId;
	private String mstrServerContext;
	
	public FollowPeerRequestMsg(String strUserId, String strPeerUserId, boolean bFollow, String strSeverContext)
	{
		super("/m/user/follow", strUserId);
		mbFollow = bFollow;
		mstrPeerUserId = strPeerUserId;
		mstrServerContext = strSeverContext;
	}

	@Override
	public JSONObject encode() throws JSONException
	{
		JSONObject request = (JSONObject) super.encode();
		try
		{
			request.put(SERVER_PARAM_PEER_UID, mstrPeerUserId);
			// One request serves both directions: true follows and false unfollows.
			request.put(SERVER_PARAM_FOLLOW, mbFollow);
			
			// The context is written directly under "context" instead of through putServerContext,
			// and it is skipped when null or empty.
			if(!TextUtils.isEmpty(mstrServerContext))
				request.put("context", mstrServerContext);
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
