/*
 * Requests the app lists shown in a widget from "/m/applist/widget". The two numeric options are
 * sent only when they mean something: the attributes mask when it is non-zero and the per-list
 * limit when it is positive. Passing 0 for both leaves the body as the base encoding.
 */
package com.torvirix.apprec.msgs.reqs;

import com.torvirix.apprec.msgs.resps.GetWidgetAppListResponseMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class GetWidgetAppListRequestMsg extends BaseRemoteRequestMsg
{
	/**
	 * These share their values with AppInfoRequestMsg.FLAG_FIELD_ATTRIBUTES and FLAG_FIELD_TEASER;
	 * OR them together to ask for both, for example 0x01 | 0x08 = 0x09.
	 */
	public static final int FLAG_EXTRA_ATTRIBUTES = 0x01;
	public static final int FLAG_EXTRA_TEASER = 0x08;
	
	private static final String SERVER_PARAM_APP_ATTRIBUTES_MASK = "app_info_mask";
	private static final String SERVER_PARAM_MAX_APPS_PER_LIST = "max_apps_per_list";

	private int mnAppAttributesMask;
	private int mnMaxAppsPerList;
	
	public GetWidgetAppListRequestMsg(String strUserId, int nAppAttributesMask, int nMaxAppsPerList)
	{
		super("/m/applist/widget", strUserId);
		mnAppAttributesMask = nAppAttributesMask;
		mnMaxAppsPerList = nMaxAppsPerList;
	}

	@Override
	public Object encode() throws JSONException
	{
		JSONObject request = (JSONObject) super.encode();
		try
		{
			if (mnAppAttributesMask != 0)
			{
				request.put(SERVER_PARAM_APP_ATTRIBUTES_MASK, mnAppAttributesMask);
			}

			// A limit of 0 or a negative number leaves the key out; for example, -1 sends no
			// "max_apps_per_list".
			if (mnMaxAppsPerList > 0)
			{
				request.put(SERVER_PARAM_MAX_APPS_PER_LIST, mnMaxAppsPerList);
			}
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
		return new GetWidgetAppListResponseMsg();
	}

}
