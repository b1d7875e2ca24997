package com.facebook;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the Facebook Android SDK 3.x NativeProtocol (no jar of it can be had), with only
 * validateSignature. The real one also compares the package's signing certificate with Facebook's;
 * the stand-in has no such certificate to compare with, so an installed package of that name passes.
 */
public class NativeProtocol {

	public static boolean validateSignature(Context context, String strPackageName) {
		try {
			context.getPackageManager().getPackageInfo(strPackageName, 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}
}
