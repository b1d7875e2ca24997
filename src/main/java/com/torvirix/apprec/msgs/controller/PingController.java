/*
 * Checks whether the backend is reachable and fetches a server-down notice, reporting each outcome
 * through small callback interfaces. ping2 builds a create-account request that carries the
 * caller's OnPingResponse and sends it through GenericController. The shared static
 * sOnCreateAccountResponse gets that listener back from the request, saves any Facebook parameters
 * and default settings, and then notifies it. ping does a plain HTTP GET and treats only a
 * successful fetch as success. getServerDownMessage (callback) and getServerDownMessageSync
 * (blocking) fetch the same down-message file from a second host, and both use extractMessage to
 * keep only text that carries the header marker.
 */
package com.torvirix.apprec.msgs.controller;

import android.content.Context;

import com.torvirix.apprec.model.LoginAndInitializationManager;
import com.torvirix.apprec.model.LoginDefaultStateMachine;
import com.torvirix.apprec.model.MemoryDatabase;
import com.torvirix.apprec.model.SessionManager;
import com.torvirix.apprec.msgs.elements.DefaultSettingsMsgElement;
import com.torvirix.apprec.msgs.elements.FacebookParameters;
import com.torvirix.apprec.msgs.elements.SettingsDeviceMsgElement;
import com.torvirix.apprec.msgs.reqs.CreateAccountRequestMsg;
import com.torvirix.apprec.msgs.resps.CreateAccountResponseMsg;
import com.torvirix.appreclib.ReferrerReceiver;
import com.torvirix.common.GenericController;
import com.torvirix.common.http.HttpGetHelper;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.util.TiLog;

import org.apache.http.HttpResponse;

@SuppressWarnings("unused")
public class PingController {
  /** the module name, used for logging */
  private static final String MODULE_NAME = "PingController";
  /** the logging bitmask */
  private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

  /**
   * Marker that fetched down-message content must contain to count as a server-down notice;
   * extractMessage strips every occurrence of it from the returned text.
   */
  protected static final CharSequence APPREC_DOWN_MSG_HEADER = "APPREC_DOWN_MSG_HEADER";
  
  public static interface OnPingResponse {
    public void onSuccess();

    public void onError();
  }
  
