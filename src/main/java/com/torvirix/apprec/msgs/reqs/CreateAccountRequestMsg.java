/*
 * Builds the account-creation request to "/m/account/create", which is sent without a user id.
 * encode() adds the optional installation id and install referrer, then the encoded device
 * description. The ping listener is only held here, so the code that handles
 * CreateAccountResponseMsg can fetch it through getOnPingResponseListener().
 */
package com.torvirix.apprec.msgs.reqs;

import android.text.TextUtils;

import com.torvirix.apprec.msgs.controller.PingController;
import com.torvirix.apprec.msgs.elements.SettingsDeviceMsgElement;
import com.torvirix.apprec.msgs.resps.CreateAccountResponseMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountRequestMsg extends BaseRemoteRequestMsg
{
	private static final String SERVER_PARAM_DEVICE = "device";
	private static final String SERVER_PARAM_INSTALLATION_ID = "install_id";
	private static final String SERVER_PARAM_REFERRER = "referrer";
	
	private SettingsDeviceMsgElement mDevice;
	private String mstrInstallationId;
	private String mstrInstallReferrer;
	private PingController.OnPingResponse mOnPingResponseListener;
	
	public CreateAccountRequestMsg(String strInstallationId, String strInstallReferrer,
			SettingsDeviceMsgElement device, PingController.OnPingResponse handler)
	{
		// A null user id is passed to the base class, unlike the requests that act for an existing
		// user.
		super("/m/account/create", null);
		mstrInstallationId = strInstallationId;
		mstrInstallReferrer = strInstallReferrer;
		mDevice = device;
		mOnPingResponseListener = handler;
	}
	
	@Override
	public JSONObject encode() throws JSONException
	{
		JSONObject request = (JSONObject) super.encode();
		try
		{
			// TextUtils.isEmpty treats null and "" alike, so either one leaves the key out
			// entirely instead of sending an empty value.
			if(!TextUtils.isEmpty(mstrInstallationId))
				request.put(SERVER_PARAM_INSTALLATION_ID, mstrInstallationId);
			
			if(!TextUtils.isEmpty(mstrInstallReferrer))
				request.put(SERVER_PARAM_REFERRER, mstrInstallReferrer);
			
			// mDevice is required: a null device raises a NullPointerException, which the
			// JSONException handler does not catch.
			JSONObject jsonDevice = mDevice.encode();
			request.put(SERVER_PARAM_DEVICE, jsonDevice);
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
		return new CreateAccountResponseMsg();
	}
	
	/**
	 * Returns the handler given to the constructor; encode() never uses it.
	 */
	public PingController.OnPingResponse getOnPingResponseListener()
	{
		return mOnPingResponseListener;
	}
}
