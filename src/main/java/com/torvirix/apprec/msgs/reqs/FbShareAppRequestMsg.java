/*
 * Shares one or more apps through "/m/fb/share_app". The main constructor takes a list of package
 * names, and the second wraps a single name into a one-element list and delegates to it. encode()
 * sends the names as a JSON array. It adds the friend id, the message and the demo and favorite
 * markers only when they carry something.
 */
package com.torvirix.apprec.msgs.reqs;

import com.torvirix.apprec.msgs.resps.FbStatusResponseMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FbShareAppRequestMsg extends BaseRemoteRequestMsg
{
	private static final String SERVER_PARAM_FRIEND_FB_ID = "friend_fb_id";
	private static final String SERVER_PARAM_MESSAGE = "msg";
	private static final String SERVER_PARAM_DEMO = "demo";
	private static final String SERVER_PARAM_FAVORITE = "favs";
	private static final String SERVER_PARAM_PACKAGE_NAME = "package_name";
	
	private String mstrFriendFbId;
	private List<String> mPackageNames = new ArrayList<String>();
	private String mstrMessage;
	private boolean mbDemo;
	private boolean mbFavorite;
	
	public FbShareAppRequestMsg(String strUserId,
			String strFriendFbId,
			List<String> packageNames,
			String strMessage, boolean bDemo, boolean bFavorite)
	{
		super("/m/fb/share_app", strUserId);
		mstrFriendFbId = strFriendFbId;
		mPackageNames = packageNames;
		mstrMessage = strMessage;
		mbDemo = bDemo;
		mbFavorite = bFavorite;
	}
	
	public FbShareAppRequestMsg(String strUserId, String strFriendFbId, String strPackageName, String strMessage, boolean bDemo, boolean bFavorite)
	{
		// Arrays.asList returns a fixed-size list, so later code cannot add names to it.
		this(strUserId,
				strFriendFbId,
				Arrays.asList(strPackageName),
				strMessage, bDemo, bFavorite);
	}

	@Override
	public JSONObject encode() throws JSONException
	{
		JSONObject request = (JSONObject) super.encode();
		
		try
		{
			// The names are sent as an array even for one package; for example, "com.example.app"
			// becomes ["com.example.app"].
			request.put(SERVER_PARAM_PACKAGE_NAME, new JSONArray(mPackageNames));
			
			// A null friend id leaves the key out, but an empty string is still sent.
			if (mstrFriendFbId != null)
				request.put(SERVER_PARAM_FRIEND_FB_ID, mstrFriendFbId);
			
			// Both null and empty messages are left out.
			if (mstrMessage != null && mstrMessage.length() > 0)
			{
				request.put(SERVER_PARAM_MESSAGE, mstrMessage);
			}
			
			// These booleans are sent as the string "1" when true and are left out when false;
			// they are never sent as "0".
			if (mbDemo)
				request.put(SERVER_PARAM_DEMO, "1");
			
			if (mbFavorite)
				request.put(SERVER_PARAM_FAVORITE, "1");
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
		return new FbStatusResponseMsg();
	}
}
