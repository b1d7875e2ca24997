/*
 * Decodes a server JSON object that describes an action, into fields that callers read through the
 * getters once decode returns. The "type" string picks one of three parsers, and that parser reads
 * the nested "action" object. The activity parser treats every key as optional. The dialog and rpc
 * parsers require a class name, and the rpc parser also requires a method name. All three decode
 * an optional "args" array into a set of TypeKeyValueMsgElement. A field the chosen parser does
 * not touch keeps whatever value it already had.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;
import com.torvirix.common.msgs.elements.GenericSetMsgElement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntentUrlMsgElement extends BaseRemoteMsgElement {

    private static final String SERVER_PARAM_TYPE = "type";
    private static final String SERVER_PARAM_ACTION = "action";

    private static final String SERVER_PARAM_PACKAGE_NAME = "pname";
    private static final String SERVER_PARAM_CLASS_NAME = "cname";
    private static final String SERVER_PARAM_METHOD_NAME = "mname";
    private static final String SERVER_PARAM_INTENT_ACTION = "iaction";
    private static final String SERVER_PARAM_INTENT_URI = "iuri";
    private static final String SERVER_PARAM_INTENT_FLAGS = "iflags";
    private static final String SERVER_PARAM_ARGUMENTS = "args";

    public static final String TYPE_ACTIVITY = "activity";
    public static final String TYPE_DIALOG = "dialog";
    public static final String TYPE_RPC = "rpc";

    /**
     * Holds the raw type string even when it matches none of the TYPE_ constants.
     */
    private String mstrType;

    private String mstrPackageName;
    private String mstrClassName;
    private String mstrMethodName;
    private String mstrIntentAction;
    private String mstrIntentUri;
    /**
     * Stays 0 when the key is absent, because optInt falls back to 0, and also when the type is
     * not activity.
     */
    private int mnIntentFlags;
    /**
     * Stays null unless the chosen parser finds an args array, and getArguments turns that into a
     * null list.
     */
    private GenericSetMsgElement<TypeKeyValueMsgElement> msetArguments;

    @Override
    public void decode(Object jsonRaw, BaseRemoteMsg msgContainer)
            throws JSONException {

        JSONObject jsonFields = (JSONObject) jsonRaw;

        // getString and getJSONObject throw JSONException when either key is missing, so every
        // message needs both, even one whose type is unrecognized.
        mstrType = jsonFields.getString(SERVER_PARAM_TYPE);
        JSONObject jsonAction = jsonFields.getJSONObject(SERVER_PARAM_ACTION);

        // An unrecognized type matches no branch, so no action field is read.
        if (TYPE_ACTIVITY.equals(mstrType)) {
            parseActionActivity(jsonAction);
        } else if (TYPE_DIALOG.equals(mstrType)) {
            parseActionDialog(jsonAction);
        } else if (TYPE_RPC.equals(mstrType)) {
            parseActionRpc(jsonAction);
        }
    }

    private void parseActionActivity(JSONObject jsonAction) throws JSONException {

        // A null fallback keeps absent keys as null rather than an empty string, so callers can
        // test whether a key was present.
        mstrPackageName = jsonAction.optString(SERVER_PARAM_PACKAGE_NAME, null);
        mstrClassName = jsonAction.optString(SERVER_PARAM_CLASS_NAME, null);
        mstrIntentAction = jsonAction.optString(SERVER_PARAM_INTENT_ACTION, null);
        mstrIntentUri = jsonAction.optString(SERVER_PARAM_INTENT_URI, null);
        mnIntentFlags = jsonAction.optInt(SERVER_PARAM_INTENT_FLAGS);

        // optJSONArray returns null when args is missing or is not an array, so args is optional
        // for every type.
        JSONArray jsonArguments = jsonAction.optJSONArray(SERVER_PARAM_ARGUMENTS);
        if (jsonArguments != null) {
            msetArguments = new GenericSetMsgElement<TypeKeyValueMsgElement>(
                    TypeKeyValueMsgElement.class);
            msetArguments.decode(jsonArguments, this);
        }
    }

    private void parseActionDialog(JSONObject jsonAction) throws JSONException {

        mstrPackageName = jsonAction.optString(SERVER_PARAM_PACKAGE_NAME, null);
        // Unlike the activity parser, a missing class name here aborts decode with JSONException,
        // after the package name has already been assigned.
        mstrClassName = jsonAction.getString(SERVER_PARAM_CLASS_NAME);

        JSONArray jsonArguments = jsonAction.optJSONArray(SERVER_PARAM_ARGUMENTS);
        if (jsonArguments != null) {
            msetArguments = new GenericSetMsgElement<TypeKeyValueMsgElement>(
                    TypeKeyValueMsgElement.class);
            msetArguments.decode(jsonArguments, this);
        }
    }

    private void parseActionRpc(JSONObject jsonAction) throws JSONException {

        // Here optString has no null fallback, so a missing package name becomes an empty string
        // instead of null, unlike in the other two parsers.
        mstrPackageName = jsonAction.optString(SERVER_PARAM_PACKAGE_NAME);
        mstrClassName = jsonAction.getString(SERVER_PARAM_CLASS_NAME);
        // The method name is read only for rpc, so getMethodName returns null for a fresh instance
        // decoded as another type.
        mstrMethodName = jsonAction.getString(SERVER_PARAM_METHOD_NAME);

        JSONArray jsonArguments = jsonAction.optJSONArray(SERVER_PARAM_ARGUMENTS);
        if (jsonArguments != null) {
            msetArguments = new GenericSetMsgElement<TypeKeyValueMsgElement>(
                    TypeKeyValueMsgElement.class);
            msetArguments.decode(jsonArguments, this);
        }
    }

    public String getType() {
        return mstrType;
    }

    public String getPackageName() {
        return mstrPackageName;
    }

    public String getClassName() {
        return mstrClassName;
    }

    public String getMethodName() {
        return mstrMethodName;
    }

    public String getIntentAction() {
        return mstrIntentAction;
    }

    public String getIntentUri() {
        return mstrIntentUri;
    }

    public int getIntentFlags() {
        return mnIntentFlags;
    }

    public ArrayList<TypeKeyValueMsgElement> getArguments() {
        // Returns null, not an empty list, when no args array was decoded.
        return (msetArguments != null) ? msetArguments.getItems() : null;
    }
}
