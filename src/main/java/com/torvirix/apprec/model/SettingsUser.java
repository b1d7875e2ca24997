/*
 * Keeps an in-memory copy of user settings read from the app's default SharedPreferences: a
 * notification ringtone string, a user-agent string and eight on/off settings held in one Bitmask
 * by index. The constructor loads everything through restoreInstanceState and then clears the
 * Bitmask's dirty mark, so getters and setters work only on memory until saveInstanceState writes
 * back. The ringtone is written on every save, the booleans only when the Bitmask reports dirty,
 * and the user agent only through updateUserAgent. forceReload re-reads storage and drops any
 * setter changes not yet saved. All public methods are synchronized on the instance.
 */
package com.torvirix.apprec.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.torvirix.common.TiBaseApplication;
import com.torvirix.common.model.Bitmask;
import com.torvirix.common.util.TiLog;

public class SettingsUser {

    private static final String MODULE_NAME = "SettingsUser";
    private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

    // flags to use with bitmask
    private static final int FLAG_NOTIFICATION_ENABLED = 0;
    /**
     * Each constant is the index handed to Bitmask for one setting; indexes 0 to 7 must stay
     * distinct, and a new setting needs matching lines in restoreInstanceState, saveInstanceState
     * and a getter/setter pair.
     */
    private static final int FLAG_VIBRATE_ON_NOTIFICATION = 1;
    private static final int FLAG_SOCIAL_VISIBLE = 2;
    private static final int FLAG_FACEBOOK_SHARE_ACTIVITY = 3;
    private static final int FLAG_REVIEW_PROFILE_AFTER_INVITE = 4;
    private static final int FLAG_DIRECT_INSTALL_ENABLED = 5;
    private static final int FLAG_ROOTED = 6;
    private static final int FLAG_USE_CHARTS_AS_HOMESCREEN = 7;

    private String mstrNotificationRingtone;	// SharedPreference: "ringtone_notify"
    private String mstrUserAgent;               // SharedPreference: "user_agent"
    /**
     * Holds the eight boolean settings plus the dirty mark that saveInstanceState checks before
     * writing any of them.
     */
    private Bitmask mFlags;
    
    /**
     * Reads storage right away, so the application context from TiBaseApplication must already be
     * available when this is constructed.
     */
    public SettingsUser() {
        mFlags = new Bitmask();
        restoreInstanceState();
    }
    
