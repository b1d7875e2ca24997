package com.torvirix.apprec.model;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;

import com.torvirix.appreclib.Database;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class is responsible for the List of Apps kept in the SQlite DB.
 */
public class LocalApps
{
    /** Custom comparator to sort in this order: favorites, addictions, unsorted cat., user-sorted cat.
    */
    private static Comparator<App> mAppComparator = new Comparator<App>()
    {
        // The first flag that either app has decides the order; later flags are not checked.
        // Example: a favorite versus an addictive app puts the favorite first. Two favorites are
        // ordered by name only, even if one is addictive.
        @Override
        public int compare(App appLeft, App appRight)
        {
            boolean bLeft = false;
            boolean bRight = false;

            if( appLeft.isFavorite || appRight.isFavorite )
            {
                bLeft = appLeft.isFavorite;
                bRight = appRight.isFavorite;
            }
            else if( appLeft.isAddictive || appRight.isAddictive )
            {
                bLeft = appLeft.isAddictive;
                bRight = appRight.isAddictive;
            }
            else if( App.CAT_UNSORTED.equals(appLeft.category) || App.CAT_UNSORTED.equals(appRight.category) )
            {
                bLeft = App.CAT_UNSORTED.equals(appLeft.category);
                bRight = App.CAT_UNSORTED.equals(appRight.category);
            }

            if( bLeft != bRight )
            {   // the app with the flag set comes first
                // Left flagged, right not: 0 - 1 = -1, so left sorts first.
                return (bRight ? 1 : 0) - (bLeft ? 1 : 0);
            }
            return String.CASE_INSENSITIVE_ORDER.compare(appLeft.name, appRight.name);
        }
    };


    /**
     * Get all installed apps on this device from Android's PackageManager.
     * @param context Any valid context instance
     * @return A Map of Apps keyed by package name
     */
	public static Map<String,PackageInfo> getAllInstalledApps(Context context)
	{
	    // Keyed by package name, so a repeated package keeps the last PackageInfo seen.
	    Map<String,PackageInfo> hashApps = new HashMap<String,PackageInfo>();
		List<PackageInfo> lstPackages = context.getPackageManager().getInstalledPackages(0);
		for(PackageInfo pi : lstPackages)
		{
		    hashApps.put(pi.packageName, pi);
		}
		return hashApps;
	}

    /**
     * Get a Set of all installed packages on this device including those not in AppRec's DB.
     * @return A Set of package names
     */
    public static HashSet<String> getAllInstalledAppPackageNames(Context context)
    {
        HashSet<String> setApps = new HashSet<String>();
        List<PackageInfo> lstPackages = context.getPackageManager().getInstalledPackages(0);
        for(PackageInfo pi : lstPackages)
        {
            setApps.add(pi.packageName);
        }
        return setApps;
    }

	/**
	 * getInstalledAppList()
	 * Retrieve a list of all installed apps.
	 * <p/>
	 * The returned list has no app category information.
     *
	 * @return A list of apps which are installed.
	 */
	public static ArrayList<App> getInstalledAppList(Context context, LocalInstalledAppsList.ProgressUpdateCallback callbackProgress,
                                                     Hashtable<String, String> mapPackageNameToAppName, final boolean bReadNames)
    {
        PackageManager pm = context.getPackageManager();
		ArrayList<App> arApps = new ArrayList<App>();

		try
        {   // Construct an intent that will search for all app launcher icons and get the list.
			final Intent intentMain = new Intent(Intent.ACTION_MAIN, null);
			intentMain.addCategory(Intent.CATEGORY_LAUNCHER);
			// This returns one entry per launcher activity, so a package with several launcher
			// activities yields several App entries.
			List<ResolveInfo> ri = pm.queryIntentActivities(intentMain, 0);

			if(ri != null)
            {
                int nAppCount = ri.size();
                for(int i = 0; i < nAppCount; ++i)
                {
                    // Reports progress on every 5th app, in the range 0 to 99. For example, 20
                    // apps at i=15 gives 75. The caller reports 100.
                    if( callbackProgress != null && (i % 5) == 0 )
                        callbackProgress.setProgress(i * 100 / nAppCount);
					ResolveInfo info = ri.get(i);
					ApplicationInfo ai = info.activityInfo.applicationInfo;
                    String strPackageName = ai.packageName;
                    // Any exception here or below ends the whole scan. Apps collected so far are
                    // still returned.
                    PackageInfo pi = pm.getPackageInfo(strPackageName, 0);

					// Packages starting with this prefix are excluded from the list.
					if( !ai.packageName.startsWith("com.torvirix.apprec") ) // Special case filter for this app
					{
                        // Name precedence: the name already known from the DB, then the launcher
                        // label if bReadNames is set, otherwise an empty string.
                        App app = getSingleInstalledApp( pm,
                                                         strPackageName,
                                                         mapPackageNameToAppName!=null && mapPackageNameToAppName.containsKey(strPackageName) ?
                                                         mapPackageNameToAppName.get(strPackageName) :
                                                     bReadNames ? pm.getApplicationLabel(ai).toString() : "" );

                        app.nVersionCode = pi.versionCode;
						app.nApplicationInfoFlags = ai.flags;
                        arApps.add(app);
                    }
				}
			}
		}
		catch(Exception ex)
        {
			ex.printStackTrace();
        }
		return arApps;
	}


