package com.torvirix.apprec.service;

import android.content.Context;
import android.content.Intent;

/**
 * Builds the Request for an intent; registered with RequestFactory under a request id.
 */
public interface RequestCreator {
	public Request create(Context context, Intent intent);
}
