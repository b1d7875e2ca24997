/*
 * Mirrors the server_config preferences file in an in-memory map that is filled at construction
 * and kept in step by each update. Reads go to the map only, while updates write both the map and
 * the file. Callers may pass their own editor to batch several updates and commit them once
 * themselves.
 */
package com.torvirix.apprec.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torvirix.common.TiBaseApplication;
import com.torvirix.common.util.TiLog;

import java.util.HashMap;
import java.util.Map;

public class SettingsServer {

    private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

    private static final String MODULE_NAME = "SettingsServer";
    private static final String PREF_FILENAME = "server_config";

    private HashMap<String, Object> mmapKeyToValue;

    public SettingsServer() {
        restoreInstanceState();
    }

    private synchronized void restoreInstanceState() {
        Context context;
        SharedPreferences sp;

        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "restoreInstanceState(): ENTER");

        context = TiBaseApplication.getApplicationContextStatic();
        sp = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);

        Map<String, ?> mapKeyToPreference = sp.getAll();
        // The stored values are copied into a map this class owns, so updates can change it
        // freely.
        mmapKeyToValue = new HashMap<String, Object>(mapKeyToPreference);
    }

    /**
     * Only logs, since each update is written to the file when it is made.
     */
    public synchronized void saveInstanceState() {
        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "saveInstanceState(): ENTER");
    }

    @SuppressLint("CommitPrefEdits")
    private synchronized SharedPreferences.Editor getSharedPreferencesEditor() {
        Context context;
        SharedPreferences sp;
        SharedPreferences.Editor editor;

        context = TiBaseApplication.getApplicationContextStatic();
        sp = context.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        editor = sp.edit();

        return editor;
    }

    /**
     * When the caller passes an editor, nothing is committed here, and the file misses the change
     * until the caller commits, even though the map already holds it. A value of a type other than
     * String, Float, Long, Integer or Boolean goes into the map only and is gone after the next
     * restore. A null value removes the key from both.
     */
    public synchronized void updateValue(
            final String strKey,
            final Object objValue,
            SharedPreferences.Editor editor
    ) {
        final boolean bShouldCommit;

        if (editor == null) {
            bShouldCommit = true;
            editor = getSharedPreferencesEditor();
        } else {
            bShouldCommit = false;
        }

        if (objValue != null) {
            if (objValue instanceof String) {
                editor.putString(strKey, (String) objValue);
            } else if (objValue instanceof Float) {
                editor.putFloat(strKey, (Float) objValue);
            } else if (objValue instanceof Long) {
                editor.putLong(strKey, (Long) objValue);
            } else if (objValue instanceof Integer) {
                editor.putInt(strKey, (Integer) objValue);
            } else if (objValue instanceof Boolean) {
                editor.putBoolean(strKey, (Boolean) objValue);
            }
            mmapKeyToValue.put(strKey, objValue);
        } else {
            editor.remove(strKey);
            mmapKeyToValue.remove(strKey);
        }

        if (bShouldCommit) {
            editor.commit();
        }
    }

    /**
     * Passes its editor to updateValue for every entry, so all the entries land in a single
     * commit, either here or in the caller's.
     */
    public synchronized void updateMultipleValues(
            final HashMap<String, Object> mapKeyToValue,
            SharedPreferences.Editor editor
    ) {
        final boolean bShouldCommit;

        if (editor == null) {
            bShouldCommit = true;
            editor = getSharedPreferencesEditor();
        } else {
            bShouldCommit = false;
        }

        for (Map.Entry<String, Object> entry : mapKeyToValue.entrySet()) {
            String strKey = entry.getKey();
            Object objValue = entry.getValue();
            updateValue(strKey, objValue, editor);
        }

        if (bShouldCommit) {
            editor.commit();
        }
    }

    /**
     * Returns the live map, so a caller's changes alter what getValue sees without reaching the
     * file.
     */
    public synchronized HashMap<String, Object> getKeyToValue() {
        return (mmapKeyToValue);
    }

    public synchronized Object getValue(final String strKey) {
        return (mmapKeyToValue.get(strKey));
    }
}
