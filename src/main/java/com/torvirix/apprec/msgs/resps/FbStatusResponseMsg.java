/*
 * Wraps a status-only reply: decode leaves all the work to the base class and keeps no payload of
 * its own. FB_ERROR_CODE_OK names 0 as the no-error code.
 */
package com.torvirix.apprec.msgs.resps;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

import org.json.JSONException;

public class FbStatusResponseMsg extends BaseRemoteResponseMsg
{
    // Facebook error code meaning no error
    public static final int FB_ERROR_CODE_OK = 0;

    /**
     * Constructor.
     */
    public FbStatusResponseMsg()
    {
    }

    @Override
    public void decode(Object jsonRaw, BaseRemoteMsg msgContainer)
            throws JSONException
    {
        super.decode(jsonRaw, msgContainer);
    }
}
