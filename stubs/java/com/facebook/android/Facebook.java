package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Random;

/**
 * Stand-in for com.facebook.android.Facebook of the Facebook Android SDK 3.x (no jar of it can be
 * had), with only the members the app's share code calls. No dialog is shown and nothing is sent
 * to Facebook: dialog() completes at once, as if the user had sent the dialog, and hands the
 * listener the values Facebook returns for it, on the main looper as the SDK does. An "apprequests"
 * dialog returns a new request id and, as to[0], to[1], ..., the friends named in "to" (or all of
 * "suggestions"); a "feed" dialog returns a new post id.
 */
public class Facebook {

	public interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	private static final String ACTION_REQUESTS = "apprequests";
	private static final String ACTION_FEED = "feed";

	private static final Random sRandom = new Random();

	private final String mstrAppId;
	private String mstrAccessToken;
	private long mnAccessExpires;

	public Facebook(String strAppId) {
		mstrAppId = strAppId;
	}

	public void setAccessToken(String strAccessToken) {
		mstrAccessToken = strAccessToken;
	}

	public void setAccessExpires(long nAccessExpires) {
		mnAccessExpires = nAccessExpires;
	}

	public void dialog(Context context, String strAction, Bundle parameters, final DialogListener listener) {
		final Bundle values = new Bundle();
		if (ACTION_REQUESTS.equals(strAction)) {
			values.putString("request", newObjectId());
			String strRecipients = parameters.getString("to");
			if (strRecipients == null) {
				strRecipients = parameters.getString("suggestions");
			}
			if (!TextUtils.isEmpty(strRecipients)) {
				String[] arRecipients = TextUtils.split(strRecipients, ",");
				for (int i = 0; i < arRecipients.length; i++) {
					values.putString("to[" + i + "]", arRecipients[i]);
				}
			}
		}
		else if (ACTION_FEED.equals(strAction)) {
			values.putString("post_id", newObjectId());
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(values);
			}
		});
	}

	private static String newObjectId() {
		return Long.toString(Math.abs(sRandom.nextLong() % 1000000000000000L));
	}
}
