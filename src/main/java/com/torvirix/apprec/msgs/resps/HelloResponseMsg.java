package com.torvirix.apprec.msgs.resps;

import com.torvirix.apprec.msgs.elements.DefaultSettingsMsgElement;
import com.torvirix.apprec.msgs.elements.FacebookParameters;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes the hello reply: relogin and sync flags, invite URLs, profile picture URL, provider
 * parameters and default settings.
 */
public class HelloResponseMsg extends BaseRemoteResponseMsg
{
    // Constants for server response keys
    private static final String SERVER_PARAM_URLS              = "invite_urls";
    private static final String SERVER_PARAM_URL_EMAIL         = "email";
    private static final String SERVER_PARAM_URL_SMS           = "sms";
    private static final String SERVER_PARAM_USER              = "user";
    private static final String SERVER_PARAM_DEFAULT_SETTINGS  = "default_settings";
    private static final String SERVER_PARAM_RELOGIN           = "relogin";
    private static final String SERVER_PARAM_C2DM_EXPIRED      = "c2dm_expired";
    private static final String SERVER_PARAM_FULL_SYNC         = "full_sync";
    private static final String SERVER_PARAM_FACEBOOK_PARAMS   = "fb_params";
    private static final String SERVER_PARAM_PROF_PIC_URL      = "pic_url";

    // Member variables
    private boolean             mbIsReloginRequired            = false;
    private boolean             mbPerformFullSync              = false;
    /**
     * It has no initializer, but a boolean field defaults to false anyway.
     */
    private boolean             mbIsc2dmRegisterationRequired;
    private String              mstrInviteUrlEmail             = null;
    private String              mstrInviteUrlSms               = null;
    private String              mstrUrlProfPic;
    private FacebookParameters  mFacebookParameters;
    private DefaultSettingsMsgElement mdsme;

    @Override
    public void decode(Object jsonRaw, BaseRemoteMsg msgContainer)
            throws JSONException
    {
        super.decode(jsonRaw, msgContainer);

        if (mnRequestStatus == 1)
        {
            // Parse contents of the "data" field
            final JSONObject jsonData = ((JSONObject)jsonRaw)
                    .getJSONObject("data");

            // User object in the "data" field
            final JSONObject joUser = jsonData.optJSONObject(SERVER_PARAM_USER);
            if (joUser != null)
            {
                // relogin is required: getBoolean throws if it is missing. The flags that follow
                // are optional and default to false.
                mbIsReloginRequired = joUser.getBoolean(SERVER_PARAM_RELOGIN);

                mbIsc2dmRegisterationRequired = joUser.optBoolean(
                        SERVER_PARAM_C2DM_EXPIRED,
                        false);

                mbPerformFullSync = joUser.optBoolean(
                        SERVER_PARAM_FULL_SYNC,
                        false);

                // invite_urls and both its email and sms strings are required. If any is missing,
                // decode throws and the fields after this one stay unset.
                final JSONObject joUrls = joUser
                        .getJSONObject(SERVER_PARAM_URLS);
                mstrInviteUrlEmail = joUrls.getString(SERVER_PARAM_URL_EMAIL);
                mstrInviteUrlSms = joUrls.getString(SERVER_PARAM_URL_SMS);

                // Parameters for adding provider account to the local platform
                // account
                final JSONObject joFacebookParams = joUser
                        .optJSONObject(SERVER_PARAM_FACEBOOK_PARAMS);
                if (joFacebookParams != null)
                {
                    mFacebookParameters = new FacebookParameters();
                    mFacebookParameters.decode(
                            joFacebookParams,
                            this);
                }

                // Read from the invite_urls object. optString gives an empty string when pic_url
                // is absent, so this is null only when there was no user object.
                mstrUrlProfPic = joUrls
                        .optString(SERVER_PARAM_PROF_PIC_URL);
            }

            // Default settings
            final JSONObject joSettings = jsonData
                    .optJSONObject(SERVER_PARAM_DEFAULT_SETTINGS);
            // Default settings sit beside "user" in "data", so they are decoded even when there is
            // no user.
            if (joSettings != null)
            {
                mdsme = new DefaultSettingsMsgElement();

                mdsme.decode(
                        joSettings,
                        this);
            }
        }
    }

    /**
     * Getter method.
     * 
     * @return A flag indicating if a relogin is required or not.
     */
    public boolean getIsReloginRequired()
    {
        return mbIsReloginRequired;
    }

    /**
     * Getter method.
     * 
     * @return A flag indicating if the client should perform a full sync or not.
     */
    public boolean getShouldFullSync()
    {
        return mbPerformFullSync;
    }

    /**
     * Getter method.
     * 
     * @return A flag indicating if a C2DM registration is required.
     */
    public boolean getShouldRegisterWithC2DM()
    {
        return mbIsc2dmRegisterationRequired;
    }

    /**
     * Getter method.
     * 
     * @return The invite URL for sharing via email.
     */
    public String getInviteUrlEmail()
    {
        return mstrInviteUrlEmail;
    }

    /**
     * Getter method.
     * 
     * @return The invite URL for sharing via SMS.
     */
    public String getInviteUrlSms()
    {
        return mstrInviteUrlSms;
    }

    /**
     * Getter method.
     * 
     * @return The user's profile picture URL.
     */
    public String getUrlProfilePic()
    {
        // Null when no user object arrived, and empty when the user came without pic_url.
        return mstrUrlProfPic;
    }

    /**
     * Getter method.
     * 
     * @return Parameters that is required by the provider authenticator in
     *         order to proceed with the sign in process.
     */
    public FacebookParameters getFacebookParameters()
    {
        // Null when the reply had no user object or no fb_params.
        return mFacebookParameters;
    }

    /**
     * Getter method.
     * 
     * @return The default user settings.
     */
    public DefaultSettingsMsgElement getDefaultSettings()
    {
        return mdsme;
    }
}
