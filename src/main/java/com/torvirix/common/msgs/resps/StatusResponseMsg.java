package com.torvirix.common.msgs.resps;

/**
 * A reply of which only the envelope (status, error, relogin) is read.
 */
public class StatusResponseMsg extends BaseRemoteResponseMsg {
}
