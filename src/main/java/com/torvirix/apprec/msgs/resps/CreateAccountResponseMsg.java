package com.torvirix.apprec.msgs.resps;

import com.torvirix.apprec.msgs.elements.DefaultSettingsMsgElement;
import com.torvirix.apprec.msgs.elements.FacebookParameters;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes the account creation reply. Every part of "data" is optional, so both getters may return
 * null.
 */
public class CreateAccountResponseMsg extends BaseRemoteResponseMsg
{
    private static final String SERVER_PARAM_USER             = "user";
    private static final String SERVER_PARAM_FACEBOOK_PARAMS  = "fb_params";
    private static final String SERVER_PARAM_DEFAULT_SETTINGS = "default_settings";

    // Member variables
    private FacebookParameters  mFacebookParameters;
    private DefaultSettingsMsgElement mdsme;

    @Override
    public void decode(final Object jsonRaw, final BaseRemoteMsg msgContainer)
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
            // optJSONObject returns null for a missing or non-object "user", so a reply without it
            // is not an error.
            if (joUser != null)
            {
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
            }

            // Default settings
            final JSONObject joSettings = jsonData
                    .optJSONObject(SERVER_PARAM_DEFAULT_SETTINGS);
            // Default settings sit beside "user" in "data", not inside it, so they are decoded
            // even when there is no user.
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
     * @return Parameters that is required by the provider authenticator in
     *         order to proceed with the sign in process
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
