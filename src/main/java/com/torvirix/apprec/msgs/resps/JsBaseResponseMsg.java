package com.torvirix.apprec.msgs.resps;

import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

/**
 * Reply to a JsBaseRequestMsg; only the base status is decoded.
 */
public class JsBaseResponseMsg extends BaseRemoteResponseMsg
{
}
