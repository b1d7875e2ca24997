/*
 * Static handlers for social actions: sending invites, opening a URI with a fallback, and posting
 * a status with a link. Invites and wall posts read the UserMe under MemoryDatabase.ID_USER and
 * pass it with strContext to BaseActivity helpers. viewNative works only through platform Intents
 * and an optional toast.
 */
package com.torvirix.apprec.server;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.UserMe;
import com.torvirix.common.util.TiArrays;
import com.torvirix.common.util.TiLog;

//*************************************************************************************************
// FacebookIfc (class)
//*************************************************************************************************
public class FacebookIfc {
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	private static final String MODULE_NAME = "FacebookIfc";

	public static void invite(BaseActivity activity, String strContext,
			String[] arInvitees) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"invite(): arInvitees=%s", TextUtils.join(",",arInvitees));
		// An invitee list that TiArrays.isEmpty reports as empty skips the user lookup, and no
		// invite is sent.
		if (!TiArrays.isEmpty(arInvitees)) {
			UserMe userMe = (UserMe) MemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class);
			BaseActivity.inviteToAppreciate(activity, userMe, strContext,
				arInvitees, false);
		}
	}

	public static void viewNative(BaseActivity activity, String strContext,
			String strNativeUri, String strFallbackUri, String strMessage) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"viewNative(): strNativeUri=%s, strFallbackUri=%s, strMessage=%s",
			strNativeUri, strFallbackUri, strMessage);
		Context context = activity;
		// try and invoke the intent directly
		try {
			// ACTION_VIEW on the native URI opens it in whichever installed app handles that
			// scheme.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strNativeUri));
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// no handler for the native uri, fall back onto the fallback uri
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strFallbackUri));
			// This second launch has no catch of its own, so if neither URI has a handler the
			// ActivityNotFoundException reaches the caller and the toast below is not shown.
			context.startActivity(intent);
		}
		
		// show message, if any, to the user
		if (!TextUtils.isEmpty(strMessage)) {
			// The toast runs after whichever launch succeeded, so the message appears over the
			// newly opened screen.
			Toast toast = Toast.makeText(context, strMessage, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	public static void postWall(BaseActivity activity, String strContext,
			String strTo, String strStatus, String strUrlHyperlink) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"postWall(): strStatus=%s, strUrl=%s", strStatus, strUrlHyperlink);
		UserMe userMe = (UserMe) MemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class);
		// strTo goes through to postToWall next to the status and link, even though the log line
		// above leaves it out.
		BaseActivity.postToWall(activity, userMe, strContext, strTo, strStatus,
			strUrlHyperlink);
	}
}
