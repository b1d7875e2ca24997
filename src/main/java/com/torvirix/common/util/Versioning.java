/*
 * Debug-print helpers and queries about this app's package. The dump methods turn possibly-null
 * values into text for logs, printing "NULL" for null, and dumpIntent composes dumpString,
 * dumpObject and dumpBundle. isDebugBuild compares signing-certificate hashes with a fixed
 * constant once and caches the answer in a static field for later calls. getVersionName and
 * getVersionCode read this app's PackageInfo and return null or -1 if the lookup throws.
 * getIsRooted checks two fixed su paths.
 */
package com.torvirix.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.Collection;
import java.util.Set;

public class Versioning
{
	/**
	 * Returns a label rather than a boolean, for direct use in log text.
	 */
	public static String isNull(Object object)
	{
		String strRetVal;

		if (object == null)
		{
			strRetVal = "NULL";
		}
		else
		{
			strRetVal = "NOT null";
		}

		return(strRetVal);
	}

	/**
	 * A null string counts as length 0, so null and "" both yield 0; dumpSize treats a null
	 * collection the same way.
	 */
	public static int dumpLength(String string)
	{
		int nRetVal = 0;

		if (string != null)
		{
			nRetVal = string.length();
		}

		return(nRetVal);
	}

	public static int dumpSize(Collection<?> collection)
	{
		int nRetVal = 0;

		if (collection != null)
		{
			nRetVal = collection.size();
		}

		return(nRetVal);
	}

	/**
	 * Quotes non-null strings, so an empty string prints as "" and stays distinct from NULL.
	 */
	public static String dumpString(String string)
	{
		String strRetVal;

		if (string != null)
		{
			strRetVal = String.format("\"%s\"", string);
		}
		else
		{
			strRetVal = "NULL";
		}

		return(strRetVal);
	}

	public static String dumpObject(Object object)
	{
		String strRetVal;

		if (object != null)
		{
			strRetVal = object.toString();
		}
		else
		{
			strRetVal = "NULL";
		}

		return(strRetVal);
	}

	/**
	 * Output looks like "{ a => 1, b => 2 }", in keySet iteration order. An empty bundle gives "{
	 * }", and a null value prints as empty text after "=>".
	 */
	public static String dumpBundle(Bundle bundle)
	{
		StringBuilder sbRetVal = new StringBuilder();
		boolean bIsTail = false;

		if (bundle != null)
		{
			sbRetVal.append("{ ");

			Set<String> setKeys = bundle.keySet();

			for (String strKey : setKeys)
			{
				Object objValue = bundle.get(strKey);
				String strValue;

				if (objValue != null)
				{
					strValue = objValue.toString();
				}
				else
				{
					strValue = "";
				}

				// bIsTail places the ", " separator only between entries, never before the first
				// one.
				if (bIsTail)
				{
					sbRetVal.append(", " + strKey + " => " + strValue);
				}
				else
				{
					bIsTail = true;
					sbRetVal.append(strKey + " => " + strValue);
				}
			}

			sbRetVal.append(" }");
		}
		else
		{
			sbRetVal.append("NULL");
		}

		return(sbRetVal.toString());
	}

	/**
	 * Output looks like { strAction="...", strUri=..., bundleArguments={ ... } }. The uri and
	 * extras parts are omitted when absent, while the action is always printed, as NULL if
	 * missing.
	 */
	public static String dumpIntent(Intent intent)
	{
		String strRetVal;

		if (intent != null)
		{
			String strAction = intent.getAction();
			Uri uri =  intent.getData();
			Bundle bundleArguments = intent.getExtras();
			StringBuilder sbOutput = new StringBuilder();

			sbOutput.append("{ strAction=");
			sbOutput.append(dumpString(strAction));

			if (uri != null)
			{
				sbOutput.append(", strUri=");
				sbOutput.append(dumpObject(uri));
			}

			if (bundleArguments != null)
			{
				sbOutput.append(", bundleArguments=");
				sbOutput.append(dumpBundle(bundleArguments));
			}

			sbOutput.append(" }");

			strRetVal = sbOutput.toString();
		}
		else
		{
			strRetVal = "NULL";
		}

		return(strRetVal);
	}

	/**
	 * Cache states for sBuildType; BUILD_UNKNOWN means the signatures have not yet been checked.
	 */
	private static final int BUILD_UNKNOWN	= 0;
	private static final int BUILD_DEBUG	= 1;
	private static final int BUILD_RELEASE	= 2;

	protected static final int DEBUG_SIGNATURE_HASH = 1296516043;

	/**
	 * Static, so the first isDebugBuild call decides the answer for every later call in the
	 * process.
	 */
	private static int sBuildType = BUILD_UNKNOWN;

	public static boolean isDebugBuild(Context context)
	{
		boolean bIsDebugBuild = false;

		if (sBuildType == BUILD_UNKNOWN)
		{
			try
			{
				// Release is set before the lookup, so if getPackageInfo throws
				// NameNotFoundException, the cached answer stays release and the lookup is not
				// repeated.
				sBuildType = BUILD_RELEASE;
				String strPackageName = context.getPackageName();

				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(strPackageName, PackageManager.GET_SIGNATURES);

				Signature signatures[] = packageInfo.signatures;

				for (Signature signature : signatures)
				{
					// A single matching signature marks the build as debug, and the loop stops at
					// that first match.
					if (signature.hashCode() == Versioning.DEBUG_SIGNATURE_HASH)
					{
						sBuildType = BUILD_DEBUG;
						break;
					}
				}

			}
			catch(PackageManager.NameNotFoundException ne)
			{
				//Ignore error since this will almost be impossible; the build type stays BUILD_RELEASE
			}
		}

		if (sBuildType == BUILD_DEBUG)
		{
			bIsDebugBuild = true;
		}

		return(bIsDebugBuild);
	}

	public static String getVersionName(Context context)
	{
		PackageManager packageManager = context.getPackageManager();
		String strPackageName = context.getPackageName();
		String strRetVal = null;

		try
		{
			PackageInfo packageInfo = packageManager.getPackageInfo(strPackageName, 0);

			strRetVal = packageInfo.versionName;
		}
		catch (Exception e)
		{
			//OK to ignore: return null
		}

		return(strRetVal);
	}

	public static int getVersionCode(Context context)
	{
		PackageManager packageManager = context.getPackageManager();
		String strPackageName = context.getPackageName();
		// -1 is returned when the package lookup throws.
		int nRetVal = -1;

		try
		{
			PackageInfo packageInfo = packageManager.getPackageInfo(strPackageName, 0);

			nRetVal = packageInfo.versionCode;
		}
		catch (Exception e)
		{
			// OK to ignore: return -1
		}

		return(nRetVal);
	}

	/**
	 * True if either /system/bin/su or /system/xbin/su exists; the second path is checked only
	 * when the first is absent, and any exception yields false.
	 */
	public static boolean getIsRooted()
	{
		boolean bRetVal = false;

		try
		{
			File fileTest = new File("/system/bin/su");

			if (fileTest.exists())
			{
				bRetVal = true;
			}
			else
			{
				fileTest = new File("/system/xbin/su");

				if (fileTest.exists())
				{
					bRetVal = true;
				}
			}
		}
		catch (Exception e)
		{
		}

		return(bRetVal);
	}
}
