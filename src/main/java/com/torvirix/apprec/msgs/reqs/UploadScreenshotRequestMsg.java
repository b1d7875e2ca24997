/*
 * Builds the screenshot upload request. The constructor compresses the bitmap to JPEG and stores
 * it as a Base64 string, so encode only has to copy strings. encode adds the installation id, the
 * image and the device model to the base params. Replies are decoded as a StatusResponseMsg.
 */
package com.torvirix.apprec.msgs.reqs;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;

import com.torvirix.common.http.Base64;
import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.msgs.resps.StatusResponseMsg;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadScreenshotRequestMsg extends BaseRemoteRequestMsg
{
    // Keys for server POST params
    private static final String SERVER_PARAM_IMAGE             = "img";
    private static final String SERVER_PARAM_INSTALLATION_ID   = "install_id";
    private static final String SERVER_PARAM_DEVICE_MODEL      = "device";

    // Class members
    private String              mstrInstallationId;
    private String              mstrEncodedImage;

    /**
     * Constructor.
     * 
     * @param strUserId
     */
    public UploadScreenshotRequestMsg(final String strUserId,
            final String strInstallationId, final Bitmap bmpScreenshot)
    {
        super("/m/ss/index", strUserId);

        mstrInstallationId = strInstallationId;

        // Encode the bitmap
        if (bmpScreenshot != null)
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 10 on the 0–100 JPEG scale gives up image detail for a much smaller payload.
            bmpScreenshot.compress(Bitmap.CompressFormat.JPEG, 10, baos);
            mstrEncodedImage = Base64.encodeBytes(baos.toByteArray());
        } else
        {
            // With no bitmap the image stays null, and encode then leaves out the "img" key.
            mstrEncodedImage = null;
        }
    }

    /**
     * @return A JSON representation of the API params (JSONObject).
     */
    @Override
    public JSONObject encode() throws JSONException
    {
        // Get the JSONObject containing the base params
        final JSONObject jobRoot = (JSONObject)super.encode();

        // Insert the relevant API params into the object
        if (!TextUtils.isEmpty(mstrInstallationId))
        {
            // TextUtils.isEmpty treats null and "" alike, so a missing or blank id just leaves out
            // "install_id".
            jobRoot.put(SERVER_PARAM_INSTALLATION_ID, mstrInstallationId);
        }

        if (!TextUtils.isEmpty(mstrEncodedImage))
        {
            jobRoot.put(SERVER_PARAM_IMAGE, mstrEncodedImage);
        }

        // The device model is always sent, even when the id and the image are both left out.
        jobRoot.put(SERVER_PARAM_DEVICE_MODEL, Build.MODEL);

        return jobRoot;
    }

    @Override
    public BaseRemoteResponseMsg newResponseMsg()
    {
        return new StatusResponseMsg();
    }
}
