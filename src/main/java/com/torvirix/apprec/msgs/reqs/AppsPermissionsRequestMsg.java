/*
 * Asks "/m/appinfo/permissions" about several packages by sending their names as one JSON array
 * under "package_names", and parses the reply with AppsPermissionsResponseMsg.
 */
package com.torvirix.apprec.msgs.reqs;

import com.torvirix.apprec.msgs.resps.AppsPermissionsResponseMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsPermissionsRequestMsg extends BaseRemoteRequestMsg
{
	private static final String SERVER_PARAM_PACKAGE_NAMES = "package_names";
	
	/**
	 * The list is held by reference, so changes the caller makes to it before encode() runs appear
	 * in the request.
	 */
	private ArrayList<String> marPackageNames;
	
	public AppsPermissionsRequestMsg(String strUserId, ArrayList<String> packagseList)
	{
		super("/m/appinfo/permissions", strUserId);
		marPackageNames = packagseList;
	}
	
	@Override
	public JSONObject encode() throws JSONException
	{
		JSONObject request = (JSONObject) super.encode();
		try
		{
			// The array is built at encode() time from the list's current contents, in list order.
			JSONArray jsonPackageNames = new JSONArray(marPackageNames);
			request.put(SERVER_PARAM_PACKAGE_NAMES, jsonPackageNames);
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
		return new AppsPermissionsResponseMsg();
	}
}
