/*
 * Sends the "/m/user/hello" request, which bundles a user, a device and a session element. Each
 * element is encoded into its own nested JSON object under "user", "device" and "session". No user
 * id is passed to the base class, and HelloResponseMsg parses the reply.
 */
package com.torvirix.apprec.msgs.reqs;

import com.torvirix.apprec.msgs.elements.SettingsDeviceMsgElement;
import com.torvirix.apprec.msgs.elements.SettingsSessionMsgElement;
import com.torvirix.apprec.msgs.elements.SettingsUserMsgElement;
import com.torvirix.apprec.msgs.resps.HelloResponseMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class HelloRequestMsg extends BaseRemoteRequestMsg
{
	private static final String SERVER_PARAM_USER = "user";
	private static final String SERVER_PARAM_DEVICE = "device";
	private static final String SERVER_PARAM_SESSION = "session";
	
	private SettingsUserMsgElement mUser;
	private SettingsDeviceMsgElement mDevice;
	private SettingsSessionMsgElement mSession;
	
	public HelloRequestMsg(SettingsUserMsgElement user,
			SettingsDeviceMsgElement device,
			SettingsSessionMsgElement session)
	{
		// A null user id is passed here, as in account creation, and the caller supplies all three
		// elements instead.
		super("/m/user/hello", null);
		mUser = user;
		mDevice = device;
		mSession = session;
	}
	
	@Override
	public JSONObject encode() throws JSONException
	{
		JSONObject request = (JSONObject) super.encode();
		try
		{
			// All three elements are required, and any null one raises a NullPointerException that
			// the JSONException handler does not catch. If encoding fails for any of them, the
			// parts already added are discarded along with the whole request, which comes back as
			// null.
			JSONObject jsonUser = mUser.encode();
			request.put(SERVER_PARAM_USER, jsonUser);
			
			JSONObject jsonDevice = mDevice.encode();
			request.put(SERVER_PARAM_DEVICE, jsonDevice);
			
			JSONObject jsonSession = mSession.encode();
			request.put(SERVER_PARAM_SESSION, jsonSession);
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
		return new HelloResponseMsg();
	}
}
