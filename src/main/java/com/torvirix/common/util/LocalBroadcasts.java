package com.torvirix.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.StringBuilderPrinter;

/**
 * Routes local broadcasts to one listener: the listener picks the actions, and this class
 * registers and unregisters a single receiver with LocalBroadcastManager.
 */
public class LocalBroadcasts
{
    private static final String MODULE_NAME = "LocalBroadcasts";

    private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

    private LocalBroadcastListener mListener;

    /** Local broadcast signaling that the user likes one or more apps. */
    public static final String ACTION_LIKE_APP = "com.torvirix.apprec.LIKE_APP";

    /** Extra tucked alongside a like app broadcast (see ACTION_LIKE_APP above);
        holds the package names of the apps the user liked. */
    public static final String BUNDLE_KEY_APP_PACKAGES_NAMES = "packages_names";

    /** Extra tucked alongside a like app broadcast (see ACTION_LIKE_APP above);
        holds one flag per package name. */
    public static final String BUNDLE_KEY_APP_LIKE_FLAG = "app_flag";

    /** Local broadcast signaling that an app should be hidden or shown. */
    public static final String ACTION_HIDE_APP = "com.torvirix.apprec.HIDE_APP";

    /** Extra tucked alongside a hide app broadcast; holds the package name. */
    public static final String BUNDLE_KEY_APP_PACKAGE_NAME = "package_name";

    /** Extra tucked alongside a hide app broadcast; holds the hide flag. */
    public static final String BUNDLE_KEY_APP_HIDE_FLAG = "hide_flag";

    /**
     * addBroadcastFilters runs on each setupBroadcastReceiver call, before registration.
     * onReceiveBroadcast gets the action and extras already taken from the intent. The extras are
     * null when the intent carries none.
     */
    public static interface LocalBroadcastListener
    {
        public void addBroadcastFilters(IntentFilter intentFilter);

        public void onReceiveBroadcast(
                Context context, Intent intent, String strAction, Bundle bundleExtras);
    }

    private LocalBroadcastManager mLocalBroadcastManager;
    
    private TiBroadcastReceiver mBroadcastReceiver = new TiBroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The base receiver logs the intent first. This override then logs it again and passes
            // it on.
            super.onReceive(context, intent);
            
            String  strAction   = intent.getAction();
            Bundle  bundleExtras = intent.getExtras();

            TiLog.p(
                    LOG_BITMASK,
                    TiLog.D,
                    MODULE_NAME,
                    "onReceiveBroadcast(): ENTER intent=%s",
                    Versioning.dumpIntent(intent));
            
            // The listener is never checked for null, so the constructor must receive a non-null
            // one.
            mListener.onReceiveBroadcast(context, intent, strAction, bundleExtras);
	    }
	};

	/***********************************************************************************************
	 * Interface.
	 **********************************************************************************************/
    public LocalBroadcasts(LocalBroadcastListener listener) {
        mListener = listener;
    }

    /**
     * Register the broadcast receiver with the filters supplied by the listener.
     */
    public void setupBroadcastReceiver(Context context)
    {
        TiLog.p(
                LOG_BITMASK,
                TiLog.D,
                MODULE_NAME,
                "setupBroadcastReceiver(): ENTER %s",
                mListener.getClass().getSimpleName());

        IntentFilter    filter = new IntentFilter();
        
        // Only actions the listener adds to this filter ever reach onReceiveBroadcast.
        mListener.addBroadcastFilters(filter);
        
        StringBuilder stringBuilderFilter = new StringBuilder(); 

		StringBuilderPrinter printer = new StringBuilderPrinter(stringBuilderFilter);    		
		// The dump exists only to build the log line below. It has no effect on registration.
		filter.dump(printer, "\t");

		TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME,
		        "setupBroadcastReceiver(): Setting up the following broadcast filter: %s",  
		        stringBuilderFilter.toString());
        
		// The manager is kept so destroyBroadcastReceiver can tell whether a registration
		// happened.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);
        
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }

    /**
     * Unregister the broadcast receiver.
     */
    public void destroyBroadcastReceiver(Context context)
    {
        TiLog.p(
                LOG_BITMASK,
                TiLog.D,
                MODULE_NAME,
                "destroyBroadcastReceiver(): ENTER %s",
                mListener.getClass().getSimpleName());

        // Does nothing if setup never ran. Clearing the manager makes a second call do nothing as
        // well.
        if (mLocalBroadcastManager != null)
        {
            mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
            mLocalBroadcastManager = null;
        }
    }
	
    /**
     * The two arrays are parallel: the flag at index i belongs to the package name at the same
     * index. Their lengths are not checked here. Receivers must read them with the same keys.
     */
    public static void sendLikeAppsBroadcast(
            Context context, String[] arPackageNames, boolean[] arUpdateFlag)
    {
        Intent intentBroadcast = new Intent(ACTION_LIKE_APP);

        intentBroadcast.putExtra(BUNDLE_KEY_APP_PACKAGES_NAMES, arPackageNames);
        intentBroadcast.putExtra(BUNDLE_KEY_APP_LIKE_FLAG, arUpdateFlag);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.sendBroadcast(intentBroadcast);
    }

    /**
     * Sends one package name with a flag that tells the receiver whether to hide or show that app.
     */
    public static void sendHideBroadcast(Context context, String strPackageName, boolean bhideFlag)
    {
        Intent intentBroadcast = new Intent(ACTION_HIDE_APP);

        intentBroadcast.putExtra(BUNDLE_KEY_APP_PACKAGE_NAME, strPackageName);
        intentBroadcast.putExtra(BUNDLE_KEY_APP_HIDE_FLAG, bhideFlag);

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        lbm.sendBroadcast(intentBroadcast);
    }
}
