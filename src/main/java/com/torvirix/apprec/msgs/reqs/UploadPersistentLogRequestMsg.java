package com.torvirix.apprec.msgs.reqs;

import com.torvirix.common.msgs.reqs.BaseRemoteRequestMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;
import com.torvirix.common.msgs.resps.StatusResponseMsg;
import com.torvirix.common.util.Encoding;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads a log for one installation; the server replies only with a status.
 */
public class UploadPersistentLogRequestMsg extends BaseRemoteRequestMsg
{
    // Keys for server POST params
    private static final String SERVER_PARAM_LOG             = "log";
    private static final String SERVER_PARAM_INSTALLATION_ID = "install_id";

    // Class members
    private String              mstrInstallationId;
    private String              mstrLog;

    /**
     * Constructor.
     * 
     * @param strUserId
     */
    public UploadPersistentLogRequestMsg(final String strUserId,
            final String strInstallationId, final String strLog)
    {
        super("/m/log/index", strUserId);

        mstrInstallationId = strInstallationId;
        mstrLog = strLog;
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
        try
        {
            jobRoot.put(SERVER_PARAM_INSTALLATION_ID, mstrInstallationId);

            // Encode the log
            final Encoding encoding = new Encoding(mstrLog);
            // The log text is converted to its Base64 form before it goes into the JSON.
            final String strEncoded = encoding.toBase64().toString();
            jobRoot.put(SERVER_PARAM_LOG, strEncoded);
        } catch (JSONException e)
        {
            // A failed put returns null rather than a partial object, so callers must check the
            // result for null.
            return null;
        }

        return jobRoot;
    }

    @Override
    public BaseRemoteResponseMsg newResponseMsg()
    {
        return new StatusResponseMsg();
    }
}
