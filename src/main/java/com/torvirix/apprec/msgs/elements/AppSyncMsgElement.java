/*
 * Carries one app's usage state between client and server. The full constructor fills the outgoing
 * fields, and encode turns them into a JSON object. decode reads a reply's package name, its
 * category, and the addictive and hidden flags. Boolean state lives in one Bitmask indexed by the
 * FLAG_ constants. The getHas getters read a flag's dirty state in that Bitmask rather than its
 * value.
 */
package com.torvirix.apprec.msgs.elements;

import android.text.TextUtils;

import com.torvirix.common.model.Bitmask;
import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSyncMsgElement extends BaseRemoteMsgElement {
	
	private static final String SERVER_PARAM_PACKAGE_NAME = "package_name";
	private static final String SERVER_PARAM_CATEGORY = "category";
	private static final String SERVER_PARAM_SERVER_CONTEXT = "context";
	private static final String SERVER_PARAM_RUN_COUNT_DELTA = "rc_delta";
	private static final String SERVER_PARAM_IS_FAVORITE = "is_favorite";
	private static final String SERVER_PARAM_IS_ADDICTIVE = "is_addictive";
	/**
	 * The hidden flag travels under the key "not_shared" in both encode and decode.
	 */
	private static final String SERVER_PARAM_IS_HIDDEN = "not_shared";
	private static final String SERVER_PARAM_IS_UNINSTALLED = "uninstalled";
	private static final String SERVER_PARAM_COMMENT = "comment";
	private static final String SERVER_PARAM_IS_VIA_US = "via_us";	
	
	private static final String SERVER_PARAM_INSTALLED_AT = "installed_at";
	private static final String SERVER_PARAM_VERSION_CODE = "version_code";
	private static final String SERVER_PARAM_APPLICATION_INFO_FLAGS = "ai_flags";

	/** Member locals **/
	
	protected String mstrPackageName = null;
	
	protected String mstrCategory = null;

	protected String mstrServerContext = null;
	
	protected int mnRunCountDelta = 0;

	
	protected Bitmask mFlags = null;

	/**
	 * These are bit positions within mFlags, not masks; addictive is set only by decode, since no
	 * constructor takes it.
	 */
	private static final int FLAG_IS_FAVORITE = 0;
	private static final int FLAG_IS_ADDICTIVE = 1;
	private static final int FLAG_IS_HIDDEN = 2;
	private static final int FLAG_IS_UNINSTALLED = 3;
	private static final int FLAG_IS_VIA_US = 4;
	
	protected String mstrComment = null;

	protected long mnInstalledAt = 0;
	protected int mnVersionCode = 0;
	protected int mnApplicationInfoFlags = 0;
	
	public AppSyncMsgElement() {
		mstrServerContext = null;
		mstrPackageName = null;
		mstrCategory = null;
		mnRunCountDelta = 0;
		mstrComment = null;
		// The Bitmask is created here, so the full constructor must chain to this() before any
		// setFlag call.
		mFlags = new Bitmask();
		mnInstalledAt = 0;
		mnVersionCode = 0;
		mnApplicationInfoFlags = 0;
	}
	
	public AppSyncMsgElement(String strServerContext, String strPackageName, int nRunCountDelta, boolean bIsFavorite, boolean bIsHidden, boolean bIsUninstalled,
			String strComment, boolean bIsViaUs, long nInstalledAt, int nVersionCode, int nApplicationInfoFlags) {
		
		this();
	
		mstrServerContext = strServerContext;
		mstrPackageName = strPackageName;
		mnRunCountDelta = nRunCountDelta;
		mstrComment = strComment;
		
		mFlags.setFlag(FLAG_IS_FAVORITE, bIsFavorite);
		mFlags.setFlag(FLAG_IS_HIDDEN, bIsHidden);
		mFlags.setFlag(FLAG_IS_UNINSTALLED, bIsUninstalled);
		mFlags.setFlag(FLAG_IS_VIA_US, bIsViaUs);
		// This clears dirty state after the constructor's own setFlag calls, so the state that
		// getHasIsHidden reads starts clear of these initial values.
		mFlags.resetDirty();
		
		mnInstalledAt = nInstalledAt;
		mnVersionCode = nVersionCode;
		mnApplicationInfoFlags = nApplicationInfoFlags;
		
	}

	@Override
	public JSONObject encode() {
	
		JSONObject object = new JSONObject();
		
		try {
			
			// Optional keys are written only when they carry something: context and comment when
			// non-empty, uninstalled and via_us only when true. Package, run count delta,
			// favorite, not_shared and the three numeric fields are always written.
			if (!TextUtils.isEmpty(mstrServerContext)) {
				object.put(SERVER_PARAM_SERVER_CONTEXT, mstrServerContext);
			}
			
			object.put(SERVER_PARAM_PACKAGE_NAME, mstrPackageName);
			object.put(SERVER_PARAM_RUN_COUNT_DELTA, mnRunCountDelta);
			object.put(SERVER_PARAM_IS_FAVORITE, mFlags.getFlag(FLAG_IS_FAVORITE));
			object.put(SERVER_PARAM_IS_HIDDEN, mFlags.getFlag(FLAG_IS_HIDDEN));
			
			if (mFlags.getFlag(FLAG_IS_UNINSTALLED)) {
				object.put(SERVER_PARAM_IS_UNINSTALLED, true);
			}
			
			if (!TextUtils.isEmpty(mstrComment)) {
				object.put(SERVER_PARAM_COMMENT, mstrComment);
			}

			boolean bIsViaUs = mFlags.getFlag(FLAG_IS_VIA_US);
			if (bIsViaUs) {
				object.put(SERVER_PARAM_IS_VIA_US, bIsViaUs);
			}
			
			object.put(SERVER_PARAM_INSTALLED_AT, mnInstalledAt);
			object.put(SERVER_PARAM_VERSION_CODE, mnVersionCode);
			object.put(SERVER_PARAM_APPLICATION_INFO_FLAGS, mnApplicationInfoFlags);
			
		} catch (JSONException e) {
			// A put failure yields null instead of a partly built object, so callers of encode
			// must handle a null result.
			object = null;
		}
		
		return object;
	}

	@Override
	public void decode(Object objectData, BaseRemoteMsg msg) throws JSONException {
		
		JSONObject jsonFields = (JSONObject)objectData;
		
		// package_name is required and throws JSONException when missing. Each flag is touched
		// only when its key exists, so an absent key leaves that flag and its dirty state as they
		// were.
		mstrPackageName = jsonFields.getString(SERVER_PARAM_PACKAGE_NAME);
		
		// With the explicit null fallback, a missing category reads as null, not "".
		mstrCategory = jsonFields.optString(SERVER_PARAM_CATEGORY, null);
		
		if (jsonFields.has(SERVER_PARAM_IS_ADDICTIVE)) {
			mFlags.setFlag(FLAG_IS_ADDICTIVE, jsonFields.getBoolean(SERVER_PARAM_IS_ADDICTIVE));
		}
		
		if (jsonFields.has(SERVER_PARAM_IS_HIDDEN)) {
			mFlags.setFlag(FLAG_IS_HIDDEN, jsonFields.getBoolean(SERVER_PARAM_IS_HIDDEN));
		}
		
	}
	
	public String getPackageName() {
		return mstrPackageName;
	}
	
	public String getCategory() {
		return mstrCategory;
	}
	
	public boolean getHasIsAddictive() {
		return mFlags.getIsDirty(FLAG_IS_ADDICTIVE);
	}
	
	public boolean getIsAddictive() {
		return mFlags.getFlag(FLAG_IS_ADDICTIVE);
	}
	
	public boolean getHasIsHidden() {
		return mFlags.getIsDirty(FLAG_IS_HIDDEN);
	}
	
	public boolean getIsHidden() {
		return mFlags.getFlag(FLAG_IS_HIDDEN);
	}
}
