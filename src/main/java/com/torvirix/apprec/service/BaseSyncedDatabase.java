package com.torvirix.apprec.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

/**
 * A sync template throttled by an interval. The last sync is stored as elapsedRealtime under a key
 * derived from the name, and subclasses supply the pre, main and post steps.
 */
public abstract class BaseSyncedDatabase {

	private static final String PREF_FILE_SYNCED_DB = "synced_db";
	private static final String PREF_KEY_PREFIX_LAST_SYNC = "last_sync_";
	
    protected Context mContext;
    protected String mstrName;
    private String mstrKeyName;
    protected long mnSyncInterval;

    public BaseSyncedDatabase(Context context, String strName, long nSyncInterval) {
        mstrName = strName;
        // Each name gets its own timestamp key, so databases with different names are throttled
        // independently.
        mstrKeyName = PREF_KEY_PREFIX_LAST_SYNC + strName;

        mContext = context;
        mnSyncInterval = nSyncInterval;
        clearStaleState();
    }

    /**
     * Syncs the local device database with the server. 
     * @param bForce If true, does not care about last time this sync operation was done and performs a sync,
     * otherwise skips sync if the last sync operation was done less than nSyncInterval ms ago.
     */
    public boolean sync(boolean bForce) {
        boolean bSyncDone = false;

        // check if we need to sync
        if (bForce || isSyncNeeded()) {
            // The result of doPreSync() is ignored, and it runs even if doSync() then fails.
            doPreSync();
            // and sync and fetch
            if (doSync()) {
                bSyncDone = true;
                // The timestamp is saved only after doSync() succeeds and before doPostSync(). The
                // result of doPostSync() does not affect the return value.
                saveLastSyncTime();
                doPostSync();
            }
        }

        return bSyncDone;
    }

    /**
     * This method includes actual code to sync to server.
     * if it returns true, the last sync timestamp will be updated by base class
     */
    public abstract boolean doSync();

    /**
     * This method includes actual code to set any thing before doing sync like updating counters
     */
    public abstract boolean doPreSync();

    /**
     * This method is called only if doSync returns success
     * if it returns true, procedure succeded
     * if returns false, procedure failed
     */
    public abstract boolean doPostSync();


    /**
     * Called to test if a sync is needed based on the last sync time, the current time and the
     * sync interval.
     */
    protected boolean isSyncNeeded() {
        SharedPreferences prefs = getSharedPrefs();

        // For example, with an interval of 3,600,000 and a last sync at 1,000,000, a sync is
        // needed once elapsed time reaches 4,600,000.
        long nElapsedRealtime = SystemClock.elapsedRealtime();
        long nLastSyncTimeElapsed = prefs.getLong(mstrKeyName, 0);

        boolean bIsNeeded = false;

        if (nLastSyncTimeElapsed == 0
                || (nElapsedRealtime >= (nLastSyncTimeElapsed + mnSyncInterval))) {
            bIsNeeded = true;
        }

        return bIsNeeded;
    }

    /**
     * Saves the elapsed time since boot, when a sync is done.
     *
     */
    protected void saveLastSyncTime() {
        SharedPreferences prefs = getSharedPrefs();

        long nElapsed = SystemClock.elapsedRealtime();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(mstrKeyName, nElapsed);
        editor.commit();
    }

    /**
     * Resets the stored last sync time to the current elapsed time since boot when the stored
     * value is not behind it, e.g. after a reboot.
     */
    private void clearStaleState() {
        SharedPreferences prefs = getSharedPrefs();
        long nLastSync = prefs.getLong(mstrKeyName, 0);
        long nElapsed = SystemClock.elapsedRealtime();

        // elapsedRealtime restarts at boot, so a stored value at or above it is stale. Resetting
        // it to now delays the next unforced sync by one interval. A stored 0 is left as is.
        if (nElapsed <= nLastSync) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(mstrKeyName, nElapsed);
            editor.commit();
        }
    }

    protected SharedPreferences getSharedPrefs() {
        return mContext.getSharedPreferences(PREF_FILE_SYNCED_DB, 0);
    }
}
