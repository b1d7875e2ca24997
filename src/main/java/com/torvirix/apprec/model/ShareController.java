/*
 * Every Facebook flow follows one path: the caller gets a Facebook from getFacebookInstance, packs
 * it with an action token into an args object, and the controller opens a Facebook dialog whose
 * ReportingDialogListener subclass reports error, cancel or completion to the server through
 * reportFacebookResponse. Those reports go out through GenericController.fetch with no wait
 * dialog, and mOnReportResponse only logs failures. Sharing apps takes two steps: sendShareIntent
 * asks the server for a share URL, and mOnShareUrlResponse builds the text intent. All intents,
 * including the SMS and e-mail invites, start through startInviteActivity, which turns a missing
 * application into a toast. Strings, toasts, UI-thread work and every fetch use the one activity
 * given to the constructor.
 */
package com.torvirix.apprec.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.TiFacebookState;
import com.torvirix.apprec.R;
import com.torvirix.apprec.dialogs.PleaseWaitDialog;
import com.torvirix.apprec.msgs.reqs.ReportFacebookInviteRequestMsg;
import com.torvirix.apprec.msgs.reqs.ReportFacebookResponseRequestMsg;
import com.torvirix.apprec.msgs.reqs.ShareAppsUrlRequestMsg;
import com.torvirix.apprec.msgs.resps.ShareAppsUrlResponseMsg;
import com.torvirix.common.GenericController;
import com.torvirix.common.TiBaseActivity;
import com.torvirix.common.model.AppParcelable;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.TiLog;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Shares apps and invites friends: a share URL offered through an Android chooser, invite texts
 * sent by SMS or e-mail, and Facebook requests and wall posts whose outcome is reported to the
 * server.
 */
public class ShareController {
	private static final String MODULE_NAME = "ShareController";
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

	/* Facebook dialog actions */
	private static final String FACEBOOK_ACTION_REQUESTS = "apprequests";
	private static final String FACEBOOK_ACTION_FEED = "feed";

	/* Action types reported to the server with the Facebook response */
	private static final String REPORT_ACTION_INVITE = "invite";
	private static final String REPORT_ACTION_POST_WALL = "post_wall";
	private static final String REPORT_ACTION_FETCH_ACTIVE_FRIENDS = "fetch_active_friends";

	/**
	 * Used for resource strings, toasts, starting intents, running dismissals on the UI thread,
	 * and as the context of every GenericController.fetch in this class.
	 */
	private TiBaseActivity mActivity;

	/** Arguments of a Facebook request that invites friends to the application. */
	public static class InviteArgs {
		private Context mContext;
		private Facebook mFacebook;
		/**
		 * May be null; dismissPleaseWait then does nothing.
		 */
		private PleaseWaitDialog mdlgPleaseWait;
		/**
		 * Sent with both the invite report and the response report, so the server can tie them to
		 * this one request.
		 */
		private String mstrActionToken;
		/**
		 * Facebook user ids. When null or empty, neither "to" nor "suggestions" is put, and the
		 * request goes out without preselected recipients.
		 */
		private String[] marInvitedFriends;
		/**
		 * Decides whether the invited friends are put under "suggestions" or under "to".
		 */
		private boolean mbUseSuggestions;
		private String mstrTitle;
		private String mstrMessage;
		private String mstrData;

		public InviteArgs(Context context, Facebook facebook, Window window, PleaseWaitDialog dlgPleaseWait, String strServerContext, String strUserId, String strActionToken, String[] arInvitedFriends, boolean bUseSuggestions, String strTitle, String strMessage, String strData) {
			mContext = context;
			mFacebook = facebook;
			mdlgPleaseWait = dlgPleaseWait;
			mstrActionToken = strActionToken;
			marInvitedFriends = arInvitedFriends;
			mbUseSuggestions = bUseSuggestions;
			mstrTitle = strTitle;
			mstrMessage = strMessage;
			mstrData = strData;
		}
	}

	/** Arguments of a Facebook wall post. */
	public static class PostToWallArgs {
		private Context mContext;
		private Facebook mFacebook;
		private PleaseWaitDialog mdlgPleaseWait;
		private String mstrActionToken;
		/**
		 * Left out of the dialog parameters when empty, like every other field of this class.
		 */
		private String mstrTo;
		private String mstrStatus;
		private String mstrUrlHyperlink;
		private String mstrName;
		private String mstrCaption;
		private String mstrDescription;
		private String mstrUrlPicture;