    private synchronized void restoreInstanceState() {
        TiLog.p(LOG_BITMASK, Log.VERBOSE, MODULE_NAME, "restoreInstanceState(): ENTER");

        Context context = TiBaseApplication.getApplicationContextStatic();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // When the key is absent the ringtone falls back to the system default notification URI as
        // a string; the user agent falls back to null.
        mstrNotificationRingtone = sp.getString("ringtone_notify", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        mstrUserAgent = sp.getString("user_agent", null);

        // Missing keys get these defaults: notifications, feed visibility, sharing activity,
        // review after invite and direct install start true, while vibrate, rooted and
        // charts-as-homescreen start false.
        final boolean bIsNotificationEnabled = sp.getBoolean("chk_notify_enabled", true);
        mFlags.setFlag(FLAG_NOTIFICATION_ENABLED, bIsNotificationEnabled);

        final boolean bVibrateOnNotification = sp.getBoolean("chk_notify_vibrate", false);
        mFlags.setFlag(FLAG_VIBRATE_ON_NOTIFICATION, bVibrateOnNotification);

        final boolean bIsSocialVisible = sp.getBoolean("chk_visible_in_feeds", true);
        mFlags.setFlag(FLAG_SOCIAL_VISIBLE, bIsSocialVisible);

        final boolean bFacebookShareActivity = sp.getBoolean("chk_post_likes_to_wall", true);
        mFlags.setFlag(FLAG_FACEBOOK_SHARE_ACTIVITY, bFacebookShareActivity);

        final boolean bIsReviewProfileAfterInvite = sp.getBoolean("chk_review_profile_after_invite", true);
        mFlags.setFlag(FLAG_REVIEW_PROFILE_AFTER_INVITE, bIsReviewProfileAfterInvite);

        final boolean bIsDirectInstallEnabled = sp.getBoolean("chk_enable_direct_install", true);
        mFlags.setFlag(FLAG_DIRECT_INSTALL_ENABLED, bIsDirectInstallEnabled);

        final boolean bIsRooted = sp.getBoolean("rooted", false);
        mFlags.setFlag(FLAG_ROOTED, bIsRooted);

        final boolean bUseChartsAsHomescreen = sp.getBoolean("use_charts_as_homescreen", false);
        mFlags.setFlag(FLAG_USE_CHARTS_AS_HOMESCREEN, bUseChartsAsHomescreen);

        // Loading goes through setFlag, so the dirty mark is cleared here; otherwise a save
        // straight after construction or forceReload would rewrite every boolean unchanged.
        mFlags.resetDirty();
    }
    
    
    public synchronized void saveInstanceState() {
        TiLog.p(LOG_BITMASK, Log.VERBOSE, MODULE_NAME, "saveInstanceState(): ENTER");

        Context context = TiBaseApplication.getApplicationContextStatic();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();

        // Written on every save because setNotificationRingtone does not touch mFlags, so the
        // dirty mark cannot show a ringtone change.
        editor.putString("ringtone_notify", mstrNotificationRingtone);

        if (mFlags.getIsDirty()) {
            final boolean bIsNotificationEnabled = mFlags.getFlag(FLAG_NOTIFICATION_ENABLED);
            editor.putBoolean("chk_notify_enabled", bIsNotificationEnabled);

            final boolean bVibrateOnNotification = mFlags.getFlag(FLAG_VIBRATE_ON_NOTIFICATION);
            editor.putBoolean("chk_notify_vibrate", bVibrateOnNotification);

            final boolean bIsSocialVisible = mFlags.getFlag(FLAG_SOCIAL_VISIBLE);
            editor.putBoolean("chk_visible_in_feeds", bIsSocialVisible);

            final boolean bFacebookShareActivity = mFlags.getFlag(FLAG_FACEBOOK_SHARE_ACTIVITY);
            editor.putBoolean("chk_post_likes_to_wall", bFacebookShareActivity);

            final boolean bIsReviewProfileAfterInvite = mFlags.getFlag(FLAG_REVIEW_PROFILE_AFTER_INVITE);
            editor.putBoolean("chk_review_profile_after_invite", bIsReviewProfileAfterInvite);

            final boolean bIsDirectInstallEnabled = mFlags.getFlag(FLAG_DIRECT_INSTALL_ENABLED);
            editor.putBoolean("chk_enable_direct_install", bIsDirectInstallEnabled);

            final boolean bIsRooted = mFlags.getFlag(FLAG_ROOTED);
            editor.putBoolean("rooted", bIsRooted);

            final boolean bOldHome = mFlags.getFlag(FLAG_USE_CHARTS_AS_HOMESCREEN);
            editor.putBoolean("use_charts_as_homescreen", bOldHome);

            // Cleared before the commit, so the next save skips the booleans until a flag is set
            // again.
            mFlags.resetDirty();
        }

        // commit writes synchronously on the calling thread, so this call blocks until the
        // preferences are stored.
        editor.commit();
    }

    /**
     * The lint check is suppressed because the editor is handed back uncommitted; the caller is
     * responsible for committing it.
     */
    @SuppressLint("CommitPrefEdits")
    private synchronized SharedPreferences.Editor getSharedPreferencesEditor() {
        Context context = TiBaseApplication.getApplicationContextStatic();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        return editor;
    }
    
    // commits only when no editor was passed in
    public synchronized void updateUserAgent(String strUserAgent, SharedPreferences.Editor editor) {
        // Example: updateUserAgent(ua, null) gets its own editor and commits at once; passing an
        // editor only adds the put, letting the caller batch it with other edits in one commit.
        boolean bShouldCommit = false;
        if (editor == null) {
            bShouldCommit = true;
            editor = getSharedPreferencesEditor();
        }

        mstrUserAgent = strUserAgent;
        // A null or empty value still replaces the cached mstrUserAgent but is not stored, so the
        // previously stored value comes back after forceReload.
        if (!TextUtils.isEmpty(mstrUserAgent)) {
            editor.putString("user_agent", mstrUserAgent);
        }

        if (bShouldCommit) {
            editor.commit();
        }
    }
    
    // -----------------------------------------------------------------------------------
    // GETTERS/SETTERS
    // -----------------------------------------------------------------------------------

    public synchronized String getNotificationRingtone() {
        return mstrNotificationRingtone;
    }

    public synchronized void setNotificationRingtone(String strNotificationRingtone) {
        mstrNotificationRingtone = strNotificationRingtone;
    }

    public synchronized boolean getIsNotificationEnabled() {
        return mFlags.getFlag(FLAG_NOTIFICATION_ENABLED);
    }

    public synchronized void setIsNotificationEnabled(boolean bIsNotificationEnabled) {
        mFlags.setFlag(FLAG_NOTIFICATION_ENABLED, bIsNotificationEnabled);
    }

    public synchronized boolean getIsVibrateOnNotification() {
        return mFlags.getFlag(FLAG_VIBRATE_ON_NOTIFICATION);
    }

    public synchronized void setIsVibrateOnNotification(boolean bIsVibrateOnNotification) {
        mFlags.setFlag(FLAG_VIBRATE_ON_NOTIFICATION, bIsVibrateOnNotification);
    }

    public synchronized boolean getIsSocialVisible() {
        return mFlags.getFlag(FLAG_SOCIAL_VISIBLE);
    }

    /**
     * Named for feeds but sets FLAG_SOCIAL_VISIBLE, which is stored under "chk_visible_in_feeds"
     * and read by getIsSocialVisible.
     */
    public synchronized void setIsVisibleInFeeds(boolean bIsVisibleInFeeds) {
        mFlags.setFlag(FLAG_SOCIAL_VISIBLE, bIsVisibleInFeeds);
    }

    public synchronized boolean getIsFacebookShareActivity() {
        return mFlags.getFlag(FLAG_FACEBOOK_SHARE_ACTIVITY);
    }

    public synchronized void setIsFacebookShareActivity(boolean bFacebookShareActivity) {
        mFlags.setFlag(FLAG_FACEBOOK_SHARE_ACTIVITY, bFacebookShareActivity);
    }

    public synchronized boolean getIsReviewProfileAfterInvite() {
        return mFlags.getFlag(FLAG_REVIEW_PROFILE_AFTER_INVITE);
    }

    public synchronized void setIsReviewProfileAfterInvite(boolean bIsReviewProfileAfterInvite) {
        mFlags.setFlag(FLAG_REVIEW_PROFILE_AFTER_INVITE, bIsReviewProfileAfterInvite);
    }

    public synchronized void setIsDirectInstallEnabled(boolean bIsDirectInstallEnabled) {
        mFlags.setFlag(FLAG_DIRECT_INSTALL_ENABLED, bIsDirectInstallEnabled);
    }

    public synchronized boolean getIsDirectInstallEnabled() {
        return mFlags.getFlag(FLAG_DIRECT_INSTALL_ENABLED);
    }

    public synchronized void setIsRooted(boolean bIsRooted) {
        mFlags.setFlag(FLAG_ROOTED, bIsRooted);
    }

    public synchronized boolean getIsRooted() {
        return mFlags.getFlag(FLAG_ROOTED);
    }

    public synchronized void setUseChartsAsHomescreen(boolean bChartsHome) {
        mFlags.setFlag(FLAG_USE_CHARTS_AS_HOMESCREEN, bChartsHome);
    }

    public synchronized boolean getUseChartsAsHomescreen() {
        return mFlags.getFlag(FLAG_USE_CHARTS_AS_HOMESCREEN);
    }

    public synchronized String getUserAgent() {
        return mstrUserAgent;
    }


    // refreshes all cached Preference values
    public synchronized void forceReload() {
        // Overwrites every cached field with stored values, including setter changes not yet
        // saved, and clears the dirty mark.
        restoreInstanceState();
    }

}
