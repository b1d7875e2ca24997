/*
 * Reacts to a broadcast by reading the Wi-Fi state and starting an apps database update and sync,
 * but only when Wi-Fi is fully enabled.
 */
package com.torvirix.apprec.service;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.torvirix.common.util.TiBroadcastReceiver;

public class WifiChangedReceiver extends TiBroadcastReceiver {

	@Override
	public void onReceive(Context c, Intent i) {
		super.onReceive(c, i);

		WifiManager wm = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
		int nWifiState = wm.getWifiState();

		// The enabling, disabling and disabled states are ignored.
		if (nWifiState == WifiManager.WIFI_STATE_ENABLED) {
			ServiceAPI sapi = new ServiceAPIImpl(c);
			sapi.updateAppsDbAndSync(0,
			    false,
			    false,
			    false,
			    null,
			    false);
		}
	}
}
