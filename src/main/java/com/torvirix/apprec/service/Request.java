package com.torvirix.apprec.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.UserMe;

/**
 * One unit of background work, built from the intent that started a service. The constructor hands
 * the intent's extras to processInvocationArguments, and handle() then does the work on the
 * calling thread.
 */
public abstract class Request {

	protected Context mContext;
	protected UserMe mUserMe;

	public Request(Context context, Intent intent) {
		mContext = context;
		mUserMe = (UserMe) MemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class);

		processInvocationArguments(intent.getExtras());
	}

	/**
	 * Reads the request's arguments from the extras of the invoking intent.
	 */
	protected abstract void processInvocationArguments(Bundle bundleArguments);

	/**
	 * Does the work of the request and returns its result code.
	 */
	public abstract int handle();
}
