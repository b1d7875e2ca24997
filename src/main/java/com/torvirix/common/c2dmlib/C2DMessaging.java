/*
 * Static entry points between the app and the cloud messaging service. register and unregister
 * send requests to the service package, and fetchMessages passes a message URL into C2DMService as
 * a receive intent. notifyMessages hands fetched messages to C2DMessageReceiver as a parcelable
 * list extra. hasC2DMessages, copyMessages and c2dMessagesFromIntent read or copy that same extra,
 * so they all depend on the EXTRA_C2DMESSAGES key.
 */
package com.torvirix.common.c2dmlib;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torvirix.c2dm.C2DMessageReceiver;

import java.util.ArrayList;

public class C2DMessaging
{
	// Constants
	//////////////////////////////////////////////////////////////////
	public static final String ACTION_REGISTER_INTENT = "com.google.android.c2dm.intent.REGISTER";
	public static final String ACTION_UNREGISTER_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
	public static final String ACTION_REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	/**
	 * Extra keys and error values exchanged with the messaging service; C2DMService compares the
	 * error extra against ERR_SERVICE_NOT_AVAILABLE.
	 */
	public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	public static final String EXTRA_SENDER = "sender";
	public static final String EXTRA_COLLAPSE_KEY = "collapse_key";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";	
	public static final String EXTRA_C2DMESSAGES = "c2dmessages";
	public static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
	public static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
	public static final String ERR_INVALID_SENDER = "INVALID_SENDER";
	public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";
	public static final String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";
	public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	public static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
	private static final String C2DM_SERVICE_PACKAGE = "com.google.android.gsf";
	
	public static void register(Context context, String strUserId, String strRegisterUrl, String strSenderId)
	{
		// Cancels any pending retry alarm first, so a direct register call does not overlap with a
		// scheduled retry.
		C2DMService.cancelAlarm(context);
		String strRegistrationId = C2DMPreferences.getRegistrationId(context);
		// A stored id means the cloud step is done, so nothing is sent; C2DMService clears the id
		// on unregistered or error callbacks, which makes this path send again.
		if ( strRegistrationId == null )
		{
			// The empty broadcast PendingIntent travels as the "app" extra, which the service uses
			// to identify the calling app.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
			Intent intentRegister = new Intent(ACTION_REGISTER_INTENT);
			// Service intents must be explicit from API 21; the C2DM service lives in this package
			intentRegister.setPackage(C2DM_SERVICE_PACKAGE);
			intentRegister.putExtra(EXTRA_APPLICATION_PENDING_INTENT, pi);
			intentRegister.putExtra(EXTRA_SENDER, strSenderId);
			context.startService(intentRegister);
		}
	}
	
	public static void fetchMessages(Context context, String strMessageUrl)
	{
		// The explicit component plus the RECEIVE action make C2DMService treat this as an
		// incoming message with its URL in the collapse key extra; it is acted on only in
		// STATE_REGISTERED.
		Intent intent = new Intent(context, C2DMService.class);
		intent.setAction(ACTION_RECEIVE_INTENT);
		intent.putExtra(EXTRA_COLLAPSE_KEY, strMessageUrl);
		C2DMService.runIntentInService(context, intent);		
	}
	
	public static void unregister(Context context)
	{
		// Sends the request without checking or clearing the stored id; the id is cleared only
		// when C2DMService handles the service's unregistered callback.
		C2DMService.cancelAlarm(context);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
		Intent intentUnregister = new Intent(ACTION_UNREGISTER_INTENT);
		intentUnregister.setPackage(C2DM_SERVICE_PACKAGE);
		intentUnregister.putExtra(EXTRA_APPLICATION_PENDING_INTENT, pi);
		context.startService(intentUnregister);
	}
	
	public static boolean hasC2DMessages(Intent intent)
	{
		return intent.hasExtra(EXTRA_C2DMESSAGES);
	}
	
	public static void copyMessages(Intent from, Intent to)
	{
		// Copies the list as it is; if from lacks the extra, a null list is stored under the key,
		// and hasC2DMessages on to then returns true.
		to.putParcelableArrayListExtra(EXTRA_C2DMESSAGES, from.getParcelableArrayListExtra(EXTRA_C2DMESSAGES));
	}
	
	public static ArrayList<Message> c2dMessagesFromIntent(Intent intent)
	{
		// Returns null when the extra is absent.
		return intent.getParcelableArrayListExtra(EXTRA_C2DMESSAGES);
	}

	public static void notifyMessages(Context context, ArrayList<Message> arMessages)
	{
		// Started with startService, carrying the list under EXTRA_C2DMESSAGES.
		Intent intent = new Intent(context, C2DMessageReceiver.class);
		intent.putParcelableArrayListExtra(EXTRA_C2DMESSAGES, arMessages);
		context.startService(intent);
	}
}
