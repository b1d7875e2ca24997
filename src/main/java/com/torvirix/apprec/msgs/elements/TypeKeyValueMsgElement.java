/*
 * Carries one typed key/value setting, read from JSON of the form {"t": type, "k": key, "v":
 * value}, where an "s" entry marks "v" as an array of that many elements. The convenience
 * constructors set the type code from the Java type of the value, and the generic ones take it
 * explicitly. Decode fills the same fields from server JSON. Callers check getType and getIsArray
 * to know how to cast getValue, and toString renders scalars, Object arrays and decoded primitive
 * arrays alike.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TypeKeyValueMsgElement extends BaseRemoteMsgElement {

    private static final String SERVER_PARAM_TYPE = "t";
    private static final String SERVER_PARAM_KEY = "k";
    private static final String SERVER_PARAM_VALUE = "v";
    private static final String SERVER_PARAM_SIZE = "s";

    /**
     * Type codes carried in "t"; decode and toString switch on them to pick the Java value type.
     */
    public static final int TYPE_STRING = 0;
    public static final int TYPE_INT = 1;
    public static final int TYPE_LONG = 2;
    public static final int TYPE_DOUBLE = 3;
    public static final int TYPE_BOOLEAN = 4;

    /**
     * Stands for a missing "s" entry, so a sent size of -1 is also read as a scalar value.
     */
    private static final int INVALID_SIZE = -1;

    private int mnType;
    private String mstrKey;
    /**
     * Holds a boxed scalar, an Object[] from the array constructor, or a primitive or String array
     * built by decode.
     */
    private Object mValue;
    private boolean mbIsArray;

    // For dynamic serialization/deserialization
    public TypeKeyValueMsgElement() {

    }

    public TypeKeyValueMsgElement(int nType, String strKey, Object value) {
        mnType = nType;
        mstrKey = strKey;
        mValue = value;
        mbIsArray = false;
    }

    public TypeKeyValueMsgElement(String strKey, boolean bValue) {
        mnType = TYPE_BOOLEAN;
        mstrKey = strKey;
        mValue = bValue;
        mbIsArray = false;
    }

    public TypeKeyValueMsgElement(String strKey, int nValue) {
        mnType = TYPE_INT;
        mstrKey = strKey;
        mValue = nValue;
        mbIsArray = false;
    }

    public TypeKeyValueMsgElement(String strKey, long nValue) {
        mnType = TYPE_LONG;
        mstrKey = strKey;
        mValue = nValue;
        mbIsArray = false;
    }

    public TypeKeyValueMsgElement(String strKey, double nValue) {
        mnType = TYPE_DOUBLE;
        mstrKey = strKey;
        mValue = nValue;
        mbIsArray = false;
    }

    public TypeKeyValueMsgElement(String strKey, String strValue) {
        mnType = TYPE_STRING;
        mstrKey = strKey;
        mValue = strValue;
        mbIsArray = false;
    }

    /**
     * Stores the array as given, so getValue returns an Object[] here rather than the primitive
     * array that decode would build for the same type.
     */
    public TypeKeyValueMsgElement(int nType, String strKey, Object[] arValues) {
        mnType = nType;
        mstrKey = strKey;
        mValue = arValues;
        mbIsArray = true;
    }

    @Override
    public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {

        JSONObject jsonFields = (JSONObject) jsonRaw;
        // The type is required, while key and size are optional; a missing key leaves the key
        // null.
        mnType = jsonFields.getInt(SERVER_PARAM_TYPE);
        mstrKey = jsonFields.optString(SERVER_PARAM_KEY, null);

        JSONArray jsonValuesArray = null;
        int nSize = jsonFields.optInt(SERVER_PARAM_SIZE, INVALID_SIZE);
        // When a size is given, "v" must be a JSON array; otherwise getJSONArray throws and
        // decoding stops.
        if (nSize != INVALID_SIZE) {
            jsonValuesArray = jsonFields.getJSONArray(SERVER_PARAM_VALUE);
            mbIsArray = true;
        } else {
            mbIsArray = false;
        }

        // Each array branch reads exactly nSize elements: {"t":1,"s":3,"v":[4,5,6]} gives
        // int[]{4,5,6}. An array shorter than the size makes the indexed getter throw, and extra
        // elements are ignored. A type code outside 0 to 4 leaves the value as it was, which is
        // null on a freshly built element.
        switch (mnType) {
            case TYPE_STRING:
                if (nSize == INVALID_SIZE) {
                    mValue = jsonFields.getString(SERVER_PARAM_VALUE);
                } else {
                    String[] arValues = new String[nSize];
                    for (int i = 0; i < nSize; i++) {
                        arValues[i] = jsonValuesArray.getString(i);
                    }
                    mValue = arValues;
                }
                break;

            case TYPE_INT:
                if (nSize == INVALID_SIZE) {
                    mValue = jsonFields.getInt(SERVER_PARAM_VALUE);
                } else {
                    int[] arValues = new int[nSize];
                    for (int i = 0; i < nSize; i++) {
                        arValues[i] = jsonValuesArray.getInt(i);
                    }
                    mValue = arValues;
                }
                break;

            case TYPE_LONG:
                if (nSize == INVALID_SIZE) {
                    mValue = jsonFields.getLong(SERVER_PARAM_VALUE);
                } else {
                    long[] arValues = new long[nSize];
                    for (int i = 0; i < nSize; i++) {
                        arValues[i] = jsonValuesArray.getLong(i);
                    }
                    mValue = arValues;
                }
                break;

            case TYPE_DOUBLE:
                if (nSize == INVALID_SIZE) {
                    mValue = jsonFields.getDouble(SERVER_PARAM_VALUE);
                } else {
                    double[] arValues = new double[nSize];
                    for (int i = 0; i < nSize; i++) {
                        arValues[i] = jsonValuesArray.getDouble(i);
                    }
                    mValue = arValues;
                }
                break;

            case TYPE_BOOLEAN:
                if (nSize == INVALID_SIZE) {
                    mValue = jsonFields.getBoolean(SERVER_PARAM_VALUE);
                } else {
                    boolean[] arValues = new boolean[nSize];
                    for (int i = 0; i < nSize; i++) {
                        arValues[i] = jsonValuesArray.getBoolean(i);
                    }
                    mValue = arValues;
                }
                break;
        }
    }

    public int getType() {
        return mnType;
    }

    public String getKey() {
        return mstrKey;
    }

    public Object getValue() {
        return mValue;
    }

    public boolean getIsArray() {
        return mbIsArray;
    }

    @Override
    public String toString() {
        String strValue;
        // Scalars go through String.valueOf, so a null value prints as "null".
        if (!mbIsArray) {
            strValue = String.valueOf(mValue);
        } else if (mValue instanceof Object[]) {
            strValue = Arrays.toString((Object[]) mValue);
        } else {
            switch (mnType) {
                case TYPE_STRING:
                    strValue = Arrays.toString((String[]) mValue);
                    break;
                case TYPE_INT:
                    strValue = Arrays.toString((int[]) mValue);
                    break;
                case TYPE_LONG:
                    strValue = Arrays.toString((long[]) mValue);
                    break;
                case TYPE_DOUBLE:
                    strValue = Arrays.toString((double[]) mValue);
                    break;
                case TYPE_BOOLEAN:
                    strValue = Arrays.toString((boolean[]) mValue);
                    break;
                default:
                    strValue = "null";
                    break;
            }
        }
        // The key prefix is dropped when no key was set: key "n" with int[]{4,5,6} gives "n=[4, 5,
        // 6]", and with no key just "[4, 5, 6]".
        return ((mstrKey != null) ? mstrKey + "=" : "") + strValue;
    }
}
