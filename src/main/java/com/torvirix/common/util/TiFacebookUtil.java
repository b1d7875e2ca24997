package com.torvirix.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.facebook.NativeProtocol;

public class TiFacebookUtil
{
	public static void showFacebookProfile(Context context, String strFacebookId)
	{
		PackageInfo packageInfo = getFacebookPackageInfo(context);

		// The ternary is evaluated only when packageInfo is non-null: at versionCode 62348 or
		// above the URI route is tried, below it the explicit component. Either route returning
		// false leads to the web fallback.
		if (packageInfo == null || (packageInfo.versionCode >= 62348 ? !showFacebookProfileKatanaNew(context, strFacebookId) : !showFacebookProfileKatana(context, strFacebookId)))
		{
			showFacebookProfileWeb(context, strFacebookId);
		}
	}

	private static boolean showFacebookProfileKatana(Context context, String strFacebookId)
	{
		boolean bSuccess = true;

		try
		{
			Intent intent = new Intent();

			intent.setComponent(new ComponentName("com.facebook.katana", "com.facebook.katana.ProfileTabHostActivity"));
			// Long.parseLong throws NumberFormatException for a non-numeric id; the catch turns
			// that into false, so the caller falls back to the web page.
			intent.putExtra("extra_user_id", Long.parseLong(strFacebookId));
			intent.putExtra("launched_internally", 1);

			context.startActivity(intent);
		}
		catch (Exception excp)
		{
			bSuccess = false;
		}

		return (bSuccess);
	}

	private static boolean showFacebookProfileKatanaNew(Context context, String strFacebookId)
	{
		boolean bSuccess = true;

		try
		{
			String strUrl = String.format("fb://profile/%s", strFacebookId);

			Uri uri = Uri.parse(strUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			context.startActivity(intent);
		}
		catch (Exception excp)
		{
			bSuccess = false;
		}

		return (bSuccess);
	}

	/**
	 * showFacebookProfile ignores this result; on failure the stack trace is printed and nothing
	 * is opened.
	 */
	private static boolean showFacebookProfileWeb(Context context, String strFacebookId)
	{
		boolean bSuccess = true;

		try
		{
			String strUrlFacebook = String.format("http://touch.facebook.com/profile.php?id=%s", strFacebookId);

			Uri uri = Uri.parse(strUrlFacebook);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);

			context.startActivity(intent);
		}
		catch (Exception excp)
		{
			excp.printStackTrace();
			bSuccess = false;
		}

		return (bSuccess);
	}

	private static PackageInfo getFacebookPackageInfo(Context context)
	{
		PackageInfo retVal = null;

		try
		{
			// Flags 0 request only basic package data; NameNotFoundException when the app is
			// absent is swallowed, leaving null.
			retVal = context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
		}
		catch (Exception excp)
		{
		}

		return (retVal);
	}

	public static boolean getIsNativeFacebookInstalled(Context context)
	{
		return (NativeProtocol.validateSignature(context, "com.facebook.katana"));
	}
}
