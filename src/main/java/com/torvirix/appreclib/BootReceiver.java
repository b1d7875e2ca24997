/*
 * Restarts the repeating alarm through ElephantAdaptiveAlarm once the device reports that booting
 * has completed. Any other action is logged as a warning and ignored.
 */
package com.torvirix.appreclib;

import android.content.Context;
import android.content.Intent;

import com.torvirix.apprec.service.ElephantAdaptiveAlarm;
import com.torvirix.common.util.TiBroadcastReceiver;
import com.torvirix.common.util.TiLog;

public class BootReceiver extends TiBroadcastReceiver {
	private static final String		MODULE_NAME		= "BootReceiver";
	private static final int		LOG_BITMASK		= TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);

		final String strAction;

		strAction = intent.getAction();
		// Calling equals on the constant means a null action also counts as unexpected, instead of
		// throwing.
		if (!Intent.ACTION_BOOT_COMPLETED.equals(strAction)) {
			TiLog.p(LOG_BITMASK, TiLog.W, MODULE_NAME, "onReceive(): Unexpected action - ignoring!");
					
			return;
		}
		
		/*
		 * Reset the repeating timer.
		 */
		ElephantAdaptiveAlarm.startRepeatingAlarm(context);
	}	
}
