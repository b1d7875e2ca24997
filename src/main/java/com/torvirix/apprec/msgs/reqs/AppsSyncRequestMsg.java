/*
 * Uploads the device's app list to "/m/applist/updateapplist". encode() turns each App into an
 * AppSyncMsgElement and its JSON, then adds a first-sync flag and the device's language. An empty
 * list or any JSON failure makes encode() return null, so no request body is produced.
 */
package com.torvirix.apprec.msgs.reqs;

import com.torvirix.apprec.model.App;
import com.torvirix.apprec.msgs.elements.AppSyncMsgElement;
import com.torvirix.apprec.msgs.resps.AppsSyncResponseMsg;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppsSyncRequestMsg extends BaseRemoteRequestMsg
{
	private static final String SERVER_PARAM_APPS = "applist";
	private static final String SERVER_PARAM_IS_FIRST_SYNC = "is_first_time";
	private static final String SERVER_PARAM_LOCALE = "locale";
	
	private ArrayList<App> marApps;
	private boolean mbIsFirstSync;
	
	public AppsSyncRequestMsg(String strUserId, ArrayList<App> arApps, boolean bIsFirstSync)
	{
		super("/m/applist/updateapplist", strUserId);
		marApps = arApps;
		mbIsFirstSync = bIsFirstSync;
	}
	
	@Override
	public JSONObject encode() throws JSONException
	{
		JSONObject request = (JSONObject) super.encode();
		try
		{
			JSONArray jsonApps = encodeApps();
			// A null here means the app list was empty; for example, marApps with zero entries
			// yields no array and therefore a null request.
			if (jsonApps == null)
			{
				request = null;
			}
			else
			{
				request.put(SERVER_PARAM_APPS, jsonApps);
				request.put(SERVER_PARAM_IS_FIRST_SYNC, mbIsFirstSync);
				// The language comes from the JVM default locale at encode time, so it is the
				// language code only, for example "en" for English (United States), with no
				// country part.
				String strLocale = Locale.getDefault().getLanguage();
				request.put(SERVER_PARAM_LOCALE, strLocale);
			}
		}
		catch (JSONException e)
		{
			// Unlike the sibling requests, this failure path prints nothing before returning null.
			request = null;
		}
		
		return request;
	}

	@Override
	public BaseRemoteResponseMsg newResponseMsg()
	{
		return new AppsSyncResponseMsg();
	}

	private JSONArray encodeApps() throws JSONException
	{
		JSONArray jsonApps = new JSONArray();
		// Element order in the array follows marApps order, and each App's own server context is
		// passed along with its other fields.
		for (App app : marApps)
		{
			AppSyncMsgElement asme = new AppSyncMsgElement(
					app.mstrServerContext,
					app.packageName, // strPackageName,
					app.runCount, // nRunCount,
					app.isFavorite, // bIsFavorite,
					app.isHidden, // bIsHidden,
					app.uninstalled, // bIsUninstalled,
					app.comment, // strComment,
					app.viaUs, // bViaUs,
					app.firstTimeInstalled,
					app.nVersionCode,
					app.nApplicationInfoFlags);
			JSONObject jsonApp = asme.encode();
			jsonApps.put(jsonApp);
		}
		
		// An empty array is turned into null so that encode() handles "nothing to sync" the same
		// way it handles a failure.
		if (jsonApps.length() == 0)
			jsonApps = null;
		
		return jsonApps;
	}
}
