package com.torvirix.common.util;

/**
 * These strings are keys for stored preferences and preference screen entries. Changing a value
 * orphans what users already have saved under the old key, so keep every string exactly as
 * written.
 */
public class SharedPreferencesKeys
{
	/** Preference key for the latest version whose "what's new" was shown */
	public static final String PREF_KEY_VERSION_WHATSNEW = "latestVersionWhatsNew";

	/**
	 * Preference key for the user's visibility in feeds
	 */
	public static final String PREF_KEY_SOCIAL_VISIBILITY = "chk_visible_in_feeds";

	/**
	 * Preference key to enable direct install
	 */
	public static final String PREF_KEY_ENABLE_DIRECT_INSTALL = "chk_enable_direct_install";

	/**
	 * Preference key for rooted checking
	 */
	public static final String PREF_KEY_ROOTED = "rooted";

	/** Preference key for the server chosen by the user */ 
	public static final String PREF_KEY_SERVER = "text_server";

	/** Preference category for the home screen */ 
	public static final String PREF_KEY_HOMESCREEN = "cat_homescreen";

	/** Preference key for using the charts as the home screen */ 
	public static final String PREF_KEY_USE_CHARTS_AS_HOMESCREEN = "use_charts_as_homescreen";

	/** Preference key for posting likes to the user's Facebook wall */
	public static final String PREF_KEY_FB_SHARE_ACTIVITY = "chk_post_likes_to_wall";

	/** Preference key flagging that the friend grid needs a refresh */
    public static final String  PREF_KEY_NEED_REFRESH   = "needToRefreshFriendGrid";

    /** Preference key flagging that the main activity needs a restart */ 
    public static final String  PREF_KEY_NEED_RESTART   = "needToRestartMainActiviry";

    /** Preference key flagging that the Facebook invite should be shown after an upgrade */
    public static final String  PREF_KEY_NEED_SHOW_FB_INVITE 
                                                        = "needShowInviteAfterUpgrade";

    /** Preference key for whether the shortcut exists */
    public static final String  PREF_KEY_VERSION_SHORTCUT_EXISTS 
                                                        = "shortcutExists";

    /** Preference key for the user agent */
    public static final String  PREF_KEY_USER_AGENT     = "user_agent";

    /** Preference key for the login URL */
    public static final String  PREF_KEY_URL_LOGIN      = "_url_login";

    /** Preference key for the home URL */
    public static final String  PREF_KEY_URL_HOME       = "_url_home";

    /** Preference key for sending a screenshot at login */
    public static final String  PREF_KEY_SEND_SCREENSHOT_LOGIN 
                                                        = "_login_screenshot";

    /** Notification preferences */
    public static final String PREF_KEY_NOTIFICATIONS = "cat_notifications";
    /**
     * Settings grouped under the notifications category key above.
     */
    public static final String PREF_KEY_NOTIFY_ENABLE = "chk_notify_enabled";
    public static final String PREF_KEY_NOTIFY_VIBRATE = "chk_notify_vibrate";
    public static final String PREF_KEY_NOTIFY_RINGTONE = "ringtone_notify";

    /**
     * Category key for the social settings.
     */
    public static final String PREF_KEY_SOCIAL = "cat_social";

    /**
     * Stored flag under the social settings.
     */
    public static final String PREF_KEY_REVIEW_PROFILE_AFTER_INVITE
                                                        = "chk_review_profile_after_invite";

    /** Preference menu for the user profile */
    public static final String PREF_KEY_UPDATE_PROFILE = "update_profile";
}
