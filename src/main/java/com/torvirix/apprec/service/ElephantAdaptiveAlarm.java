/*
 * Schedules and adapts a repeating alarm that starts ElephantService with the current state in the
 * "_state" extra. The state indexes sarIntervalByState to pick the period.
 * adjustRepeatingAlarmInterval moves between states based on screen power and the activity flag,
 * and reschedules only when the state actually changes.
 */
package com.torvirix.apprec.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

public class ElephantAdaptiveAlarm {
	private static final int LOG_BITMASK = 0;
	private static final String MODULE_NAME = "ElephantAdaptiveAlarm";

	public static final long INTERVAL_INVALID = 0;
    public static final long INTERVAL_SCREEN_OFF	 = AlarmManager.INTERVAL_HALF_HOUR;
    public static final long INTERVAL_LOW_RATE		 = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
    public static final long INTERVAL_HIGH_RATE		 = 5 * 60 * 1000L;
    /**
     * Indexed by the STATE_ values: start 5 min, screen off 30 min, low rate 15 min, high rate 5
     * min.
     */
    private static final long[] sarIntervalByState = { INTERVAL_HIGH_RATE, INTERVAL_SCREEN_OFF, INTERVAL_LOW_RATE, INTERVAL_HIGH_RATE };
    
    public static final int STATE_START 			= 0;		// 0
    public static final int STATE_SCREEN_OFF		= 1;		// 1
    public static final int STATE_SCREEN_ON_LOW_FREQ= 2;		// 2
    public static final int STATE_SCREEN_ON_HIGH_FREQ=3;		// 3
    
	private static PendingIntent getRepeatingAlarmIntent(Context context, int nState) {
		PendingIntent pi;
		int flags = 0;
		flags |= PendingIntent.FLAG_UPDATE_CURRENT;
		
		Intent intent = new Intent(context, ElephantService.class);
		intent.putExtra("_state", nState);
		// The fixed request code 0 and FLAG_UPDATE_CURRENT yield the same PendingIntent for every
		// state, only with new extras, so each new schedule replaces the old alarm and
		// stopRepeatingAlarm cancels it whatever state it carried.
		pi = PendingIntent.getService(context, 0, intent, flags);
		return pi;
	}

	public static void startRepeatingAlarm(Context context) {
		setRepeatingAlarm(context, 0);
	}

	private static void setRepeatingAlarm(Context context, int nState) {
		// The first run comes one minute from now on the ELAPSED_REALTIME clock, which does not
		// wake the device.
		long nTriggerAtTime = SystemClock.elapsedRealtime() + 60000L;
		long nInterval = sarIntervalByState[nState];
		
		PendingIntent pi = getRepeatingAlarmIntent(context, nState);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, nTriggerAtTime, nInterval, pi);
	}

	public static void stopRepeatingAlarm(Context context) {
		PendingIntent pi = getRepeatingAlarmIntent(context, 0);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
	}

	public static void adjustRepeatingAlarmInterval(Context context, int nOldState, boolean bHighActivity) {
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		boolean bIsScreenOn = pm.isScreenOn();
		
		int nNewState = nOldState;
		boolean bIsDone;
		
		do {
			bIsDone = true;
			
			switch (nNewState) {
				case STATE_START:
					// STATE_START is never kept: it resolves to a screen state, and the loop runs
					// once more to judge that state, e.g. start with the screen on and low
					// activity ends in STATE_SCREEN_ON_LOW_FREQ.
					if (bIsScreenOn) nNewState = STATE_SCREEN_ON_HIGH_FREQ; else nNewState = STATE_SCREEN_OFF;
					bIsDone = false;
					break;
				case STATE_SCREEN_OFF:
					if (bIsScreenOn) { 
						// Leaving screen-off always goes to the high rate, whatever the activity
						// flag says.
						nNewState = STATE_SCREEN_ON_HIGH_FREQ;
					}
					break;
				case STATE_SCREEN_ON_LOW_FREQ:
					if (!bIsScreenOn) nNewState = STATE_SCREEN_OFF;
					else if (bHighActivity) nNewState = STATE_SCREEN_ON_HIGH_FREQ;
					break;
				case STATE_SCREEN_ON_HIGH_FREQ:
					if (!bIsScreenOn) nNewState = STATE_SCREEN_OFF;
					else if (!bHighActivity) nNewState = STATE_SCREEN_ON_LOW_FREQ;
					break;
			}
		}
		while (!bIsDone);
		
		// A state outside 0..3 matches no case and stays unchanged, so no alarm is set and
		// sarIntervalByState is never indexed out of range.
		if (nNewState != nOldState) {
			setRepeatingAlarm(context, nNewState);
		}
	}
	
	/**
	 * Maps a state to its constant's name, or "UNRECOGNIZED" for any other value.
	 */
	private static String getStateLabel(int nState) {
		String strStateLabel;
		
		switch (nState) {
			case STATE_START:
				strStateLabel = "STATE_START";
				break;
			case STATE_SCREEN_OFF:
				strStateLabel = "STATE_SCREEN_OFF";
				break;
			case STATE_SCREEN_ON_LOW_FREQ:
				strStateLabel = "STATE_SCREEN_ON_LOW_FREQ";
				break;
			case STATE_SCREEN_ON_HIGH_FREQ:
				strStateLabel = "STATE_SCREEN_ON_HIGH_FREQ";
				break;
			default:
				strStateLabel = "UNRECOGNIZED";
				break;
		}
		
		return strStateLabel;
	}
}