		public PostToWallArgs(Context context, Facebook facebook, Window window, PleaseWaitDialog dlgPleaseWait, String strServerContext, String strUserId, String strActionToken, String strTo, String strStatus, String strUrlHyperlink, String strName, String strCaption, String strDescription, String strUrlPicture) {
			mContext = context;
			mFacebook = facebook;
			mdlgPleaseWait = dlgPleaseWait;
			mstrActionToken = strActionToken;
			mstrTo = strTo;
			mstrStatus = strStatus;
			mstrUrlHyperlink = strUrlHyperlink;
			mstrName = strName;
			mstrCaption = strCaption;
			mstrDescription = strDescription;
			mstrUrlPicture = strUrlPicture;
		}
	}

	/** Arguments of the Facebook request that fetches the friends who use the application. */
	public static class FetchActiveFriendsArgs {
		private Context mContext;
		private Facebook mFacebook;

		public FetchActiveFriendsArgs(Context context, Facebook facebook, Window window, String strServerContext, String strUserId) {
			mContext = context;
			mFacebook = facebook;
		}
	}

	public ShareController(TiBaseActivity activity) {
		mActivity = activity;
	}

	/************************************************************************************/
	/* Facebook                                                                         */
	/************************************************************************************/

	/**
	 * Returns a Facebook instance holding the stored access token, or null when the user has no
	 * Facebook access token.
	 */
	public static Facebook getFacebookInstance(TiBaseActivity activity) {
		// TiFacebookState loads its token and expiry from the "FacebookState" preferences when it
		// is constructed.
		TiFacebookState facebookState = (TiFacebookState) MemoryDatabase.getItemInstance(MemoryDatabase.ID_FACEBOOK_STATE, TiFacebookState.class);
		String strAccessToken = facebookState.getAccessToken();
		Facebook facebook = null;

		// A null or empty token gives a null result, so callers must check before building args.
		// inviteAutomatically checks; the other flows do not.
		if (!TextUtils.isEmpty(strAccessToken)) {
			String strAppId = activity.getString(R.string.techincal_fb_app_id);
			facebook = new Facebook(strAppId);
			facebook.setAccessToken(strAccessToken);
			// The stored expiry in milliseconds since the epoch, which is 0 when the state has
			// none.
			facebook.setAccessExpires(facebookState.getTokenExpiry());
		}

		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "getFacebookInstance(): bHasFacebook=%b", facebook != null);
		return facebook;
	}

	/** A token that ties the server's report of a Facebook action to the request that started it. */
	public static String generateUniqueActionToken() {
		// A random UUID string, 36 characters with hyphens, so two actions never share a token in
		// practice.
		return UUID.randomUUID().toString();
	}

	/** Sends a Facebook request inviting the given friends, then reports the invited friends. */
	public void inviteAutomatically(final String strUserId, final InviteArgs args) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "inviteAutomatically(): strActionToken=%s", args.mstrActionToken);
		// With no Facebook instance, the wait dialog is closed and nothing is sent or reported.
		if (args.mFacebook == null) {
			TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "inviteAutomatically(): facebook is NULL");
			dismissPleaseWait(args.mdlgPleaseWait);
			return;
		}

		Bundle params = new Bundle();
		// The message is put even when null, unlike the optional title and data.
		params.putString("message", args.mstrMessage);
		putIfNotEmpty(params, "title", args.mstrTitle);
		putIfNotEmpty(params, "data", args.mstrData);
		if (args.marInvitedFriends != null && args.marInvitedFriends.length > 0) {
			// Suggested friends are offered for choosing; otherwise the request goes to them directly.
			String strFriends = TextUtils.join(",", args.marInvitedFriends);
			params.putString(args.mbUseSuggestions ? "suggestions" : "to", strFriends);
		}

		// The error and cancel paths report with REPORT_ACTION_INVITE and this token. onComplete
		// below decides between success and cancel.
		args.mFacebook.dialog(args.mContext, FACEBOOK_ACTION_REQUESTS, params, new ReportingDialogListener(strUserId, REPORT_ACTION_INVITE, args.mstrActionToken, args.mdlgPleaseWait) {
			@Override
			public void onComplete(Bundle values) {
				dismissPleaseWait(args.mdlgPleaseWait);
				// Without a request id the user closed the request without sending it.
				if (values.getString("request") != null) {
					// A sent request gives two server calls: the invite report with the recipient
					// ids, then the general response report with the raw dialog values.
					ArrayList<String> arInvitees = getRecipients(values);
					ReportFacebookInviteRequestMsg msgRequest = new ReportFacebookInviteRequestMsg(strUserId, arInvitees, args.mstrActionToken);
					GenericController.fetch(mActivity, null, null, msgRequest, mOnReportResponse);
					reportFacebookResponse(strUserId, REPORT_ACTION_INVITE, args.mstrActionToken, ReportFacebookResponseRequestMsg.TYPE_RESPONSE_SUCCESS, values);
				} else {
					reportFacebookResponse(strUserId, REPORT_ACTION_INVITE, args.mstrActionToken, ReportFacebookResponseRequestMsg.TYPE_RESPONSE_CANCEL, values);
				}
			}
		});
	}

	/** Posts to a Facebook wall and reports the outcome. */
	public void shareAutomatically(final String strUserId, final PostToWallArgs args) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "shareAutomatically(): strActionToken=%s", args.mstrActionToken);

		// Only non-empty fields reach the dialog, so args with just a link send only "link".
		Bundle params = new Bundle();
		putIfNotEmpty(params, "to", args.mstrTo);
		putIfNotEmpty(params, "message", args.mstrStatus);
		putIfNotEmpty(params, "link", args.mstrUrlHyperlink);
		putIfNotEmpty(params, "name", args.mstrName);
		putIfNotEmpty(params, "caption", args.mstrCaption);
		putIfNotEmpty(params, "description", args.mstrDescription);
		putIfNotEmpty(params, "picture", args.mstrUrlPicture);

		args.mFacebook.dialog(args.mContext, FACEBOOK_ACTION_FEED, params, new ReportingDialogListener(strUserId, REPORT_ACTION_POST_WALL, args.mstrActionToken, args.mdlgPleaseWait) {
			@Override
			public void onComplete(Bundle values) {
				dismissPleaseWait(args.mdlgPleaseWait);
				// A post id tells the post was published; without one the user closed the dialog.
				int nResponseType = values.getString("post_id") != null ? ReportFacebookResponseRequestMsg.TYPE_RESPONSE_SUCCESS : ReportFacebookResponseRequestMsg.TYPE_RESPONSE_CANCEL;
				reportFacebookResponse(strUserId, REPORT_ACTION_POST_WALL, args.mstrActionToken, nResponseType, values);
			}
		});
	}

	/**
	 * Sends a frictionless Facebook request limited to the friends who use the application and
	 * reports the friends it reached.
	 */
	public void fetchActiveFriendsAutomatically(final String strUserId, final FetchActiveFriendsArgs args) {
		// A fresh token for each call. It is also sent as the request's "data", so the response
		// report can be matched to it.
		final String strActionToken = generateUniqueActionToken();
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "fetchActiveFriendsAutomatically(): strActionToken=%s", strActionToken);

		Bundle params = new Bundle();
		params.putString("message", args.mContext.getString(R.string.label_invite_msg));
		params.putString("filters", "app_users");
		params.putString("frictionless", "1");
		params.putString("data", strActionToken);

		// No wait dialog here: the null makes every dismissPleaseWait call in the listener a
		// no-op.
		args.mFacebook.dialog(args.mContext, FACEBOOK_ACTION_REQUESTS, params, new ReportingDialogListener(strUserId, REPORT_ACTION_FETCH_ACTIVE_FRIENDS, strActionToken, null) {
			@Override
			public void onComplete(Bundle values) {
				// Every completion counts as success here, unlike the invite and the wall post,
				// which check for a request or post id.
				reportFacebookResponse(strUserId, REPORT_ACTION_FETCH_ACTIVE_FRIENDS, strActionToken, ReportFacebookResponseRequestMsg.TYPE_RESPONSE_SUCCESS, values);
			}
		});
	}

	/** Reports a Facebook dialog's error or cancel; each dialog says what its completion means. */
	private abstract class ReportingDialogListener implements Facebook.DialogListener {
		private final String mstrUserId;
		private final String mstrActionType;
		private final String mstrActionToken;
		private final PleaseWaitDialog mdlgPleaseWait;

		/**
		 * Holds what the three shared outcomes need for their report. Subclasses add onComplete,
		 * and each one dismisses the dialog and reports for itself.
		 */
		ReportingDialogListener(String strUserId, String strActionType, String strActionToken, PleaseWaitDialog dlgPleaseWait) {
			mstrUserId = strUserId;
			mstrActionType = strActionType;
			mstrActionToken = strActionToken;
			mdlgPleaseWait = dlgPleaseWait;
		}

		@Override
		public void onFacebookError(FacebookError e) {
			dismissPleaseWait(mdlgPleaseWait);
			// The error text goes under the "error" key, built by getErrorParams.
			reportFacebookResponse(mstrUserId, mstrActionType, mstrActionToken, ReportFacebookResponseRequestMsg.TYPE_RESPONSE_ERROR, getErrorParams(e.getMessage()));
		}

		@Override
		public void onError(DialogError e) {
			dismissPleaseWait(mdlgPleaseWait);
			reportFacebookResponse(mstrUserId, mstrActionType, mstrActionToken, ReportFacebookResponseRequestMsg.TYPE_RESPONSE_ERROR, getErrorParams(e.getMessage()));
		}

		@Override
		public void onCancel() {
			dismissPleaseWait(mdlgPleaseWait);
			// A cancel carries no parameters, unlike an error or a completion.
			reportFacebookResponse(mstrUserId, mstrActionType, mstrActionToken, ReportFacebookResponseRequestMsg.TYPE_RESPONSE_CANCEL, null);
		}
	}

	/**
	 * Wraps the outcome in a ReportFacebookResponseRequestMsg. It is fetched without a wait dialog
	 * or message, so the user sees nothing, and the reply goes to mOnReportResponse.
	 */
	private void reportFacebookResponse(String strUserId, String strActionType, String strActionToken, int nResponseType, Bundle bundleParameters) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "reportFacebookResponse(): strActionType=%s nResponseType=%d", strActionType, nResponseType);
		ReportFacebookResponseRequestMsg msgRequest = new ReportFacebookResponseRequestMsg(strUserId, strActionType, strActionToken, nResponseType, bundleParameters);
		GenericController.fetch(mActivity, null, null, msgRequest, mOnReportResponse);
	}

	/** Collects the recipients a Facebook request reports as to[0], to[1], ... */
	private static ArrayList<String> getRecipients(Bundle values) {
		ArrayList<String> arRecipients = new ArrayList<String>();
		// Reads indexes in order and stops at the first missing one. For example, to[0]=a and
		// to[1]=b with no to[2] give [a, b], and a bundle without to[0] gives an empty list.
		for (int i = 0; values.getString("to[" + i + "]") != null; i++) {
			arRecipients.add(values.getString("to[" + i + "]"));
		}
		return arRecipients;
	}

	private static Bundle getErrorParams(String strError) {
		Bundle params = new Bundle();
		params.putString("error", strError);
		return params;
	}

	private static void putIfNotEmpty(Bundle params, String strKey, String strValue) {
		// Skips null and empty strings, so the Facebook dialog never gets blank parameters.
		if (!TextUtils.isEmpty(strValue)) params.putString(strKey, strValue);
	}

	private void dismissPleaseWait(final PleaseWaitDialog dialog) {
		if (dialog != null) {
			// The dismissal is posted to the UI thread, whichever thread the Facebook callback
			// runs on.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dialog.dismiss();
				}
			});
		}
	}

	/* The reports are fire-and-forget; only failures are logged. */
	private GenericController.OnFetchResponse mOnReportResponse = new GenericController.OnFetchResponse() {
		@Override
		public void onResponse(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
		}

		@Override
		public void onError(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
			// Logs the request's URL so the failed report can be identified. Nothing is retried,
			// and the user is not told.
			TiLog.p(LOG_BITMASK, TiLog.E, MODULE_NAME, "onError(): report failed [%s]", msgRequest.getRequestUrl());
		}
	};

	/************************************************************************************/
	/* Share apps                                                                       */
	/************************************************************************************/

	/** Gets a share URL for the packages from the server and offers it through a share chooser. */
	public void sendShareIntent(String strUserId, ArrayList<String> arPackageNames) {
		// arPackageNames must not be null, because TextUtils.join iterates it for the log line.
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "sendShareIntent(): arPackageNames=[%s]", TextUtils.join(",", arPackageNames));
		ShareAppsUrlRequestMsg msgRequest = new ShareAppsUrlRequestMsg(strUserId, arPackageNames);
		String strMessage = mActivity.getString(R.string.ellipsis_please_wait);
		// With the activity given, the wait dialog shows during the request and the reply comes on
		// the UI thread.
		GenericController.fetch(mActivity, mActivity, strMessage, msgRequest, mOnShareUrlResponse);
	}

	/** Shares the given apps through any application that accepts text. */
	public void shareViaAny(String strUserId, ArrayList<AppParcelable> arApps) {
		// Sized to the number of apps, since exactly one package name is added for each.
		ArrayList<String> arPackageNames = new ArrayList<String>(arApps.size());
		for (AppParcelable app : arApps) {
			arPackageNames.add(app.getPackageName());
		}
		sendShareIntent(strUserId, arPackageNames);
	}

	private GenericController.OnFetchResponse mOnShareUrlResponse = new GenericController.OnFetchResponse() {
		@Override
		public void onResponse(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
			// This listener serves only the fetch in sendShareIntent, so the reply is cast to
			// ShareAppsUrlResponseMsg.
			ShareAppsUrlResponseMsg response = (ShareAppsUrlResponseMsg) msgResponse;
			String strUrlShare = response.getShareUrl();
			String strAppName = mActivity.getString(R.string.app_name);
			String strSubject = mActivity.getString(R.string.message_going_to_love_these_awesome);
			// The body has three lines: the first message, the share URL, then the second message
			// with the app name formatted in.
			String strText = mActivity.getString(R.string.message_email_body_share_apps01) + "\n" + strUrlShare + "\n"
					+ mActivity.getString(R.string.message_email_body_share_apps02, strAppName);

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
			intent.putExtra(Intent.EXTRA_TEXT, strText);
			startChooser(intent, mActivity.getString(R.string.word_share), R.string.error_no_messaging_app);
		}

		@Override
		public void onError(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
			// A failed URL request only shows a toast, and no share intent is started.
			Toast.makeText(mActivity, R.string.error_communication, Toast.LENGTH_LONG).show();
		}
	};

	/************************************************************************************/
	/* Invite by SMS or e-mail                                                          */
	/************************************************************************************/

	/**
	 * Starts an activity that sends an invitation carrying the given URL: any messaging or e-mail
	 * application when both are allowed, otherwise the SMS or the e-mail application.
	 */
	public void startInviteActivityVia(String strUrlInvite, boolean bViaSms, boolean bViaEmail) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "startInviteActivityVia(): strUrlInvite=%s bViaSms=%b bViaEmail=%b", strUrlInvite, bViaSms, bViaEmail);
		String strAppName = mActivity.getString(R.string.app_name);
		String strSubject = mActivity.getString(R.string.title_invite_friends_to_share2);
		String strText = mActivity.getString(R.string.message_invite_msg_01, strAppName) + "\n" + strUrlInvite + "\n"
				+ mActivity.getString(R.string.message_invite_msg_02);

		// Both flags give a chooser over plain-text ACTION_SEND. One flag gives ACTION_SENDTO with
		// an "smsto:" or "mailto:" URI, so only SMS or e-mail applications match. Neither flag
		// starts nothing.
		if (bViaSms && bViaEmail) {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
			intent.putExtra(Intent.EXTRA_TEXT, strText);
			startChooser(intent, strSubject, R.string.error_no_messaging_app);
		} else if (bViaSms) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
			// For ACTION_SENDTO with "smsto:", the message text goes in the "sms_body" extra
			// rather than EXTRA_TEXT.
			intent.putExtra("sms_body", strText);
			startInviteActivity(intent, R.string.error_no_messaging_app);
		} else if (bViaEmail) {
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
			intent.putExtra(Intent.EXTRA_SUBJECT, strSubject);
			intent.putExtra(Intent.EXTRA_TEXT, strText);
			startInviteActivity(intent, R.string.error_no_email_app);
		}
	}

	private void startChooser(Intent intent, String strTitle, int nResIdNoApp) {
		// The chooser is started through startInviteActivity, so it gets the same no-application
		// handling as a direct intent.
		startInviteActivity(Intent.createChooser(intent, strTitle), nResIdNoApp);
	}

	private void startInviteActivity(Intent intent, int nResIdNoApp) {
		// An ActivityNotFoundException from startActivity becomes a long toast of nResIdNoApp
		// instead of a crash.
		try {
			mActivity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(mActivity, nResIdNoApp, Toast.LENGTH_LONG).show();
		}
	}
}
