package com.torvirix.apprec.msgs.resps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torvirix.apprec.msgs.elements.IntentUrlMsgElement;
import com.torvirix.apprec.msgs.elements.NotificationImage;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decodes one push message of the notification feed. The message has the reply envelope; its
 * "data" holds the message type, the ticker, header and text, the keys of the images in display
 * order and the intent URL a tap opens. The image bytes come with the message as assets, by key
 * (fetched by MessageClient from the message's "assets" URLs).
 */
public class NotificationFeedResponseMsg extends BaseRemoteResponseMsg
{
    // API parameter keys
    private static final String                   SERVER_PARAM_TYPE_ID             = "type_id";
    private static final String                   SERVER_PARAM_NOTIFICATION_HEADER = "notification_header";
    private static final String                   SERVER_PARAM_HEADER_TEXT         = "header_text";
    private static final String                   SERVER_PARAM_TEXT                = "text";
    private static final String                   SERVER_PARAM_IMAGES              = "images";
    private static final String                   SERVER_PARAM_INTENT_URL          = "intent_url";

    // Class members
    private HashMap<String, byte[]>               mmapAssets;
    private int                                   mnMessageTypeId;
    private String                                mstrNotificationHeader;
    private String                                mstrHeaderText;
    private String                                mstrText;
    private ArrayList<NotificationImage>          marImages;
    private IntentUrlMsgElement                   miume;

    /**
     * Constructor.
     * 
     * @param assets The message's assets by key.
     */
    public NotificationFeedResponseMsg(HashMap<String, byte[]> assets)
    {
        mmapAssets = assets;
        marImages = new ArrayList<NotificationImage>();
    }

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

            // The type id is required; the texts are optional and stay null when absent.
            mnMessageTypeId = jsonData.getInt(SERVER_PARAM_TYPE_ID);
            mstrNotificationHeader = jsonData.optString(SERVER_PARAM_NOTIFICATION_HEADER, null);
            mstrHeaderText = jsonData.optString(SERVER_PARAM_HEADER_TEXT, null);
            mstrText = jsonData.optString(SERVER_PARAM_TEXT, null);

            // Each image names an asset; an asset that is missing or not a bitmap is skipped.
            final JSONArray jsonImages = jsonData.optJSONArray(SERVER_PARAM_IMAGES);
            if (jsonImages != null)
            {
                final int nImagesCount = jsonImages.length();
                for (int i = 0; i < nImagesCount; i++)
                {
                    final String strAssetKey = jsonImages.getString(i);
                    final byte[] arBytes = mmapAssets != null ? mmapAssets.get(strAssetKey) : null;
                    if (arBytes != null)
                    {
                        final Bitmap bmp = BitmapFactory.decodeByteArray(arBytes, 0, arBytes.length);
                        if (bmp != null)
                        {
                            final NotificationImage ni = new NotificationImage();
                            ni.setImage(bmp);
                            marImages.add(ni);
                        }
                    }
                }
            }

            // A silent message needs no intent URL, so it is optional.
            final JSONObject jsonIntentUrl = jsonData.optJSONObject(SERVER_PARAM_INTENT_URL);
            if (jsonIntentUrl != null)
            {
                miume = new IntentUrlMsgElement();
                miume.decode(
                        jsonIntentUrl,
                        this);
            }
        }
    }

    public int getMessageTypeId()
    {
        return mnMessageTypeId;
    }

    /**
     * Getter method.
     * 
     * @return The ticker shown when the notification arrives.
     */
    public String getNotificationHeaderString()
    {
        return mstrNotificationHeader;
    }

    public String getHeaderText()
    {
        return mstrHeaderText;
    }

    public String getText()
    {
        return mstrText;
    }

    /**
     * Getter method.
     * 
     * @return The images built from the assets, in the order "images" gives; empty when none.
     */
    public ArrayList<NotificationImage> getImagesArray()
    {
        return marImages;
    }

    /**
     * Getter method.
     * 
     * @return The intent URL a tap opens; null when the message had none.
     */
    public IntentUrlMsgElement getIntentUrl()
    {
        return miume;
    }
}
