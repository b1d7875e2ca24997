/*
 * Builds a request for an endpoint the caller chooses, which can carry display metrics, device
 * settings and a server context, each added only when present. encode() nests the encoded display
 * and device elements as objects under "display" and "device". GetWebPanoramaResponseMsg parses
 * the reply whichever endpoint was used.
 */
package com.torvirix.apprec.msgs.reqs;

import android.text.TextUtils;

import com.torvirix.apprec.msgs.elements.DisplayMetricsMsgElement;
import com.torvirix.apprec.msgs.elements.SettingsDeviceMsgElement;
import com.torvirix.apprec.msgs.resps.GetWebPanoramaResponseMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class GetWebPanoramaRequestMsg extends BaseRemoteRequestMsg
{
	private static final String SERVER_PARAM_DISPLAY_METRICS = "display";
	private static final String SERVER_PARAM_DEVICE = "device";
	
	private DisplayMetricsMsgElement mdmme;
	private SettingsDeviceMsgElement msdme;
	private String mstrServerContext;
	
	/**
	 * The endpoint is not fixed in this class, so one class serves every path the caller passes
	 * in.
	 */
	public GetWebPanoramaRequestMsg(String strRequestEndpoint, String _strUserId,
			DisplayMetricsMsgElement dmme,
			SettingsDeviceMsgElement sdme,
			String strServerContext)
	{
		super(strRequestEndpoint, _strUserId);
		mdmme = dmme;
		msdme = sdme;
		mstrServerContext = strServerContext;
	}

	/**
	 * The method is declared as returning Object, but the value it returns is always the
	 * JSONObject or null.
	 */
	@Override
	public Object encode() throws JSONException
	{
		JSONObject request = (JSONObject) super.encode();
		try
		{
			// Each part is optional, and with all three absent the body is the base encoding
			// alone.
			if (mdmme != null)
			{
				JSONObject jsonDisplay = mdmme.encode();
				request.put(SERVER_PARAM_DISPLAY_METRICS, jsonDisplay);
			}
			
			if (msdme != null)
			{
				JSONObject jsonSettingsDevice = msdme.encode();
				request.put(SERVER_PARAM_DEVICE, jsonSettingsDevice);
			}
			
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
		return new GetWebPanoramaResponseMsg();
	}

}
