package com.torvirix.common.c2dmlib;

import android.content.Context;
import android.content.Intent;

import com.torvirix.common.util.TiBroadcastReceiver;

/**
 * Receives the C2DM broadcasts (com.google.android.c2dm.intent.REGISTRATION and RECEIVE) and the
 * registration retry alarm (com.torvirix.common.c2dmlib.intent.RETRY), and hands each intent to
 * C2DMService under a wake lock.
 */
public class C2DMBroadcastReceiver extends TiBroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		super.onReceive(context, intent);

		C2DMService.runIntentInService(context, intent);
	}
}
