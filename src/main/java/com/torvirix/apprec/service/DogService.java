/*
 * Intent service that registers request creators for ids 2 (app sync) and 4 in its constructor,
 * then turns each incoming intent into a Request through RequestFactory.
 */
package com.torvirix.apprec.service;

import android.content.Intent;

public class DogService extends TiIntentService {
	private static final int LOG_BITMASK = 0;
	
	private static final String MODULE_NAME = "DogService";

	public DogService() {
		// Arguments to super class constructor: debugging stuff
		super("DogService");
		
		// init the request factory
		RequestFactory.register(AppSyncRequest.REQID_APP_SYNC, new AppSyncRequest.Creator());
		RequestFactory.register(4, new UserAppActionRequest.Creator());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);
		Request req = RequestFactory.create(this, intent);
		
		// Intents that RequestFactory cannot map to a request are ignored.
		if (req != null) {
			req.handle();
		}
	}
}
