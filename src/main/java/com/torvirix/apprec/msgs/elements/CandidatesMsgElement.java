/*
 * Decodes the "friends" array of a reply into a set of FacebookUserMsgElement items and exposes
 * them as a list.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;
import com.torvirix.common.msgs.elements.GenericSetMsgElement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CandidatesMsgElement extends BaseRemoteMsgElement {
	
	/** Serialization parameters **/
	
	private static final String SERVER_PARAM_CANDIDATES = "friends";
	
	/** Member locals **/
	
	private GenericSetMsgElement<FacebookUserMsgElement> msetCandidates = new GenericSetMsgElement<FacebookUserMsgElement>(FacebookUserMsgElement.class);

	/** Serialization **/
	
	@Override
	public void decode(Object objectData, BaseRemoteMsg msg) throws JSONException {
		
		JSONObject jsonFields = (JSONObject)objectData;
		
		// The array is required: getJSONArray throws JSONException if "friends" is missing or is
		// not an array.
		JSONArray jsonCandidates = jsonFields.getJSONArray(SERVER_PARAM_CANDIDATES);
		
		// Items are decoded into the set created at field initialization, which is the same set
		// getCandidates reads.
		msetCandidates.decode(jsonCandidates, this);
	}

	/* Member Accessors */
	
	public ArrayList<FacebookUserMsgElement> getCandidates() {
		return msetCandidates != null? msetCandidates.getItems() : null;
	}
}
