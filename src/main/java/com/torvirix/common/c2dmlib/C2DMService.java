/*
 * IntentService that runs cloud-messaging registration as a persisted state machine and handles
 * incoming messages. runIntentInService acquires a shared partial wake lock and starts the
 * service; onHandleIntent loads settings from C2DMPreferences, runs handleMessage, and releases
 * the lock in finally. handleMessage reads the stored state, acts on it and stores the next state.
 * It loops only after a successful cloud callback, so app-server registration follows in the same
 * run. Once registered, it fetches the message list from the URL carried in the collapse key and
 * passes the messages to C2DMessaging.notifyMessages.
 */
package com.torvirix.common.c2dmlib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import com.torvirix.apprec.service.TiIntentService;

import java.util.ArrayList;

public class C2DMService extends TiIntentService
{
	// Constants
	//////////////////////////////////////////////////////////////////
	private static final String MODULE_NAME = "C2DM";
	private static final int LOG_BITMASK = 0;	
	private static final String WAKELOCK_KEY = "TORVIRIX_C2DMLIB";
	private static final String ACTION_RETRY_CLOUD_REGISTRATION_INTENT = "com.torvirix.common.c2dmlib.intent.RETRY";
	private static final int CLOUD_RESPONSE_UNREGISTERED = 0;
	private static final int CLOUD_RESPONSE_REGISTERED = 1;
	private static final int CLOUD_RESPONSE_ERROR = 2;
	/**
	 * Static and shared by runIntentInService and every onHandleIntent: each acquire there is
	 * matched by one release here, and the reference is dropped once isHeld reports false.
	 */
	private static PowerManager.WakeLock mWakeLock;
	
	// Instance Variables
	//////////////////////////////////////////////////////////////////
	protected String mstrSenderId;
	protected String mstrUserId;
	protected String mstrRegisterUrl;
	protected int mnCommRetries;
	protected long mnBackoffInMillis;
	
	// Constructor
	//////////////////////////////////////////////////////////////////
	public C2DMService()
	{
		super("C2DM");
	}

	// Public Methods
	//////////////////////////////////////////////////////////////////
	
	@Override
	public final void onHandleIntent(Intent intent)
	{
		super.onHandleIntent(intent);
		try
		{
			Context context = this.getApplicationContext();
			// Settings are reloaded for each intent, so changes made through C2DMPreferences take
			// effect on the next intent.
			mstrSenderId = C2DMPreferences.getSenderId(context);
			mstrUserId = C2DMPreferences.getUid(context);
			mstrRegisterUrl = C2DMPreferences.getRegisterUrl(context);
			mnCommRetries = C2DMPreferences.getCommRetries(context);
			mnBackoffInMillis = C2DMPreferences.getBackoff(context);
			this.handleMessage(context, intent);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Runs even after an exception, so the lock taken in runIntentInService is released
			// whenever one exists.
			if ( mWakeLock != null )
			{
				mWakeLock.release();
				if ( !mWakeLock.isHeld() )
					mWakeLock = null;
			}
		}
	}
	
	////////////////////////////////////////////////////////////////
	
