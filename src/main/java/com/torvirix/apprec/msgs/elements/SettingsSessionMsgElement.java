/*
 * Packages a session count and an installation id from its constructor into a JSON object for
 * sending. Decoding always throws, so the element only travels outward.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsSessionMsgElement extends BaseRemoteMsgElement {

    private static final String SERVER_PARAM_SESSION_COUNT = "session_count";
    private static final String SERVER_PARAM_INSTALLATION_ID = "install_id";

    private long mnSessionCount;
    private String mstrInstallationId;

    public SettingsSessionMsgElement(long nSessionCount,
            String strInstallationId) {

        mnSessionCount = nSessionCount;
        mstrInstallationId = strInstallationId;
    }

    @Override
    public JSONObject encode() {
        JSONObject request = new JSONObject();

        try {
            // The count is written as a JSON number, and a null installation id leaves its key
            // out, because org.json's put removes a key whose value is null.
            request.put(SERVER_PARAM_SESSION_COUNT, mnSessionCount);
            request.put(SERVER_PARAM_INSTALLATION_ID, mstrInstallationId);
        } catch (JSONException ex) {
            ex.printStackTrace();
            // The exception is printed and encode returns null, so callers must handle a null
            // object.
            request = null;
        }

        return request;
    }

	@Override
	public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {
		// Any attempt to decode throws a JSONException with a null message.
		throw new JSONException((String) null);
	}
}
