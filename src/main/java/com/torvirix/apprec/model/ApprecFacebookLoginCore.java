/*
 * Facebook login helper built on TiLoginCore2. login reads the auth type and permissions from the
 * in-memory Facebook state, falls back to defaults when no permissions are stored, and requests
 * publish or read permissions to match. It then opens a fresh session. onAttach and onDetach tie
 * session setup to the host's lifecycle.
 */
package com.torvirix.apprec.model;

import android.content.Context;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.TiLoginCore2;
import com.facebook.android.DialogError;
import com.facebook.android.TiFacebookState;
import com.torvirix.common.TiMemoryDatabase;

import java.util.ArrayList;
import java.util.Arrays;

public class ApprecFacebookLoginCore extends TiLoginCore2 {
    private static final int DEFAULT_AUTH_TYPE = 1;
    /**
     * Used, together with DEFAULT_AUTH_TYPE, only when the stored state has no permissions.
     */
    private static final String[] DEFAULT_PERMISSIONS = new String[] {
        "read_stream", "user_birthday"};

    public interface FacebookLoginResultListener {
        public void onAuthComplete();
        public void onAuthCancel();
        public void onAuthError(DialogError e);
        public void onAuthFacebookError(FacebookException e);
    }

    public ApprecFacebookLoginCore(boolean bActivityResultReplay) {
        // Turns off fetching user info after login.
        setFetchUserInfo(false);
    }
    
    public void login(Context context) {
       TiFacebookState fs = (TiFacebookState) TiMemoryDatabase.getItemInstance(
             MemoryDatabase.ID_FACEBOOK_STATE, TiFacebookState.class);
       int nAuthType = fs.getAuthType();
       String[] arPermissionsTemp = fs.getPermissions();
       if (arPermissionsTemp == null) {
          nAuthType = DEFAULT_AUTH_TYPE;
          arPermissionsTemp = DEFAULT_PERMISSIONS;
       }
       
       ArrayList<String> arPermissions = new ArrayList<String>(Arrays.asList(arPermissionsTemp));
       // Auth type 2 requests publish permissions; any other value requests read permissions.
       if (2 == nAuthType) {
         setPublishPermissions(arPermissions);
       } else {
         setReadPermissions(arPermissions);
       }
       
       // start Facebook Login
       Session openSession = getOpenSession();
       if (openSession == null) {
          openNewSession(context);
       } else {
          // An already open session is closed and its token cleared, so every login starts with a
          // new authorization.
          openSession.closeAndClearTokenInformation();
          openNewSession(context);
       }
    }
    
   public void onAttach(Context context) {
      // The cached token is restored before init finishes, and only then does the
      // attached-to-window callback run.
      initializeActiveSessionWithCachedToken(context);
      finishInit(context);
      onAttachedToWindow();
   }
   
   public void onDetach() {
      onDetachedFromWindow();
   }
}
