package com.torvirix.apprec.msgs.resps;

import com.torvirix.common.msgs.resps.BaseRemoteResponseMsg;

/**
 * Carries no payload; only the base status is decoded.
 */
public class RemoveFollowerResponseMsg extends BaseRemoteResponseMsg
{
}
