/*
 * Static handlers that act on apps for the calling screen, each logging its arguments first. Each
 * one then takes one of three routes: it forwards to an ApplicationActivity method, asks the
 * platform through an Intent, or builds a model object and hands it off. Sharing and sponsored
 * installs both read the UserMe stored in MemoryDatabase under ID_USER to get the user id they
 * send along.
 */
package com.torvirix.apprec.server;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.torvirix.apprec.activities.ApplicationActivity;
import com.torvirix.apprec.activities.BaseActivity;
import com.torvirix.apprec.model.AppInstallerData;
import com.torvirix.apprec.model.AppUtils;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.ShareController;
import com.torvirix.apprec.model.UserMe;
import com.torvirix.apprec.service.ServiceAPI;
import com.torvirix.apprec.service.ServiceAPIImpl;
import com.torvirix.common.util.TiArrays;
import com.torvirix.common.util.TiLog;

import java.util.ArrayList;

//*************************************************************************************************
// AppIfc (class)
//*************************************************************************************************
public class AppIfc {
	private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;
	private static final String MODULE_NAME = "AppIfc";

	public static void like(BaseActivity activity, String strContext,
			String[] arPackageNames) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"like(): arPackageNames=[%s]", TextUtils.join(",", arPackageNames));
		Context context = activity;
		// The true flag marks every listed package as liked in a single call to
		// ApplicationActivity.
		ApplicationActivity.setAppLikeStatus(context, arPackageNames, true);
	}

	public static void addToCart(BaseActivity activity, String strContext,
			String strPackageName) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"addToCart(): strPackageName=%s", strPackageName);
		// Cart handling lives on ApplicationActivity, so the request is ignored from any other
		// screen.
		if (activity instanceof ApplicationActivity) {
			ApplicationActivity activityActual = (ApplicationActivity) activity;
			activityActual.onAddToCart(strContext, strPackageName);
		}
	}

	public static void launch(BaseActivity activity, String strContext,
			String strPackageName) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"launch(): strPackageName=%s", strPackageName);
		Context context = activity;

		try {
		    PackageManager pm = context.getPackageManager();
		    // getLaunchIntentForPackage returns null for a package that is not installed or has no
		    // launcher entry.
		    Intent intent = pm.getLaunchIntentForPackage(strPackageName);
		    context.startActivity(intent);
		} catch (Exception ex) {
			// Any failure in the lookup or the launch is caught and only printed, so the caller
			// gets no signal that nothing opened.
			ex.printStackTrace();
		}
	}

	public static void showScreenshotsViewer(BaseActivity activity, String strContext,
			String[] arScreenshotThumbnails, String[] arScreenshotFull, int nItemIndex) {		
		// Both arrays are read with .length for this log line, so neither may be null.
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"showScreenshots(): arScreenshotThumbnails=%d arScreenshotFull=%d",
			arScreenshotThumbnails.length, arScreenshotFull.length);
		ApplicationActivity.showScreenshotsViewer(activity, arScreenshotThumbnails, arScreenshotFull, nItemIndex);
	}
	
	public static void share(BaseActivity activity, String strContext,
			String[] arPackageNames) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"share(): arPackageNames=[%s]", TextUtils.join(",", arPackageNames));
		UserMe userMe = (UserMe) MemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class);
		String strUserId = userMe.getUserId();
		// ShareController takes an ArrayList, so the incoming array is converted before the user
		// id and packages are sent.
		ArrayList<String> arPackageNames2 = TiArrays.asArrayList(arPackageNames);
		ShareController sc = new ShareController(activity);
		sc.sendShareIntent(strUserId, arPackageNames2);		
	}
	
	public static void uninstall(BaseActivity activity, String strContext,
			String strPackageName) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"uninstall(): strPackageName=%s", strPackageName);
		
		// The package: scheme URI names the app for the platform's uninstall screen.
		Uri uri = Uri.parse("package:" + strPackageName);
		Intent intent = new Intent(Intent.ACTION_DELETE, uri);
		// NO_HISTORY keeps the uninstall screen off the back stack once it is left, and
		// NO_ANIMATION skips the transition.
		intent.addFlags(
			Intent.FLAG_ACTIVITY_NO_HISTORY |
			Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The outcome returns to the activity's onActivityResult under request code 301.
		activity.startActivityForResult(intent,
			301);
	}
	
	public static void hide(BaseActivity activity, String strContext,
			String strPackageName, boolean bIsHidden) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"hide(): strPackageName=%s bIsHidden=%b", strPackageName, bIsHidden);

		if (activity instanceof ApplicationActivity) {
			ApplicationActivity activityActual = (ApplicationActivity) activity;
			// The screen is updated first, and then the hidden state goes to the service with
			// bIsHidden. Both steps run only for an ApplicationActivity, so other screens neither
			// change nor report anything.
			activityActual.hideApplication();

		    ServiceAPI sapi = new ServiceAPIImpl(activity);
		    sapi.updateAppMetadata(strPackageName, 2,
		    	1, bIsHidden, null);
		}
	}

	public static void installSponsored(BaseActivity activity, String strContext,
			String strPackageName, String strUrlDownload, String strUrlDownloadFallback, int nDownloadMode) {
		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
			"installSponsored(): strPackageName=%s nDownloadMode=%d", strPackageName, nDownloadMode);
		
		UserMe userMe = (UserMe) MemoryDatabase.getItemInstance(MemoryDatabase.ID_USER, UserMe.class);
		// The installer data bundles the activity, the user id, the package, both download URLs
		// and nDownloadMode, and is then passed to launchInstallAsync.
		AppInstallerData aid = new AppInstallerData(
			activity, 900, null, null, strContext, userMe.getUserId(), strPackageName,
			strUrlDownload, strUrlDownloadFallback, nDownloadMode, true);
		AppUtils.launchInstallAsync(aid);
	}
}