	private void handleMessage(Context context, Intent intent)
	{
		String strAction = intent.getAction();
		boolean bDone = false;
		int nState = C2DMPreferences.getRegistrationState(context);
		String strRegistrationId;
		// Each pass handles one state; because bDone is reset to true, the loop repeats only when
		// a case sets it to false.
		while( !bDone )
		{
			bDone = true;
			switch (nState)
			{
				case C2DMPreferences.STATE_START:
				{
					// STATE_START means no registration was requested, so the intent is ignored.
					this.handleInvalidState();
					break;
				}
				
				case C2DMPreferences.STATE_REGISTER_WITH_CLOUD:
				{
					// The waiting state is persisted before register() sends its request, so the
					// later callback intent finds it.
					nState = C2DMPreferences.setRegistrationState(context, C2DMPreferences.STATE_WAITING_FOR_CLOUD_RESPONSE);
					C2DMessaging.register(context, mstrUserId, mstrRegisterUrl, mstrSenderId);
					break;
				}
				
				case C2DMPreferences.STATE_WAITING_FOR_CLOUD_RESPONSE:
				{
					// Any action other than the registration callback is ignored while waiting.
					if ( strAction.equals(C2DMessaging.ACTION_REGISTRATION_CALLBACK_INTENT) )
					{
						int nRegistrationResult = this.getRegistrationResult(context, intent);
						switch (nRegistrationResult)
						{
							case CLOUD_RESPONSE_UNREGISTERED:
							{
								this.onUnregister(context);
								nState = C2DMPreferences.setRegistrationState(context, C2DMPreferences.STATE_START);
								break;
							}
							
							case CLOUD_RESPONSE_REGISTERED:
							{
								nState = C2DMPreferences.setRegistrationState(context, C2DMPreferences.STATE_REGISTER_WITH_APP_SERVER);
								// Loops again so that STATE_REGISTER_WITH_APP_SERVER runs now,
								// using the id that getRegistrationResult just stored.
								bDone = false;
								break;
							}
							
							case CLOUD_RESPONSE_ERROR:
							{
								String strError = intent.getStringExtra(C2DMessaging.EXTRA_ERROR);
								if ( C2DMessaging.ERR_SERVICE_NOT_AVAILABLE.equals(strError))
								{
									// Only SERVICE_NOT_AVAILABLE is retried: the state returns to
									// cloud registration and an alarm fires after the current
									// backoff. Any other error resets the state to STATE_START and
									// removes the stored registration settings.
									nState = C2DMPreferences.setRegistrationState(context, C2DMPreferences.STATE_REGISTER_WITH_CLOUD);
									this.scheduleRegistrationRetry(context, intent);
								}
								else
								{
									nState = C2DMPreferences.setRegistrationState(context, C2DMPreferences.STATE_START);
									C2DMPreferences.clearRegistrationInfo(this);
								}
								break;
		                	}
						}
					}
					else
						this.handleInvalidState();
					break;
				}

				case C2DMPreferences.STATE_REGISTER_WITH_APP_SERVER:
				{
					strRegistrationId = C2DMPreferences.getRegistrationId(context);
					// On failure the state stays STATE_REGISTER_WITH_APP_SERVER, so the next
					// handled intent tries this step again.
					if ( this.registerWithAppServer(context, strRegistrationId) )
						nState = C2DMPreferences.setRegistrationState(context, C2DMPreferences.STATE_REGISTERED);
					break;
				}
				
				case C2DMPreferences.STATE_REGISTERED:
				{
					// Once registered, only RECEIVE intents are acted on.
					if ( strAction.equals(C2DMessaging.ACTION_RECEIVE_INTENT) )
						this.onMessage(context, intent);
					else
						this.handleInvalidState();
					break;
				}
			}
		}
	}
	
	////////////////////////////////////////////////////////////////
	
	private void handleInvalidState()
	{
		
	}
	
	/**
	 * This method runs its service logic in a WakeLock.
	 * 
	 * @param intent
	 */
	protected void onMessage(Context context, Intent intent)
	{
		try
		{
			String strCollapseKeyUrl = intent.getStringExtra(C2DMessaging.EXTRA_COLLAPSE_KEY);
			int nIndexStart = strCollapseKeyUrl.lastIndexOf("uid=") + 4;
			int nIndexEnd = strCollapseKeyUrl.lastIndexOf("&");
			if ( (nIndexEnd == -1) || (nIndexEnd < nIndexStart) )
				nIndexEnd = strCollapseKeyUrl.length();
			String strCollapseUserId = strCollapseKeyUrl.substring(nIndexStart, nIndexEnd);
			
			MessageClient client = new MessageClient(mnCommRetries);
			if ( mstrUserId.equals(strCollapseUserId) )
			{
				ArrayList<Message> arMessages = client.fetchMessageList(strCollapseKeyUrl);
				if ( !arMessages.isEmpty() )
					C2DMessaging.notifyMessages(context, arMessages);
			}
			else
			{
				int nIndexLastSlash = strCollapseKeyUrl.lastIndexOf('/') + 1;
				String strUrl = strCollapseKeyUrl.substring(0, nIndexLastSlash) + "invalid_uid";
				client.notifyInvalidUserId(strUrl, mstrUserId, strCollapseUserId);
			}
		}
		catch (Exception ex)
		{
			
		}
	}
	
