/*
 * Keeps per-install counters and a unique installation id in a SharedPreferences file, and decides
 * which one-time popups may be shown. Values are loaded once in the constructor, and each change
 * is written back at once with commit. A session lasts from one incrementRunCount to the next.
 * Showing any popup sets a persisted session flag that blocks further popups, and
 * incrementRunCount clears that flag.
 */
package com.torvirix.apprec.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torvirix.appreclib.Database;
import com.torvirix.appreclib.DatabaseInstance;
import com.torvirix.common.TiBaseApplication;
import com.torvirix.common.util.SharedPreferencesWrapper;

import java.util.UUID;

public class SessionManager {

    private static final String MODULE_NAME = "SessionManager";

    private static final int PREFS_VERSION = 3;

    private static final String PREF_FILENAME = "PushPopup";
    private static final String PREF_KEY_RUN_COUNT = "rc";
    private static final String PREF_KEY_LAUNCH_COUNT = "lc";
    private static final String PREF_KEY_INSTALLATION_ID = "install_id";
    private static final String PREF_KEY_POPUP_PREFIX = "popup_";
    private static final String PREF_KEY_POPUP_SHOWN_IN_SESSION = "shown_in_session";

    /**
     * ID_POPUP_CANDIDATES has no case in getShouldShowPopupAndSet, so that method never shows it.
     */
    public static final int ID_POPUP_RATE_US = 1;
    public static final int ID_POPUP_CANDIDATES = 2;
    public static final int ID_POPUP_REVIEW_PROFILE = 4;

    public static final int ID_POPUP_TUTORIAL_FOLLOW1 = 8;
    public static final int ID_POPUP_TUTORIAL_CLICK_AVATAR1 = 10;

    public static final int ID_POPUP_TUTORIAL_MATCH1 = 20;

    private int mnRunCount;
    private int mnLaunchCount;
    private String mstrInstallationId;
    private boolean mbPopupShownInSession;

    public SessionManager() {
        restoreInstanceState();
    }

    private class SessionSharedPreferences extends SharedPreferencesWrapper {

        public SessionSharedPreferences(Context context) {
            super(context, PREF_FILENAME, 2, PREFS_VERSION);
        }

        /**
         * Leaves the editor untouched for any version change.
         */
        @Override
        public void onUpgrade(SharedPreferences.Editor editor, int oldVersion, int newVersion) {
        }
    }

    /**
     * Missing counters default to zero and the session flag to false. The installation id is
     * generated and stored only when it is absent or empty, so the same id is read back on later
     * restores.
     */
    private synchronized void restoreInstanceState() {
        final SharedPreferences sp;

        sp = getSharedPreferences();

        mnRunCount = sp.getInt(PREF_KEY_RUN_COUNT, 0);
        mnLaunchCount = sp.getInt(PREF_KEY_LAUNCH_COUNT, 0);

        mstrInstallationId = sp.getString(PREF_KEY_INSTALLATION_ID, null);
        if (TextUtils.isEmpty(mstrInstallationId)) {
            generateInstallationId(sp);
        }

        mbPopupShownInSession = sp.getBoolean(PREF_KEY_POPUP_PREFIX + PREF_KEY_POPUP_SHOWN_IN_SESSION, false);
    }

    /**
     * Starting a new run also ends the popup session; the flag removal goes into the same commit
     * as the counter.
     */
    public void incrementRunCount() {
        mnRunCount++;

        final SharedPreferences.Editor editor = getSharedPreferencesEditor(null);
        editor.putInt(PREF_KEY_RUN_COUNT, mnRunCount);

        if (mbPopupShownInSession) {
            editor.remove(PREF_KEY_POPUP_PREFIX + PREF_KEY_POPUP_SHOWN_IN_SESSION);
            mbPopupShownInSession = false;
        }

        editor.commit();
    }

    public void incrementLaunchCount() {
        mnLaunchCount++;

        final SharedPreferences.Editor editor = getSharedPreferencesEditor(null);
        editor.putInt(PREF_KEY_LAUNCH_COUNT, mnLaunchCount);
        editor.commit();
    }

