/*
 * Reads string values from the app's own manifest meta-data. Three public getters each look up one
 * fixed key through a shared private helper. They return null when the key is absent, the manifest
 * declares no meta-data, or the package lookup fails.
 */
package com.torvirix.appreclib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class LibModeHelper {
	
	private static String getMetaDataString(Context context, String strKey) {
		
		String strValue = null;
		
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// metaData is null when the manifest declares none
			if (bundle != null) {
				// Bundle.getString yields null both for a missing key and for a value that is not
				// a String.
				strValue = bundle.getString(strKey);
			}
		}
		catch(PackageManager.NameNotFoundException ex) {
			// The failure is only printed; strValue stays null and is returned as such.
			ex.printStackTrace();
		}
		
		return strValue;
	}
	
	public static String getFlurryId(Context context) {		
		return getMetaDataString(context, "flurry_id");
	}
	
	public static String getVersionId(Context context) {
		return getMetaDataString(context, "ver_id");
	}
	
	public static String getC2DMaccount(Context context) {
		return getMetaDataString(context, "c2dm_email_account");
	}
}
