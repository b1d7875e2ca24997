/*
 * Holds build-time constants: two crash-report form endpoints, a debug flag D fixed to false, and
 * profiling and server-selection switches that the expression D && false keeps false.
 */
package com.torvirix.common.util;

import android.content.Context;

public final class C {

	@SuppressWarnings("unused")
	private static final String VERSION_BETA = "beta";

	public static final String ACRA_FORM_URI_DEV = "http://acrad.errors.example/errors";
	public static final String ACRA_FORM_URI_PROD = "http://acra.errors.example/errors";
	public static final boolean D = false;
	public static final boolean ENABLE_PROFILING = D && false;
	public static final boolean ENABLE_SERVER_SELECTION = D && false;

	public static void warnAboutEngineerModeInRelease(Context context) {
	}

}
