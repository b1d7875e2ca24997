/*
 * Intent service for pushed messages: it unpacks every message carried by one intent, decodes each
 * into a notification feed response, and acts on its type. A message with type id 9 starts a
 * silent app database sync. Other messages become notifications only when the user preference
 * allows it and the message's intent target type is "activity". Each message is handled on its
 * own: a failure is reported silently through ACRA, with the raw JSON attached when available, and
 * the loop moves on.
 */
package com.torvirix.c2dm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.torvirix.apprec.model.NativeBridgeWebViewClient;
import com.torvirix.apprec.msgs.elements.IntentUrlMsgElement;
import com.torvirix.apprec.msgs.elements.NotificationImage;
import com.torvirix.apprec.msgs.resps.NotificationFeedResponseMsg;
import com.torvirix.apprec.service.ServiceAPIImpl;
import com.torvirix.apprec.service.TiIntentService;
import com.torvirix.apprec.view.AppreciateNotification;
import com.torvirix.common.c2dmlib.C2DMessaging;
import com.torvirix.common.c2dmlib.Message;

import java.util.ArrayList;
import java.util.HashMap;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.json.JSONObject;

public class C2DMessageReceiver extends TiIntentService
{
	private static final int LOG_BITMASK = 0x0;				// .........00000000
	private static final String MODULE_NAME = "C2DM";
	/**
	 * Type id meaning "sync only"; it never produces a visible notification.
	 */
	private static final int SILENT_MESSAGE_ID = 9;
	
	public static final String SERVER_REGISTER_URL_SUFFIX = "/m/c2dm/register";
    public C2DMessageReceiver() {
    	super(MODULE_NAME);
    }

	@Override
	protected void onHandleIntent(Intent intent)
	{
		super.onHandleIntent(intent);
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to true, so notifications stay on until the user stores false; the flag is read
		// once per intent.
		boolean bDisplayNotifications = sp.getBoolean("chk_notify_enabled", true);
		
		ArrayList<Message> arMessages = C2DMessaging.c2dMessagesFromIntent(intent);
		
		AppreciateNotification notifications = new AppreciateNotification(this);        
        // Declared outside the loop so the catch block can attach the message text to the error
        // report.
        JSONObject jsonRaw = null;
        
        // An intent with no messages gives a count of 0 and the loop body never runs.
        final int nMessageCount = arMessages.size();

		for (int i = 0; i < nMessageCount; ++i)
		{
            try 
        	{
            	Message msg = arMessages.get(i);
            	HashMap<String, byte[]> assets = msg.getAssets();

                jsonRaw = msg.getMessage();
                
                // decode JSON data
                final NotificationFeedResponseMsg response = new NotificationFeedResponseMsg(assets);
                response.decode(jsonRaw, null);
                
                int nResponseMessageId = response.getMessageTypeId();
                
                // The silent sync runs even when notifications are disabled.
                if (nResponseMessageId == SILENT_MESSAGE_ID) {
                	
                	ServiceAPIImpl service = new ServiceAPIImpl(this);
                    service.updateAppsDbAndSync(1, true, false, true, null, false);
                }
                else if (bDisplayNotifications) {
                	
                    final String strNotificationHeaderString = response.getNotificationHeaderString();
                    final String strHeaderText = response.getHeaderText();
                    final String strText = response.getText();
                    final ArrayList<NotificationImage> arImages = response.getImagesArray();
                    final IntentUrlMsgElement iume = response.getIntentUrl();

                    final String strType = iume.getType();

                    // only activity intents are shown as notifications
                    if ("activity".equals(strType)) {
                    	
                    	// True only for the final message of the batch; with 3 messages, only i =
                    	// 2 passes true.
                    	final boolean bLast = i + 1 == nMessageCount;
                    	
                        Intent intentClick = NativeBridgeWebViewClient.getActivityIntent(this, iume);

                        notifications.showNotification(
                        	nResponseMessageId, 
                        	strNotificationHeaderString, 
                        	arImages, 
                        	strHeaderText, 
                        	strText, 
                        	true, 
                        	intentClick,
                        	bLast
                        );
                    }
                }
           	}
            catch (Exception ex)
            {
            	// handleSilentException sends a report without ending the process, and
            	// putCustomData attaches the raw JSON under the key "raw".
            	ErrorReporter er = ACRA.getErrorReporter();
            	if (jsonRaw != null) {
            		er.putCustomData("raw", jsonRaw.toString());
            	}
            	er.handleSilentException(ex);
            }
		}
	}
}