	public static void runIntentInService(Context context, Intent intent)
	{
		// The lock object is created once and reused; each call adds one acquire, which
		// onHandleIntent later releases.
		if ( mWakeLock == null )
		{
			PowerManager power = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
		}
		mWakeLock.acquire();
		// Setting the class makes the intent explicit, so it reaches this service whatever its
		// action.
		intent.setClass(context, C2DMService.class);
		context.startService(intent);
	}

	private int getRegistrationResult(Context context, Intent intent)
	{
		String strRegistrationId = intent.getStringExtra(C2DMessaging.EXTRA_REGISTRATION_ID);
		String strError = intent.getStringExtra(C2DMessaging.EXTRA_ERROR);
		String strUnregistered = intent.getStringExtra(C2DMessaging.EXTRA_UNREGISTERED);
		
		int nResponse;
		// The checks run in the order unregistered, then error, then success; the first two clear
		// the stored registration id.
		if ( strUnregistered != null )
		{
			C2DMPreferences.setRegistrationId(context, null);
			nResponse = CLOUD_RESPONSE_UNREGISTERED;
		}
		else if ( strError != null )
		{
			C2DMPreferences.setRegistrationId(context, null);
			nResponse = CLOUD_RESPONSE_ERROR;
		}
		else
		{
			C2DMPreferences.setRegistrationId(context, strRegistrationId);
			nResponse = CLOUD_RESPONSE_REGISTERED;
		}
		return nResponse;
	}

	private boolean registerWithAppServer(Context context, String strRegistrationId)
	{
		boolean bSuccess = false;
		MessageClient client = new MessageClient(mnCommRetries);
		// Stores the id again, so C2DMessaging.register sees a non-null id and skips cloud
		// registration.
		C2DMPreferences.setRegistrationId(context, strRegistrationId);
		try
		{
			client.register(mstrRegisterUrl, mstrUserId, strRegistrationId);
			bSuccess = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// On success, removes the backoff, URL and sender id; the uid and the registration id
			// remain.
			if ( bSuccess )
				C2DMPreferences.clearRegistrationInfo(context);	
		}
		return bSuccess;
	}
	
	private void scheduleRegistrationRetry(Context context, Intent intent)
	{
		Intent intentRetry =  new Intent(ACTION_RETRY_CLOUD_REGISTRATION_INTENT);
		// Request code 0 and the same action make this PendingIntent match the one built in
		// cancelAlarm, so cancelAlarm can cancel this alarm.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intentRetry, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(ALARM_SERVICE);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + mnBackoffInMillis, pi);
		// Example: from the 30000 ms default the delays run 30 s, 60 s, 120 s and so on. Doubling
		// stops when the result would reach 86400000 ms, so the stored backoff stops growing at
		// 61440000 ms, about 17 hours.
		if ( (mnBackoffInMillis * 2) < (24 * 60 * 60 * 1000) )// Max is one day.
		{
			mnBackoffInMillis *= 2;
			C2DMPreferences.setBackoff(context, mnBackoffInMillis);
		}
	}
	
	public static void cancelAlarm(Context context)
	{
		Intent intentRetry = new Intent(ACTION_RETRY_CLOUD_REGISTRATION_INTENT);
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intentRetry, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(ALARM_SERVICE);
		am.cancel(pi);
	}
	
	private void onUnregister(Context context)
	{
		// Clears the settings and then the id; the caller then sets the state to STATE_START.
		C2DMPreferences.clearRegistrationInfo(context);
		C2DMPreferences.setRegistrationId(context, null);
	}
}
