/*
 * Builds the JSON body for the app-info request to "/m/appinfo/getinfo" for one package. The
 * constructor records the package, the detail fields the caller wants and three yes/no badges
 * packed into a Bitmask. encode() adds these on top of whatever the base class encodes, and
 * newResponseMsg() supplies the AppInfoResponseMsg that parses the reply.
 */
package com.torvirix.apprec.msgs.reqs;

import com.torvirix.apprec.msgs.resps.AppInfoResponseMsg;
import com.torvirix.common.model.Bitmask;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfoRequestMsg extends BaseRemoteRequestMsg
{
	/**
	 * Each field flag is a distinct power of two, so callers OR them into one mask; for example,
	 * FLAG_FIELD_ATTRIBUTES | FLAG_FIELD_SCREENSHOTS gives 0x11, which is sent unchanged as
	 * "mask_info".
	 */
	public static final int FLAG_FIELD_ATTRIBUTES = 0x01;
	public static final int FLAG_FIELD_USERS = 0x02;
	public static final int FLAG_FIELD_COMMENTS = 0x04;
	public static final int FLAG_FIELD_TEASER = 0x08;
	public static final int FLAG_FIELD_SCREENSHOTS = 0x10;
	public static final int FLAG_FIELD_RELATED = 0x20;
	public static final int FLAG_FIELD_STATISTICS = 0x40;
	public static final int FLAG_FIELD_PERMISSIONS = 0x80;
	
	private static final String SERVER_PARAM_N = "n";
	private static final String SERVER_PARAM_PNAME = "package_name";
	private static final String SERVER_PARAM_FIELDS_MASK = "mask_info";
	private static final String SERVER_PARAM_BADGES_MASK = "client_state";
	
	/**
	 * These are flag positions passed to Bitmask.setFlag, not mask values, and each badge has its
	 * own index.
	 */
	private static final int FLAG_IS_INSTALLED = 0;
	private static final int FLAG_IS_LIKED = 1;
	private static final int FLAG_IS_HIDDEN = 2;
	
	private static final int DEFAULT_COUNT = 20;
	
	private String mstrPackageName;
	private Bitmask mbitmaskBadges;
	private int mnFieldsMask;
	private String mstrServerContext;
	
	
	
	public AppInfoRequestMsg(String strUserId, String strPackageName, int nFieldsMask, boolean bIsInstalled,
			boolean bIsLiked, boolean bIsHidden, String strServerContext)
	{
		super("/m/appinfo/getinfo", strUserId);
		mstrPackageName = strPackageName;
		mnFieldsMask = nFieldsMask;
		mbitmaskBadges = new Bitmask();
		mbitmaskBadges.setFlag(FLAG_IS_INSTALLED, bIsInstalled);
		mbitmaskBadges.setFlag(FLAG_IS_LIKED, bIsLiked);
		mbitmaskBadges.setFlag(FLAG_IS_HIDDEN, bIsHidden);
		mstrServerContext = strServerContext;
	}
	
	@Override
	public JSONObject encode() throws JSONException
	{
		JSONObject request = (JSONObject) super.encode();
		try
		{
			// The count is fixed at DEFAULT_COUNT (20), and no constructor argument changes it.
			request.put(SERVER_PARAM_N, DEFAULT_COUNT);
			request.put(SERVER_PARAM_PNAME, mstrPackageName);
			request.put(SERVER_PARAM_FIELDS_MASK, mnFieldsMask);
			request.put(SERVER_PARAM_BADGES_MASK, mbitmaskBadges.getBitmask());
			
			// set server context
			putServerContext(request, mstrServerContext);
		}
		catch (JSONException ex)
		{
			// A JSON failure is printed and then reported as a null return instead of being
			// thrown.
			ex.printStackTrace();
			request = null;
		}
		
		return request;
	}
	
	@Override
	public BaseRemoteResponseMsg newResponseMsg()
	{
		return new AppInfoResponseMsg();
	}
}
