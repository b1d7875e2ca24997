/*
 * Decodes one server JSON object describing a machine: a required id and continue flag, plus an
 * optional transitions array and optional next object. Each optional part is decoded into a child
 * element that receives this element as its container. Absent optional parts are not assigned, so
 * their getters return whatever the field held, null on a fresh instance.
 */
package com.torvirix.common.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RsmMachineMsgElement
		extends BaseRemoteMsgElement {
	// ========== SERVER JSON =========
	private static final String SERVER_PARAM_MACHINE_ID = "uuid";
	private static final String SERVER_PARAM_TRANSITIONS = "rbs";
	private static final String SERVER_PARAM_NEXT = "next";
	private static final String SERVER_PARAM_IS_CONTINUE = "continue";
	
	// ========== INSTANCE DATA =========
	private String mstrMachineId;
	private GenericSetMsgElement<RsmTransitionMsgElement> msetTransitions;
	private RsmNextMsgElement mNext;
	private boolean mbIsContinue;
	
	@Override
	public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {
		JSONObject jsonFields = (JSONObject) jsonRaw;
		
		// getString() throws JSONException when the id is missing, aborting before any other field
		// is set.
		mstrMachineId = jsonFields.getString(SERVER_PARAM_MACHINE_ID);
		
		JSONArray jsonTransitions = jsonFields.optJSONArray(SERVER_PARAM_TRANSITIONS); // Can be missing (optional)
		if (jsonTransitions != null) {
			msetTransitions = new GenericSetMsgElement<RsmTransitionMsgElement>(RsmTransitionMsgElement.class);
			msetTransitions.decode(jsonTransitions, this);
		}
		
		JSONObject jsonNext = jsonFields.optJSONObject(SERVER_PARAM_NEXT); // Can be missing (optional)
		if (jsonNext != null) {
			mNext = new RsmNextMsgElement();
			mNext.decode(jsonNext, this);
		}
		
		// This flag is read last, so a missing flag throws only after transitions and next have
		// already been assigned.
		mbIsContinue = jsonFields.getBoolean(SERVER_PARAM_IS_CONTINUE);
	}
	
	public String getMachineId() {
		return mstrMachineId;
	}
	
	public GenericSetMsgElement<RsmTransitionMsgElement> getTransitions() {
		return msetTransitions;
	}
	
	public RsmNextMsgElement getNext() {
		return mNext;
	}
	
	public boolean getIsContinue() {
		return mbIsContinue;
	}
}
