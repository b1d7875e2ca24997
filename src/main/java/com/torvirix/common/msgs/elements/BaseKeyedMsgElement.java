package com.torvirix.common.msgs.elements;

/**
 * An element with a key, by which GenericMapMsgElement and GenericLinkedMapMsgElement file it.
 * Subclasses set mstrKey while decoding.
 */
public abstract class BaseKeyedMsgElement extends BaseRemoteMsgElement {
	// ========== INSTANCE DATA =========
	protected String mstrKey;
	
	public String getKey() {
		return mstrKey;
	}
}
