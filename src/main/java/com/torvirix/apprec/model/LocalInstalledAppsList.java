package com.torvirix.apprec.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.torvirix.appreclib.Database;
import com.torvirix.common.util.TiLog;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * This class knows how to update an existing database of known apps that exist on the device.
 */
public class LocalInstalledAppsList
{
	private final static String MODULE_NAME = "LocalInstalledAppsList";
	private final static int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

	public interface ProgressUpdateCallback
	{   /** Reports the progress of an operation, in percent. */
		public void setProgress( int nProgress );
	}


    private ArrayList<App> marApps;
	private SQLiteDatabase mdbApps;
    private Context mContext;


    /**
     * Reads known apps from the DB, reconciles them with installed apps, and writes added, removed
     * and renamed apps back to the DB.
     */
    public LocalInstalledAppsList(Context context, SQLiteDatabase db, LocalInstalledAppsList.ProgressUpdateCallback callbackProgress, boolean bReadNames)
    {
        mContext = context;
        mdbApps = db;
        fetchAppsFromDatabase();
        if(marApps == null)
            marApps = new ArrayList<App>();
        updateList(callbackProgress, bReadNames);
    }


    /**
     * Builds new lists on each call, grouped by category. Each list keeps the order of marApps.
     */
    public Hashtable<String, ArrayList<App>> getByCategories()
    {
        Hashtable<String, ArrayList<App>> cat = new Hashtable<String, ArrayList<App>>();

        for(App a : marApps)
        {
            ArrayList<App> ca = cat.get(a.category);
            if(ca == null)
                ca = new ArrayList<App>();

            ca.add(a);
            cat.put(a.category, ca);
        }
        return cat;
    }


	/**
	 * This method asks for a list of installed application from Android
	 * and compares it with the apps known in the DB.
	 */
    private void updateList( LocalInstalledAppsList.ProgressUpdateCallback callbackProgress, boolean bReadNames)
    {
        // Locks the list object, which is assigned only during construction.
        synchronized(marApps)
        {   // Push a list of currently-known apps into a hashtable so we don't overwrite names from our database for apps we know.
            // Only non-empty names are carried over, so apps without a name get the label or an
            // empty string.
            Hashtable<String,String> mapPackageNameToAppName = new Hashtable<String,String>();
            for(App app : marApps)
                if( !TextUtils.isEmpty(app.name) )
                {
                    mapPackageNameToAppName.put( app.packageName, app.name );
                }

            ArrayList<App> arActuallyInstalledApps = LocalApps.getInstalledAppList(mContext, callbackProgress, mapPackageNameToAppName, bReadNames);

            ArrayList<App> arDeltaAppsAdded = new ArrayList<App>();
            ArrayList<App> arDeltaAppsRemoved = new ArrayList<App>();
            ArrayList<App> arDeltaAppsNameMissing = new ArrayList<App>();

            // An empty scan returns before the removal pass. Otherwise every known app would be
            // marked uninstalled.
            if(arActuallyInstalledApps.isEmpty())
            {
                return;
            }
            else
            {
                // For every installed app, see if it's in our DB or not
                for(App app : arActuallyInstalledApps)
                {
                    int nIndex = indexOf(marApps, app); // Get the index where the app is in already known apps
                    if( nIndex != -1 )
                    {
                        App appFromDatabase = marApps.get(nIndex);
                        if(TextUtils.isEmpty(appFromDatabase.name))
                        {   // If app name was missing from DB
                            // The freshly scanned app is queued, with its newly read name, not the
                            // DB entry.
                            arDeltaAppsNameMissing.add(app);
                        }
                    }
                    else
                    {   // If app wasn't found in DB from our list of our installed apps, then we add this app
                        setAddedAppFields(mdbApps, app);
                        arDeltaAppsAdded.add(app);
                        // Added before the removal pass; since it is also in the installed list,
                        // it is not marked removed.
                        marApps.add(app);
                    }
                }

                // For every app in our DB, see if it's installed or not
                for( App app : marApps )
                {   // If this app is found in DB, but not in installed apps,
                    if( indexOf( arActuallyInstalledApps, app ) == -1 )
                    {   // we should mark it as removed
                        setRemovedAppFields(app);
                        arDeltaAppsRemoved.add(app);
                    }
                }

                if( callbackProgress != null )
                    callbackProgress.setProgress(100);

                if( !arDeltaAppsAdded.isEmpty() )
                {   // Update the database for apps that were added.
                    // Added and removed apps go through the same updateApps() call.
                    Database.updateApps( mdbApps, arDeltaAppsAdded );
                }

                if( !arDeltaAppsRemoved.isEmpty() )
                {   // Update the database for apps that were removed.
                    Database.updateApps( mdbApps, arDeltaAppsRemoved );
                }

                if( !arDeltaAppsNameMissing.isEmpty() )
                {   // Update the database for apps' names that were missing.
                    Database.updateAppsNames( mdbApps, arDeltaAppsNameMissing );
                }
            }
        }
    }


	public static void setAddedAppFields( SQLiteDatabase db, App app )
	{   // Was not installed, so mark as such and add.
		if( app.needToUpdateServer == 0 )
		{   // Mark the app as one needing server update
			app.needToUpdateServer = 1;
		}

		// If this app was installed from MarketTool
		String strServerContext = Database.findAndClearMarketApp( db, app.packageName );
		if( strServerContext != null )
		{
			app.mstrServerContext = strServerContext;
			app.viaUs = true;
		}
	}

	public static void setRemovedAppFields( App app )
	{   // Was installed, but no longer is, so mark as uninstalled
		// Only the first transition to uninstalled sets the flags.
		if( !app.uninstalled )
		{   // Mark the app as one needing server update
			// Sets bit 0 and keeps other bits. For example, 2 becomes 3.
			app.needToUpdateServer |= 1;
			app.uninstalled = true;
		}
	}

	private void fetchAppsFromDatabase()
    {   // This method is called once to populate the marApps member variable of the containing class
		// Uninstalled apps are not loaded, so a reinstalled package takes the added path in
		// updateList().
		final boolean bOnlyModified = false;
		final boolean bIncludeUninstalledApps = false;
		TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "fetchAppsFromDatabase(): ENTER" );
		marApps = Database.readApps(mdbApps, bOnlyModified, bIncludeUninstalledApps);
		TiLog.p( LOG_BITMASK, TiLog.D, MODULE_NAME, "fetchAppsFromDatabase(): EXIT Retrieved %d apps from the database", marApps.size() );
	}

    /** Checks if the app array contains the app Specified
	 * @return the index in which the app was found. -1 if not found
	 */
	private int indexOf(ArrayList<App> arApps, App app)
    {
        String strPackageName = app.packageName;
        for( int nAppsCount = arApps.size(), i=0; i<nAppsCount; ++i )
		{
			App appCurrent = arApps.get(i);
            if( appCurrent.packageName.equals(strPackageName) )
				return i;
		}
        return -1;
	}

	/** The list of apps read from the database */
	public ArrayList<App> getApps()
    {
        // Returns the live list, which updateList() also modifies.
        return marApps;
    }
}