    private void generateInstallationId(final SharedPreferences sp) {
        final SharedPreferences.Editor editor;

        mstrInstallationId = UUID.randomUUID().toString();

        editor = getSharedPreferencesEditor(sp);
        editor.putString(PREF_KEY_INSTALLATION_ID, mstrInstallationId);
        editor.commit();
    }

    public int getRunCount() {
        return mnRunCount;
    }

    public int getLaunchCount() {
        return mnLaunchCount;
    }

    public String getInstallationId() {
        return mstrInstallationId;
    }

    /**
     * The per-popup key is the prefix, the id and an optional suffix; for example, id 4 with
     * suffix "_a" gives "popup_4_a". A true value under that key means the popup was already
     * shown, so each key shows at most once, and nothing shows once any popup has appeared this
     * session.
     */
    public boolean getShouldShowPopupAndSet(final int nPopupId, final String strSuffix) {
        boolean bShouldShow = false;
        final String strKey;
        final SharedPreferences sp;

        strKey = PREF_KEY_POPUP_PREFIX + nPopupId
                + ((TextUtils.isEmpty(strSuffix)) ? "" : strSuffix);

        sp = getSharedPreferences();
        if (!mbPopupShownInSession) {
            if (!sp.getBoolean(strKey, false)) {
                switch (nPopupId) {
                case ID_POPUP_REVIEW_PROFILE:
                    // A launch count of 3 returns false; 4 or more returns true.
                    bShouldShow = (mnLaunchCount >= 4);
                    break;

                case ID_POPUP_RATE_US:
                    if (mnLaunchCount >= 4) {
                        Context context = TiBaseApplication.getApplicationContextStatic();
                        // Rate-us needs both at least four launches and at least one install
                        // counted by Database.countInstallsViaUs.
                        int nInstallsViaUs = Database.countInstallsViaUs(DatabaseInstance.getDB(context));
                        bShouldShow = nInstallsViaUs > 0;
                    }
                    break;

                case ID_POPUP_TUTORIAL_FOLLOW1:
                    bShouldShow = true;
                    break;

                case ID_POPUP_TUTORIAL_CLICK_AVATAR1:
                case ID_POPUP_TUTORIAL_MATCH1:
                    // The first call only writes false under the key and shows nothing. The next
                    // call finds the key and shows the popup, unless a popup was already shown
                    // this session.
                    if (sp.contains(strKey)) {
                        bShouldShow = true;
                    } else {
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean(strKey, false);
                        editor.commit();
                    }
                    break;

                default:
                    break;
                }
            }
        }

        // The popup key and the session flag share one editor, so a single commit stores both.
        if (bShouldShow) {
            SharedPreferences.Editor editor;
            editor = sp.edit();
            editor.putBoolean(strKey, true);
            if (!mbPopupShownInSession) {
                mbPopupShownInSession = true;
                editor.putBoolean(PREF_KEY_POPUP_PREFIX + PREF_KEY_POPUP_SHOWN_IN_SESSION, mbPopupShownInSession);
            }
            editor.commit();
        }

        return bShouldShow;
    }

    /**
     * Builds a new wrapper on every call instead of caching one.
     */
    private synchronized SharedPreferences getSharedPreferences() {
        SharedPreferences sp;
        Context context;

        context = TiBaseApplication.getApplicationContextStatic();

        SessionSharedPreferences sharedPreferences = new SessionSharedPreferences(context);
        sp = sharedPreferences.getSharedPreferences();

        return sp;
    }

    /**
     * Reuses a preferences object the caller already holds, as generateInstallationId does during
     * restore, and fetches one only when given null.
     */
    private synchronized SharedPreferences.Editor getSharedPreferencesEditor(SharedPreferences sp) {
        SharedPreferences.Editor editor;

        if (sp == null) {
            sp = getSharedPreferences();
        }

        editor = sp.edit();

        return editor;
    }
}
