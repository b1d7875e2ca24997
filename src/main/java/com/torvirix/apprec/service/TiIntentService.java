package com.torvirix.apprec.service;

import android.app.IntentService;
import android.content.Intent;

import com.torvirix.common.util.TiLog;
import com.torvirix.common.util.Versioning;

/**
 * Base intent service. Subclasses call super.onHandleIntent() first, which logs the intent under
 * the service's name.
 */
public abstract class TiIntentService extends IntentService {
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

	private String mstrName;

	public TiIntentService(String strName) {
		super(strName);
		mstrName = strName;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		TiLog.p(LOG_BITMASK, TiLog.D, mstrName, "onHandleIntent(): ENTER intent=%s", Versioning.dumpIntent(intent));
	}
}
