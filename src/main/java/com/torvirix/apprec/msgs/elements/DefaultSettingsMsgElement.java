/*
 * Decodes server-sent default settings, grouped by value type, into five maps from setting name to
 * value. Each group is an optional array of small objects, each with an "n" name and a "v" value.
 * A missing array leaves that map null, so the getters tell "group not sent" (null) apart from
 * "empty group" (empty map). Booleans, integers and strings go through one generic parser that
 * stores the raw parsed value, while longs and doubles go through parsers that convert each value.
 */
package com.torvirix.apprec.msgs.elements;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultSettingsMsgElement extends BaseRemoteMsgElement
{
    private static final String SERVER_PARAM_NAME = "n";
    private static final String SERVER_PARAM_VALUE = "v";
    private static final String SERVER_PARAM_BOOLEANS = "booleans";
    private static final String SERVER_PARAM_INTEGERS = "integers";
    private static final String SERVER_PARAM_LONGS = "longs";
    private static final String SERVER_PARAM_DOUBLES = "doubles";
    private static final String SERVER_PARAM_STRINGS = "strings";

    private HashMap<String, Boolean> mmapKeyToBoolean;
    private HashMap<String, Integer> mmapKeyToInteger;
    private HashMap<String, Long> mmapKeyToLong;
    private HashMap<String, Double> mmapKeyToDouble;
    private HashMap<String, String> mmapKeyToString;

    /**
     * Groups are decoded in a fixed order and any JSONException escapes at once. A bad entry in a
     * later group therefore leaves the earlier maps filled and the later ones null.
     */
    public void decode(Object oDecoded, BaseRemoteMsg bmContainer) throws JSONException
    {
        JSONObject jsonParams = (JSONObject) oDecoded;
        JSONArray jsonBooleans = jsonParams.optJSONArray(SERVER_PARAM_BOOLEANS);
        if(jsonBooleans != null)
        {
            mmapKeyToBoolean = new HashMap<String, Boolean>();
            parseKeyedValuesArray(mmapKeyToBoolean, jsonBooleans);
        }

        JSONArray jsonIntegers = jsonParams.optJSONArray(SERVER_PARAM_INTEGERS);
        if(jsonIntegers != null)
        {
            mmapKeyToInteger = new HashMap<String, Integer>();
            parseKeyedValuesArray(mmapKeyToInteger, jsonIntegers);
        }

        JSONArray jsonLongs = jsonParams.optJSONArray(SERVER_PARAM_LONGS);
        if(jsonLongs != null)
        {
            mmapKeyToLong = new HashMap<String, Long>();
            parseKeyedLongsArray(mmapKeyToLong, jsonLongs);
        }

        JSONArray jsonDoubles = jsonParams.optJSONArray(SERVER_PARAM_DOUBLES);
        if(jsonDoubles != null)
        {
            mmapKeyToDouble = new HashMap<String, Double>();
            parseKeyedDoublesArray(mmapKeyToDouble, jsonDoubles);
        }

        JSONArray jsonStrings = jsonParams.optJSONArray(SERVER_PARAM_STRINGS);
        if(jsonStrings != null)
        {
            mmapKeyToString = new HashMap<String, String>();
            parseKeyedValuesArray(mmapKeyToString, jsonStrings);
        }
    }

    /**
     * A later pair with the same "n" replaces the earlier value. Each pair must have both "n" and
     * "v", or getString or get throws JSONException.
     */
    private <V> void parseKeyedValuesArray(HashMap<String, V> mapKeyToValue, JSONArray jsonKeyedValues) throws JSONException
    {
        int nLength = jsonKeyedValues.length();
        for(int i = 0; i < nLength ; i++)
        {
            JSONObject jsonPair = jsonKeyedValues.getJSONObject(i);
            String strName = jsonPair.getString(SERVER_PARAM_NAME);
            // Because V is erased at run time, this cast checks nothing. A "v" of the wrong JSON
            // type is only caught, as a ClassCastException, when a caller reads it as a Boolean,
            // Integer or String.
            @SuppressWarnings("unchecked")
            V objValue = (V) jsonPair.get(SERVER_PARAM_VALUE);

            // Values are stored as parsed, without checking their JSON type
            mapKeyToValue.put(strName, objValue);
        }
    }

    /**
     * Uses getLong instead of the generic path because org.json parses a small number such as 5 as
     * an Integer, which is not a Long. getLong converts it to 5L, and a value it cannot convert
     * throws JSONException.
     */
    private void parseKeyedLongsArray(HashMap<String, Long> mapKeyToValue, JSONArray jsonKeyedValues) throws JSONException
    {
        for(int i = 0; i < jsonKeyedValues.length(); i++)
        {
            JSONObject jsonPair = jsonKeyedValues.getJSONObject(i);
            mapKeyToValue.put(jsonPair.getString(SERVER_PARAM_NAME), jsonPair.getLong(SERVER_PARAM_VALUE));
        }
    }

    /**
     * getDouble likewise stores an integer value such as 3 as 3.0, so every entry in this map is a
     * Double.
     */
    private void parseKeyedDoublesArray(HashMap<String, Double> mapKeyToValue, JSONArray jsonKeyedValues) throws JSONException
    {
        for(int i = 0; i < jsonKeyedValues.length(); i++)
        {
            JSONObject jsonPair = jsonKeyedValues.getJSONObject(i);
            mapKeyToValue.put(jsonPair.getString(SERVER_PARAM_NAME), jsonPair.getDouble(SERVER_PARAM_VALUE));
        }
    }

    /**
     * Null when the "booleans" array was absent. The same holds for each getter below and its own
     * group.
     */
    public HashMap<String, Boolean> getKeyToBoolean()
    {
        return mmapKeyToBoolean;
    }

    public HashMap<String, Integer> getKeyToInteger()
    {
        return mmapKeyToInteger;
    }

    public HashMap<String, Long> getKeyToLong()
    {
        return mmapKeyToLong;
    }

    public HashMap<String, Double> getKeyToDouble()
    {
        return mmapKeyToDouble;
    }

    public HashMap<String, String> getKeyToString()
    {
        return mmapKeyToString;
    }
}
