/*
 * Decodes a description of one web tab from server JSON. It reads an id used as the inherited key,
 * an optional context and title, a URL, optional inline HTML with its MIME type and encoding, a
 * screenshot flag under "sss" and a background color. The getters return these fields unchanged,
 * and toString gives a one-line summary.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseKeyedMsgElement;
import com.torvirix.common.util.Versioning;

import org.json.JSONException;
import org.json.JSONObject;

public class WebTabsMsgElement extends BaseKeyedMsgElement {

	private static final String SERVER_PARAM_TAB_ID = "id";
	private static final String SERVER_PARAM_TAB_CONTEXT = "context";
	private static final String SERVER_PARAM_TAB_TITLE = "title";
	private static final String SERVER_PARAM_TAB_URL = "url";
	private static final String SERVER_PARAM_TAB_HTML = "html";
	private static final String SERVER_PARAM_TAB_MIME_TYPE = "mime_type";
	private static final String SERVER_PARAM_TAB_ENCODING = "encoding";
	private static final String SERVER_PARAM_TAB_SEND_SCREENSHOT = "sss";
	private static final String SERVER_PARAM_TAB_LEGACY_URL = "location";
	private static final String SERVER_PARAM_TAB_BACKGROUND_COLOR = "background";

	private String mstrTabContext;
	private String mstrTabTitle;
    private String mstrTabUrl;
    private String mstrTabHtml;
    private String mstrTabMimeType;
    private String mstrTabEncoding;
    private boolean mbSendScreenshot;
	private int mnBackgroundColor;

	@Override
    public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {

        JSONObject jsonFields = (JSONObject) jsonRaw;
        mstrKey = jsonFields.getString(SERVER_PARAM_TAB_ID);
		mstrTabContext = jsonFields.optString(SERVER_PARAM_TAB_CONTEXT, null);
        mstrTabTitle = jsonFields.optString(SERVER_PARAM_TAB_TITLE, null);
        mstrTabUrl = jsonFields.optString(SERVER_PARAM_TAB_URL, null);
		// The legacy "location" field is read only when "url" is missing. If neither exists,
		// getString throws and decoding stops.
		if (mstrTabUrl == null) {

			// Fall back to the legacy URL field
			mstrTabUrl = jsonFields.getString(SERVER_PARAM_TAB_LEGACY_URL);
		}
		// The MIME type and encoding are read only alongside "html". Without it, all three stay as
		// they were, which is null on a new element.
		if (jsonFields.has(SERVER_PARAM_TAB_HTML)) {
			mstrTabHtml = jsonFields.getString(SERVER_PARAM_TAB_HTML);
			mstrTabMimeType = jsonFields.optString(SERVER_PARAM_TAB_MIME_TYPE, null);
			mstrTabEncoding = jsonFields.optString(SERVER_PARAM_TAB_ENCODING, null);
		}
		// A missing "sss" reads as false, and a missing "background" gives 0xFF000000.
		mbSendScreenshot = jsonFields.optBoolean(SERVER_PARAM_TAB_SEND_SCREENSHOT);
		mnBackgroundColor = jsonFields.optInt(SERVER_PARAM_TAB_BACKGROUND_COLOR, 0xFF000000);
    }

	public String getTabContext() {
		return mstrTabContext;
	}

	public String getTabTitle() {
        return mstrTabTitle;
    }

    public String getTabUrl() {
        return mstrTabUrl;
    }

    public String getTabHtml() {
        return mstrTabHtml;
	}

    public String getTabMimeType() {
        return mstrTabMimeType;
    }

    public String getTabEncoding() {
        return mstrTabEncoding;
    }

    public boolean getSendScreenshot() {
        return mbSendScreenshot;
	}

	public int getBackgroundColor() {
		return mnBackgroundColor;
	}

	@Override
	public String toString() {
        // For key "news" and title "News" this yields "news [News]: " followed by
        // Versioning.dumpString of the URL. A null title drops the bracketed part.
        return String.format("%1$s%2$s: %3$s", mstrKey, (mstrTabTitle != null) ? " [" + mstrTabTitle + "]" : "",
				Versioning.dumpString(mstrTabUrl));
	}
}
