/*
 * Carries four screen values (density in dpi, pixel height, pixel width and rotation) that are set
 * in the constructor. encode sends them to the server as one flat JSON object. This element only
 * travels outward, and decode always throws.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;

import org.json.JSONException;
import org.json.JSONObject;

public class DisplayMetricsMsgElement extends BaseRemoteMsgElement
{
    private static final String SERVER_PARAM_DENSITY_DPI = "density_dpi";
    private static final String SERVER_PARAM_PIXEL_HEIGHT = "pixel_height";
    private static final String SERVER_PARAM_PIXEL_WIDTH = "pixel_width";
    private static final String SERVER_PARAM_ROTATION = "rotation";

    private int mnDensityDpi;
    private int mnPixelHeight;
    private int mnPixelWidth;
    private int mnRotation;

    public DisplayMetricsMsgElement(int nDensityDpi,
                                    int nPixelHeight,
                                    int nPixelWidth,
                                    int nRotation)
    {
        mnDensityDpi = nDensityDpi;
        mnPixelHeight = nPixelHeight;
        mnPixelWidth = nPixelWidth;
        mnRotation = nRotation;
    }

    /**
     * Builds a new object on each call, storing the four values as ints under their keys. If a put
     * throws JSONException, the stack trace is printed and null is returned, so callers must
     * handle a null result.
     */
    public JSONObject encode()
    {
        JSONObject request = new JSONObject();
        try
        {
            request.put(SERVER_PARAM_DENSITY_DPI, mnDensityDpi);
            request.put(SERVER_PARAM_PIXEL_HEIGHT, mnPixelHeight);
            request.put(SERVER_PARAM_PIXEL_WIDTH, mnPixelWidth);
            request.put(SERVER_PARAM_ROTATION, mnRotation);
        }
        catch(JSONException ex)
        {
            ex.printStackTrace();
            request = null;
        }
        return request;
    }

    /**
     * Throws a JSONException with a null message on every call, so any attempt to decode this
     * element from a server reply fails.
     */
    public void decode(Object oDecoded, BaseRemoteMsg bmContainer) throws JSONException
    {
        // The decode method is unsupported for this element
        throw new JSONException((String) null);
    }
}
