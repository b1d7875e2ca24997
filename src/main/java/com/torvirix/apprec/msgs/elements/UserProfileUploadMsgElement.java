/*
 * Assembles the profile upload request from the installation id, user id, nickname, avatar string,
 * an optional auth element, an optional preferences element and a relogin flag. Empty strings and
 * null elements are left out rather than sent blank. The auth fragment's JSON text goes through a
 * MobileEncryptor under a session key, and the encrypted bytes and the session key bytes are
 * Base64-encoded into "fb_params" and "skey". The Context is used only to load the encryptor's
 * public key from the app resources during encode.
 */
package com.torvirix.apprec.msgs.elements;

import android.content.Context;
import android.text.TextUtils;

import com.torvirix.common.http.Base64;
import com.torvirix.common.http.MobileEncryptor;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileUploadMsgElement extends BaseRemoteMsgElement {

    private static final String SERVER_PARAM_INSTALLATION_ID = "install_id";
    private static final String SERVER_PARAM_UID = "uid";
    private static final String SERVER_PARAM_NICKNAME = "name";
    private static final String SERVER_PARAM_AVATAR = "avatar";
    private static final String SERVER_PARAM_FACEBOOK_AUTH = "fb_params";
    private static final String SERVER_PARAM_SESSION_KEY = "skey";
    private static final String SERVER_PARAM_SETTINGS = "settings";
    private static final String SERVER_PARAM_RELOGIN = "relogin";

    private Context mContext;
    private String mstrInstallationId;
    private String mstrUserId;
    private String mstrNickname;
    private String mstrEncodedAvatar;
    private UserFacebookAuthMsgElement mufame;
    private UserPreferencesMsgElement mupme;
    private boolean mbIsRelogin;

    public UserProfileUploadMsgElement(Context context,
                                       String strInstallationId, String strUserId, String strNickname,
                                       String strEncodedAvatar, UserFacebookAuthMsgElement ufame,
                                       UserPreferencesMsgElement upme, boolean bIsRelogin) {
        mContext = context;
        mstrInstallationId = strInstallationId;
        mstrUserId = strUserId;
        mstrNickname = strNickname;
        mstrEncodedAvatar = strEncodedAvatar;
        mufame = ufame;
        mupme = upme;
        mbIsRelogin = bIsRelogin;
    }

    @Override
    public JSONObject encode() {

        JSONObject request = new JSONObject();
        try {
            if (!TextUtils.isEmpty(mstrInstallationId)) {
                request.put(SERVER_PARAM_INSTALLATION_ID, mstrInstallationId);
            }
            if (!TextUtils.isEmpty(mstrUserId)) {
                request.put(SERVER_PARAM_UID, mstrUserId);
            }
            if (!TextUtils.isEmpty(mstrNickname)) {
                request.put(SERVER_PARAM_NICKNAME, mstrNickname);
            }
            if (!TextUtils.isEmpty(mstrEncodedAvatar)) {
                request.put(SERVER_PARAM_AVATAR, mstrEncodedAvatar);
            }
            if (mufame != null) {
                // Encrypt sensitive entities
                JSONObject jsonUserFacebookAuth = mufame.encode();
                // An auth element with nothing set encodes to {}, and then neither "fb_params" nor
                // "skey" is written.
                if (jsonUserFacebookAuth.length() > 0) {
                    MobileEncryptor me = new MobileEncryptor();
                    // Each encode call builds a fresh encryptor, and the public key is loaded from
                    // the app resources before the session key is created and used.
                    me.loadPublicKey(mContext.getResources());
                    byte[] arSessionKeyBytes = me.createNewSessionKey();
                    request.put(
                            SERVER_PARAM_FACEBOOK_AUTH,
                            Base64
                                    .encodeBytes(me.encryptWithSessionKey(jsonUserFacebookAuth.toString().getBytes())));
                    // The session key bytes are sent next to the payload under "skey",
                    // Base64-encoded like the encrypted auth data.
                    request.put(SERVER_PARAM_SESSION_KEY, Base64.encodeBytes(arSessionKeyBytes));
                }
            }
            if (mupme != null) {
                JSONObject jsonUserPreferences = mupme.encode();
                // The preferences object is nested as-is under "settings" and is not encrypted.
                request.put(SERVER_PARAM_SETTINGS, jsonUserPreferences);
            }
            // The flag is written only when true, so a normal login carries no "relogin" entry at
            // all.
            if (mbIsRelogin) {
                request.put(SERVER_PARAM_RELOGIN, mbIsRelogin);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            // Any JSONException discards the partly built request and returns null.
            request = null;
        }
        return request;
    }

    @Override
    public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {
        throw new JSONException((String) null);
    }

    /**
     * The getters return the constructor arguments as given, before any encoding or encryption.
     */
    public String getUserId() {
        return mstrUserId;
    }

    public String getNickname() {
        return mstrNickname;
    }

    public String getEncodedAvatar() {
        return mstrEncodedAvatar;
    }

    public UserFacebookAuthMsgElement getUserFacebookAuth() {
        return mufame;
    }
}
