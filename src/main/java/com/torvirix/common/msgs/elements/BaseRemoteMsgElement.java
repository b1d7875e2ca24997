package com.torvirix.common.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;

/**
 * A part of a message: nested in a request or a reply, or an item of a set or map element.
 * Subclasses need a no-argument constructor, since the set and map elements create their items
 * with newInstance().
 */
public abstract class BaseRemoteMsgElement extends BaseRemoteMsg {
}
