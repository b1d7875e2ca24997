/*
 * Encodes a request to "/m/appinfo/reject" that carries one package name and an integer reason
 * code, and pairs it with a generic StatusResponseMsg for the reply. Both values are sent exactly
 * as they were given to the constructor. If adding them fails, encode() returns null instead of
 * throwing.
 */
package com.torvirix.apprec.msgs.reqs;

import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.msgs.resps.StatusResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class AppRejectRequestMsg extends BaseRemoteRequestMsg
{
	private static final String SERVER_PARAM_PNAME = "package_name";
	private static final String SERVER_PARAM_REASON = "reason";
	
	private String mstrPackageName;
	/**
	 * The reason code is passed through as it is, and no range is checked here.
	 */
	private int mnReasonCode;
	
	public AppRejectRequestMsg(String _strUserId, String _strPackageName, int nReasonCode)
	{
		super("/m/appinfo/reject", _strUserId);
		mstrPackageName = _strPackageName;
		mnReasonCode = nReasonCode;
	}

	@Override
	public JSONObject encode() throws JSONException
	{
		JSONObject request = (JSONObject) super.encode();
		try
		{
			request.put(SERVER_PARAM_PNAME, mstrPackageName);
			request.put(SERVER_PARAM_REASON, mnReasonCode);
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
