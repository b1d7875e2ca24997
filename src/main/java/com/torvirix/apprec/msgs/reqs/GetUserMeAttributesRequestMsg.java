/*
 * Fetches the current user's attributes from "/m/user/attributes". The only extra field is an
 * optional server context, so without one the body is just what the base class encodes.
 */
package com.torvirix.apprec.msgs.reqs;

import android.text.TextUtils;

import com.torvirix.apprec.msgs.resps.GetUserMeAttributesResponseMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class GetUserMeAttributesRequestMsg extends BaseRemoteRequestMsg
{
	private String mstrServerContext;
	
	public GetUserMeAttributesRequestMsg(String strUserId, String strSeverContext)
	{
		super("/m/user/attributes", strUserId);
		mstrServerContext = strSeverContext;
	}

	@Override
	public JSONObject encode() throws JSONException
	{
		JSONObject request = (JSONObject) super.encode();
		try
		{
			// A null or empty context leaves the key out; only a JSON error produces a null
			// result.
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
		return new GetUserMeAttributesResponseMsg();
	}

}
