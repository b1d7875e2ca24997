/*
 * Captures the Play Store install referrer and keeps it for later reads. On an INSTALL_REFERRER
 * broadcast, it first hands the intent to Google Analytics' CampaignTrackingReceiver, then stores
 * a non-empty referrer string in a private preferences file. getInstallReferrer reads the value
 * back from the same file and key. Exceptions raised after the base onReceive call are printed and
 * swallowed rather than thrown.
 */
package com.torvirix.appreclib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.analytics.tracking.android.CampaignTrackingReceiver;
import com.torvirix.common.util.TiBroadcastReceiver;
import com.torvirix.common.util.TiLog;

public class ReferrerReceiver extends TiBroadcastReceiver
{
	private static final String MODULE_NAME = "ReferrerReceiver";
	private static final String SHARED_PREF = "RefRec";
	private static final String PREF_KEY_REFERRER = "ref";
	private static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";
	private static final String BUNDLE_KEY_REFERRER = "referrer";
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;				// .........10111110
	
	public ReferrerReceiver() { }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		super.onReceive(context, intent);
		
		try {
			
			final String strAction = intent.getAction();
			final Bundle bunleExtras = intent.getExtras();

			// Any other action is ignored and stored data stays untouched.
			if (ACTION_INSTALL_REFERRER.equals(strAction)) {
				
				CampaignTrackingReceiver analytics = new CampaignTrackingReceiver();
				analytics.onReceive(context, intent);
				
				// If the intent has no extras, this throws and is caught below, leaving any
				// earlier stored referrer unchanged.
				final String strReferrer = bunleExtras.getString(BUNDLE_KEY_REFERRER);
				
				// isEmpty covers both null and "", so a missing referrer never overwrites one
				// stored earlier.
				if (!TextUtils.isEmpty(strReferrer)) {
					
					TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onReceive(): referrer=%s", strReferrer);
					
	        		// The file name and key are shared with getInstallReferrer; a later non-empty
	        		// referrer replaces the earlier one.
	        		SharedPreferences sp = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
	        		SharedPreferences.Editor editor = sp.edit();
	        		editor.putString(PREF_KEY_REFERRER, strReferrer);
	        		// commit writes synchronously, so the value is on disk before onReceive
	        		// returns.
	        		editor.commit();
				}			
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	// returns the stored install referrer, or null if none was received
	public static String getInstallReferrer(Context context)
	{		
		String strInstallReferrer = null;
		
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREF, Context.MODE_PRIVATE);
		strInstallReferrer = sp.getString(PREF_KEY_REFERRER, null);
		
		return strInstallReferrer;
	}
}
