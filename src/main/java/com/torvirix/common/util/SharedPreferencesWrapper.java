/*
 * Opens a named or default preferences store and runs a subclass upgrade hook when the stored
 * version number is below the requested one. The constructor reads the version, lets onUpgrade
 * make its changes through one editor, and then writes the new version in the same commit.
 */
package com.torvirix.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public abstract class SharedPreferencesWrapper
{
    public static final int VER_ORIGINAL = 1;

    private static final String MODULE_NAME = "SharedPreferencesWrapper";
    
    /** Metadata tag name in shared preferences that we use to keep track of version. */
    private static final String PREF_KEY_VERSION = "_version";
    
    private String mstrName;
    
    protected SharedPreferences msp;
    
    public SharedPreferencesWrapper(
            Context context, String strName, int nMode, int nNewVersion)
    {
        mstrName = strName;

        // A null or empty name selects the app's default preferences.
        if (!TextUtils.isEmpty(mstrName))
        {
            msp = context.getSharedPreferences(mstrName, nMode);
        }
        else
        {
            msp = PreferenceManager.getDefaultSharedPreferences(context);
        }

        // A store that has never been versioned reads 0, so passing VER_ORIGINAL (1) calls
        // onUpgrade(editor, 0, 1) on first use.
        int nOldVersion = msp.getInt(PREF_KEY_VERSION, 0);
        
        if (nNewVersion > nOldVersion)
        {
            SharedPreferences.Editor editor = msp.edit();
            
            // Runs inside the base constructor, before subclass field initializers, so onUpgrade
            // must not rely on subclass fields.
            onUpgrade(editor, nOldVersion, nNewVersion);
            
            editor.putInt(PREF_KEY_VERSION, nNewVersion);
            
            editor.commit();
        }
    }
    
    public SharedPreferences getSharedPreferences()
    {
        return msp;
    }
    
    /**
     * Override this method to handle the upgrade.
     */
    public abstract void onUpgrade(SharedPreferences.Editor editor, int nOldVersion, int nNewVersion);
}
