/*
 * Reacts to package install and removal broadcasts by refreshing the stored record of that app and
 * then syncing. Update broadcasts flagged with EXTRA_REPLACING are ignored. For a real add or
 * remove, it looks up the label, builds an App model, marks it as added or removed, writes it to
 * the database and starts a sync through ServiceAPIImpl.
 */
package com.torvirix.appreclib;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;

import com.torvirix.apprec.model.App;
import com.torvirix.apprec.model.LocalApps;
import com.torvirix.apprec.model.LocalInstalledAppsList;
import com.torvirix.apprec.service.ServiceAPIImpl;
import com.torvirix.common.util.TiBroadcastReceiver;

public class PackageReceiver extends TiBroadcastReceiver
{
	private static final String MODULE_NAME = "PackageReceiver";
	private static final int LOG_BITMASK = 0x0;
		
	@Override
	public void onReceive(Context context, Intent intent) {
		
		super.onReceive(context, intent);

	    if (intent != null) {
	    	
	    	String strAction = intent.getAction();
	        
	    	if ((Intent.ACTION_PACKAGE_ADDED.equals(strAction)) || (Intent.ACTION_PACKAGE_REMOVED.equals(strAction)))
	        {
				// An app update sends both REMOVED and ADDED with EXTRA_REPLACING true; skipping
				// those keeps an update from being recorded as an uninstall plus a new install.
				boolean bReplacing = intent.getExtras().getBoolean(Intent.EXTRA_REPLACING, false);

				if (!bReplacing)
				{
	            	PackageManager pm = context.getPackageManager();

					// Package broadcasts carry a package: URI whose scheme-specific part is the
					// package name.
					String strPackageName = intent.getData().getSchemeSpecificPart();
					
					SQLiteDatabase db = DatabaseInstance.getDB(context);
					
		            ApplicationInfo ai = null;
		            try {
		   	    		// For a removed package this lookup throws NameNotFoundException, so ai
		   	    		// stays null and the label is passed on as null.
		   	    		ai = pm.getApplicationInfo(strPackageName, 0);
		            }
		            catch (Exception ex) {
		            	// ignore
		            }
		            
		            String strLabel = null;
		            if (ai != null) {
		            	strLabel = pm.getApplicationLabel(ai).toString();
		            }
		            
		            // get single app based on package name and store it in a local App model 
		            App app = LocalApps.getSingleInstalledApp(pm, strPackageName, strLabel);
		            
		            // handle special app install routines
		            if (Intent.ACTION_PACKAGE_ADDED.equals(strAction)) {
		            	LocalInstalledAppsList.setAddedAppFields(db, app);
		            }
		            else if (Intent.ACTION_PACKAGE_REMOVED.equals(strAction)) {
		            	LocalInstalledAppsList.setRemovedAppFields(app);
		            }
		            
		            // Runs for both actions, after the added or removed fields are set on the
		            // model.
		            Database.updateApp(db, app);
		            
		            ServiceAPIImpl service = new ServiceAPIImpl(context);
		            // The sync starts only after the local row has been written.
		            service.updateAppsDbAndSync(0, true, false, true, null, false);
		        }
	        }
	    }
	}
}