	public static App getSingleInstalledApp(PackageManager pm, String strPackageName, String strLabel)
    {
		App app = new App();
		app.packageName = strPackageName;
		app.name = strLabel == null ? "" : strLabel;
		app.category = App.CAT_UNSORTED;
		app.isFavorite = false;
		app.uninstalled = false;
		// A fresh app is flagged as needing a server update.
		app.needToUpdateServer = 1;
		app.runCount = 0;
		app.firstTimeInstalled = installTimeFromPackageManager(pm, strPackageName);
		return app;
	}

	private static long installTimeFromPackageManager(PackageManager pm, String strPackageName)
    {   // Reads the install time from package manager, in SDK-compatible fashion.
		long time = 0;
		// firstInstallTime exists only from API 9, so it is read via reflection. On older versions
		// the time stays 0.
		if(Build.VERSION.SDK_INT > 8)
        {   // firstInstallTime is read via reflection
			try
            {
				PackageInfo pi = pm.getPackageInfo(strPackageName, 0);
				Field field = PackageInfo.class.getField("firstInstallTime");
				time = field.getLong(pi);
            }
			catch(Exception ex)
            {   // Ignored; the install time stays 0.
            }
        }

		return time;
	}

    public static ArrayList<App> getAppsFromDB(SQLiteDatabase mDB,
	                                              Context context,
	                                              boolean readUnknownNames,
	                                              boolean mHideUnknownApps,
	                                              boolean bAllowUnknownViaUs)
	{
		ArrayList<App> dbApps = Database.readApps(mDB, false, false);
		PackageManager pm = context.getPackageManager();

		// Filter out unknown apps and apps without a name
		for(Iterator<App> itr = dbApps.iterator(); itr.hasNext(); )
		{   // Hide apps without a category, unless allowed because they were installed via us
			App app = itr.next();

            // Unknown means an empty or unsorted category. Apps installed via us are kept when
            // bAllowUnknownViaUs is set.
            if( mHideUnknownApps && (TextUtils.isEmpty(app.category) || App.CAT_UNSORTED.equals(app.category)) &&
			    !( bAllowUnknownViaUs && app.viaUs ) )
			{   // skip unknown apps...
				itr.remove();
				continue;
			}
			// To update app names
			if(TextUtils.isEmpty(app.name))
			{

				// continue keeps the app once its label is read. Any lookup failure falls through
				// to the removal below.
				if(readUnknownNames && app.packageName != null)
				{
					try
					{
						ApplicationInfo ai = pm.getApplicationInfo(app.packageName, 0);
						app.name = pm.getApplicationLabel(ai).toString();
						continue;
					}
					catch(PackageManager.NameNotFoundException ex)
					{
						ex.printStackTrace();
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
				// The name could not be read
				itr.remove();
			}
		}
		// After filtering, every remaining app has a non-empty name for the name comparison.
		Collections.sort(dbApps, mAppComparator );
		return dbApps;
	}
}