  /**
   * One stateless instance is shared by all ping2 calls, because each call's listener travels
   * inside its own request message and is read back in both onResponse and onError.
   */
  private static GenericController.OnFetchResponse 
    sOnCreateAccountResponse = 
      new GenericController.OnFetchResponse() {
        
   public void onResponse(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onResponse(): CreateAccountRequestMsg");
    
    // The casts assume this callback is only paired with a CreateAccountRequestMsg and its
    // CreateAccountResponseMsg, as ping2 does.
    CreateAccountRequestMsg msgRequestActual = (CreateAccountRequestMsg)msgRequest;
    CreateAccountResponseMsg msgResponseActual = (CreateAccountResponseMsg)msgResponse;
    
    OnPingResponse handler = msgRequestActual.getOnPingResponseListener();
    
    // The response sections are optional: each is saved only when present, and a null response
    // body skips saving entirely.
    if(msgResponseActual != null){
      FacebookParameters fp  = msgResponseActual.getFacebookParameters();
      if(fp != null) {
        LoginDefaultStateMachine.saveFacebookParameters(fp);
      }
      DefaultSettingsMsgElement dsme = msgResponseActual.getDefaultSettings();
      if(dsme != null) {
        LoginDefaultStateMachine.saveDefaultSettings(dsme);  
      }
    }
    // Success is reported even when the response was null or carried neither section.
    handler.onSuccess();
  }
  
 public void onError(BaseRemoteResponseMsg msgResponse, BaseRemoteRequestMsg msgRequest) {
    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "onError(): CreateAccountRequestMsg");
    
    CreateAccountRequestMsg msgRequestActual = (CreateAccountRequestMsg)msgRequest;
    
    // On error nothing is saved; the request's listener is told directly.
    OnPingResponse handler = msgRequestActual.getOnPingResponseListener();
    
    handler.onError();
    
  }
  
};

  public static void ping2(Context context,
      OnPingResponse handler) {
    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "ping2(): ENTER");

    // The installation id comes from the session manager held in MemoryDatabase and identifies
    // this install in the create-account request.
    SessionManager sm = (SessionManager) MemoryDatabase
    .getItemInstance(MemoryDatabase.ID_SESSION_MANAGER,
        SessionManager.class);
    
    String strInstallationId = sm.getInstallationId();
    
    String strInstallReferrer = ReferrerReceiver.getInstallReferrer(context);

    SettingsDeviceMsgElement device = LoginAndInitializationManager.getSettingsDeviceMsgElement(context);

    // The handler is stored in the request so that sOnCreateAccountResponse can reach it when the
    // reply arrives.
    CreateAccountRequestMsg msgRequest =   new CreateAccountRequestMsg(strInstallationId, strInstallReferrer, 
        device, handler);
    
    GenericController.fetch(context, null, null, msgRequest,
        sOnCreateAccountResponse);
  }
  
  public static void ping(Context context, final OnPingResponse handler) {
    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "ping(): ENTER");
    
    HttpGetHelper getter = new HttpGetHelper(context);
    
    // Only onSuccess counts as reachable; a redirect, an error status and a communication failure
    // all go to the handler's onError.
    getter.get("/robots.txt",
        new HttpGetHelper.Callback() {
      
      public void onSuccess(String strRawContent) {
        handler.onSuccess();
      }
      
      public void onRedirect(HttpResponse response) {
        handler.onError();
      }
      
      public void onError() {
        handler.onError();
      }
      
      public void onCommError() {
        handler.onError();
      }
    });
    
  }

  /**
   * onError covers both a failed fetch and content without the marker, and it hands back the
   * caller's onIgnoreCommError runnable so the receiver can choose to run it.
   */
  public static interface OnServerDownResponse {
    public void onServerDown(String strMessage);

    // comm error or no server-down message
    public void onError(Runnable onIgnoreCommError);
  }
  
  private static final String BACKUP_SERVER = "http://staging.backend.example";
  private static final String URL_DOWN_MESSAGE = "/downmsg.txt";
  
  public static void getServerDownMessage(Context context,
      final Runnable onIgnoreCommError, final OnServerDownResponse callback) {
    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "getServerDownMessage(): ENTER");

    HttpGetHelper.Callback iCallback =
      new HttpGetHelper.Callback() {

      // Content that arrives but lacks the marker is treated like a failure and goes to onError,
      // not onServerDown.
      public void onSuccess(String strRawContent) {
        String strMessage = extractMessage(strRawContent);
        if (strMessage != null) {
          callback.onServerDown(strMessage);
        } else {
          callback.onError(onIgnoreCommError);
        }
      }
      
      public void onRedirect(HttpResponse response) {
        callback.onError(onIgnoreCommError);
      }
      
      public void onError() {
        callback.onError(onIgnoreCommError);
      }
      
      public void onCommError() {
        callback.onError(onIgnoreCommError);
      }
    };

    HttpGetHelper getter = new HttpGetHelper(context);
    
    // Uses the same host, path and extra arguments as getServerDownMessageSync, so both variants
    // read the same file.
    getter.get(BACKUP_SERVER, URL_DOWN_MESSAGE, iCallback, 
        8000,
        1, true);

  }
  
  /**
   * Blocks the calling thread until the fetch ends and returns the stripped message, or null when
   * nothing was fetched or the marker is absent.
   */
  public static String getServerDownMessageSync(Context context) {
    TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "getServerDownMessageSync(): ENTER");

    String strRawContent = HttpGetHelper.getBlockingContent(BACKUP_SERVER, URL_DOWN_MESSAGE, 
        8000,
        1, true);
    
    return extractMessage(strRawContent);
  }
  
  /**
   * For example, "APPREC_DOWN_MSG_HEADERBack soon" becomes "Back soon"; null input or text without
   * the marker returns null.
   */
  private static String extractMessage(String strRawContent) {
    if ((strRawContent != null) &&
        strRawContent.contains(APPREC_DOWN_MSG_HEADER)) {
      return strRawContent
      .replace(APPREC_DOWN_MSG_HEADER, "");
    }
    return null;
  }
  
}
