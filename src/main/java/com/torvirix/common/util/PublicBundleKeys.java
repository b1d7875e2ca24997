/*
 * String constants used as keys for Bundle and Intent extras, each value beginning with an
 * underscore. A sender and a receiver must use the same constant for a value to be found.
 */
package com.torvirix.common.util;

public class PublicBundleKeys
{
    public static final java.lang.String BUNDLE_KEY_APP_CATEGORY        = "_app_category";
    public static final java.lang.String BUNDLE_KEY_APP_NAME            = "_app_name";
    public static final java.lang.String BUNDLE_KEY_APP_PNAME           = "_app_pname";
    public static final java.lang.String BUNDLE_KEY_APP_PRICE           = "_app_price";
    public static final java.lang.String BUNDLE_KEY_APP_RATING          = "_app_rating";
    public static final java.lang.String BUNDLE_KEY_APP_URL_ICON        = "_app_url_icon";
    public static final java.lang.String BUNDLE_KEY_FILTER_LOCAL_APPS   = "_filter_local_apps";
    public static final java.lang.String BUNDLE_KEY_INDEX               = "_index";
    /**
     * The stored key is "_tab_id", shorter than the constant's name, so code that reads this extra
     * by a literal string must use that value.
     */
    public static final java.lang.String BUNDLE_KEY_INITIAL_TAB_ID      = "_tab_id";
    public static final java.lang.String BUNDLE_KEY_INITIAL_URL         = "_url";
    /**
     * The stored key is "_select_favorites", without the launch or mode words in the constant's
     * name.
     */
    public static final java.lang.String BUNDLE_KEY_LAUNCH_SELECT_FAVORITES_MODE
                                                                        = "_select_favorites";
    public static final java.lang.String BUNDLE_KEY_MENU_STATE          = "_menu_state";
    public static final java.lang.String BUNDLE_KEY_MODULE_ID           = "_module_id";
    /**
     * The stored key is shortened to "_peer_is_fb_user".
     */
    public static final java.lang.String BUNDLE_KEY_PEER_IS_FACEBOOK_USER
                                                                        = "_peer_is_fb_user";
    public static final java.lang.String BUNDLE_KEY_PEER_NICKNAME       = "_peer_nickname";
    public static final java.lang.String BUNDLE_KEY_PEER_UID            = "_peer_uid";
    public static final java.lang.String BUNDLE_KEY_PEER_URL_AVATAR     = "_peer_url_avatar";
    public static final java.lang.String BUNDLE_KEY_PROGRESSBAR_TYPE    = "_progressbar_type";    
    public static final java.lang.String BUNDLE_KEY_REQUEST_ENDPOINT    = "_endpoint";
    public static final java.lang.String BUNDLE_KEY_SCROLLBARS_ON       = "_scrollbars_on";
    /**
     * The stored key is "_screenshot_on", not a form of the constant's name.
     */
    public static final java.lang.String BUNDLE_KEY_SEND_SCREENSHOT     = "_screenshot_on";
    public static final java.lang.String BUNDLE_KEY_SERVER_CONTEXT      = "_scontext";
    public static final java.lang.String BUNDLE_KEY_STATE               = "_state";
}
