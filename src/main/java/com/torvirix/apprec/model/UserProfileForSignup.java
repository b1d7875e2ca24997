/*
 * Holds the profile values gathered during signup and hands them back unchanged, with no checks.
 * The constructor calls clear(), so every field starts from clear()'s values rather than Java's
 * defaults. Callers fill the object in groups: basic identity, Facebook credentials, and single
 * flags plus the install referrer. Getters return exactly what was last set. clear() lets the same
 * instance be reset and reused.
 */
package com.torvirix.apprec.model;

import android.graphics.Bitmap;

/* User profile, transient representation to use during signup. */

public class UserProfileForSignup {

    private String mstrUserId;
    private String mstrNickname;
    /**
     * Reset to -2 by clear(), not to the 0 a new int field would hold.
     */
    private int mnBuiltinAvatarId;
    private Bitmap mbmpAvatar;

    private String mstrFacebookToken;
    /**
     * Reset to -1 by clear(), while the last-update value below is reset to 0.
     */
    private long mnFacebookTokenExpiresInSec;
    private long mnFacebookLastUpdateInSec;

    private boolean mbIsVisible;
    private boolean mbFacebookPublishActions;
    private boolean mbUseChartsAsHomescreen;
    private boolean mbIsRelogin;
    
    private String mstrUrlInstallReferrer;

    /**
     * Create profile, initially empty.
     * To apply different sets of data to different values, please repeatedly call the relevant set()
     */
    public UserProfileForSignup () {

    	// Without this call a new profile would report an avatar id of 0 and a token expiry of 0
    	// instead of -2 and -1.
    	clear();
    }

    /**
     * Set the basic profile parameters
     * @param strUserId          User identifier
     * @param strNickname        Nickname
     * @param nBuiltinAvatarId   Built-in avatar identifier
     * @param bmpAvatar          Avatar bitmap
     */
    public void setBasicProfile (String strUserId, String strNickname,
    										int nBuiltinAvatarId,  Bitmap bmpAvatar) {

        // All four basic values are overwritten together. Passing null for the nickname or bitmap
        // clears that value. The bitmap reference is stored as given, not copied.
        mstrUserId = strUserId;
        mstrNickname = strNickname;
        mnBuiltinAvatarId = nBuiltinAvatarId;
        mbmpAvatar = bmpAvatar;
    }

    /**
     * Set Facebook-specific profile parameters (for users signed up & signing-in with Facebook)
     */
    public void setFacebookProfile (String strFacebookToken,
						                	long nFacebookTokenExpiresInSec, long nFacebookLastUpdateInSec) {

        // The token and both second-based timestamps are replaced as one set, so a partial update
        // is not possible through this method.
        mstrFacebookToken = strFacebookToken;
        mnFacebookTokenExpiresInSec = nFacebookTokenExpiresInSec;
        mnFacebookLastUpdateInSec = nFacebookLastUpdateInSec;
    }

    public void setIsVisible (boolean bIsVisible) {

        mbIsVisible = bIsVisible;
    }

    public void setFacebookPublishActions (boolean bFacebookPublishActions) {

        mbFacebookPublishActions = bFacebookPublishActions;
    }


    public void setUseChartsAsHomescreen (boolean bUseChartsAsHomescreen) {

        mbUseChartsAsHomescreen = bUseChartsAsHomescreen;
    }

    public void setIsRelogin (boolean bIsRelogin) {

    	mbIsRelogin = bIsRelogin;
    }

    public void setUrlInstallReferrer (String strUrlInstallReferrer) {

    	mstrUrlInstallReferrer = strUrlInstallReferrer;
    }

    public String getUserId () {

        return mstrUserId;
    }

    public String getNickname () {

        return mstrNickname;
    }
    
    public int getBuiltinAvatarId () {

        return mnBuiltinAvatarId;
    }

    public Bitmap getBitmapAvatar () {

        return mbmpAvatar;
    }

    public String getFacebookToken () {

        return mstrFacebookToken;
    }

    public long getFacebookTokenExpiresInSec () {

        return mnFacebookTokenExpiresInSec;
    }

    public long getFacebookLastUpdateInSec () {

        return mnFacebookLastUpdateInSec;
    }

    public boolean getIsVisible () {

        return mbIsVisible;
    }

    public boolean getFacebookPublishActions () {

        return mbFacebookPublishActions;
    }

    public boolean getUseChartsAsHomescreen () {

        return mbUseChartsAsHomescreen;
    }
    
    public boolean getIsRelogin () {

    	return mbIsRelogin;
    }
    
    public String getUrlInstallReferrer () {

    	return mstrUrlInstallReferrer;
    }
    
    /**
     * Restores every field to its start value: references become null, flags become false, the
     * avatar id becomes -2, the expiry becomes -1 and the last update becomes 0.
     */
    public void clear () {

        mstrUserId = null;
        mstrNickname = null;
        mnBuiltinAvatarId = -2;
        mbmpAvatar = null;

        mstrFacebookToken = null;
        mnFacebookTokenExpiresInSec = -1;
        mnFacebookLastUpdateInSec = 0;

        mbIsVisible = false;
        mbFacebookPublishActions = false;
        mbUseChartsAsHomescreen = false;
        mbIsRelogin = false;
        
        mstrUrlInstallReferrer = null;
    }

}
