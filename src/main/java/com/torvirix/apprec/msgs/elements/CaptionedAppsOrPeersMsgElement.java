/*
 * Decodes one captioned entry from a server JSON object. The entry holds a numeric type, an
 * optional label, a required caption, and either a set of example apps with two package-name sets
 * or a set of example peers. decode is the only method that fills the fields, and each getter
 * returns what the last decode stored, or null for anything the JSON did not carry. The type
 * string is turned into an int through two pairs of parallel static arrays: one pair for values
 * starting "app_" and one for values starting "user_". Nested items are decoded by
 * GenericSetMsgElement, with this element passed as their container.
 */
package com.torvirix.apprec.msgs.elements;

import android.text.TextUtils;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;
import com.torvirix.common.msgs.elements.GenericSetMsgElement;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptionedAppsOrPeersMsgElement extends BaseRemoteMsgElement
{
    /**
     * getType returns this when the JSON has no usable type string or the string matches no known
     * value. It lies outside both id ranges.
     */
    private static final int TYPE_INVALID = -1;
    private static final int TYPE_USER_LOCAL = 1;
    private static final int TYPE_USER_ROOTED = 2;
    private static final int TYPE_USER_ARCADE = 3;
    private static final int TYPE_USER_BRAIN = 4;
    private static final int TYPE_USER_CARDS = 5;
    private static final int TYPE_USER_RACING = 6;
    private static final int TYPE_USER_SPORTS_GAMES = 7;
    private static final int TYPE_USER_BOOKS = 8;
    private static final int TYPE_USER_COMICS = 9;
    private static final int TYPE_USER_COMMUNICATION = 10;
    private static final int TYPE_USER_EDUCATION = 11;
    private static final int TYPE_USER_ENTERTAINMENT = 12;
    private static final int TYPE_USER_BUSINESS = 13;
    private static final int TYPE_USER_FINANCE = 14;
    private static final int TYPE_USER_HEALTH = 15;
    private static final int TYPE_USER_SPORTS = 16;
    private static final int TYPE_USER_MEDICAL = 17;
    private static final int TYPE_USER_TOOLS = 18;
    private static final int TYPE_USER_LIB = 19;
    private static final int TYPE_USER_PERSONALIZATION = 20;
    private static final int TYPE_USER_LIFESTYLE = 21;
    private static final int TYPE_USER_SHOPPING = 22;
    private static final int TYPE_USER_VIDEO = 23;
    private static final int TYPE_USER_AUDIO = 24;
    private static final int TYPE_USER_NEWS = 25;
    private static final int TYPE_USER_PHOTOGRAPHY = 26;
    private static final int TYPE_USER_PRODUCTIVITY = 27;
    private static final int TYPE_USER_SOCIAL = 28;
    private static final int TYPE_USER_TRANSPORTATION = 29;
    private static final int TYPE_USER_TRAVEL = 30;
    private static final int TYPE_USER_WEATHER = 31;
    private static final int TYPE_USER_CASUAL = 32;
    private static final int TYPE_USER_NO_SIMILARITY = 0;

    /**
     * Each value below is matched exactly and case-sensitively against the "type" field. A value
     * can only be found if it also begins with the prefix that selects its table, and every user
     * value here starts with "user_".
     */
    private static final String SERVER_VALUE_TYPE_USER_NO_SIMILARITY = "user_no_similarity";
    private static final String SERVER_VALUE_TYPE_USER_LOCAL = "user_local";
    private static final String SERVER_VALUE_TYPE_USER_ROOTED = "user_rooted";
    private static final String SERVER_VALUE_TYPE_USER_ARCADE = "user_category_arcade_action";
    private static final String SERVER_VALUE_TYPE_USER_BRAIN = "user_category_brain_puzzle";
    private static final String SERVER_VALUE_TYPE_USER_CARDS = "user_category_cards_casino";
    private static final String SERVER_VALUE_TYPE_USER_RACING = "user_category_racing";
    private static final String SERVER_VALUE_TYPE_USER_SPORTS_GAMES = "user_category_sports_games";
    private static final String SERVER_VALUE_TYPE_USER_BOOKS = "user_category_books_reference";
    private static final String SERVER_VALUE_TYPE_USER_COMICS = "user_category_comics";
    private static final String SERVER_VALUE_TYPE_USER_COMMUNICATION = "user_category_communication";
    private static final String SERVER_VALUE_TYPE_USER_EDUCATION = "user_category_education";
    private static final String SERVER_VALUE_TYPE_USER_ENTERTAINMENT = "user_category_entertainment";
    private static final String SERVER_VALUE_TYPE_USER_BUSINESS = "user_category_business";
    private static final String SERVER_VALUE_TYPE_USER_FINANCE = "user_category_finance";
    private static final String SERVER_VALUE_TYPE_USER_HEALTH = "user_category_health_fitness";
    private static final String SERVER_VALUE_TYPE_USER_SPORTS = "user_category_sports";
    private static final String SERVER_VALUE_TYPE_USER_MEDICAL = "user_category_medical";
    private static final String SERVER_VALUE_TYPE_USER_TOOLS = "user_category_tools";
    private static final String SERVER_VALUE_TYPE_USER_LIB = "user_category_libraries_demo";
    private static final String SERVER_VALUE_TYPE_USER_PERSONALIZATION = "user_category_personalization";
    private static final String SERVER_VALUE_TYPE_USER_LIFESTYLE = "user_category_lifestyle";
    private static final String SERVER_VALUE_TYPE_USER_SHOPPING = "user_category_shopping";
    private static final String SERVER_VALUE_TYPE_USER_VIDEO = "user_category_media_video";
    private static final String SERVER_VALUE_TYPE_USER_AUDIO = "user_category_music_audio";
    private static final String SERVER_VALUE_TYPE_USER_NEWS = "user_category_news_magazines";
    private static final String SERVER_VALUE_TYPE_USER_PHOTOGRAPHY = "user_category_photography";
    private static final String SERVER_VALUE_TYPE_USER_PRODUCTIVITY = "user_category_productivity";
    private static final String SERVER_VALUE_TYPE_USER_SOCIAL = "user_category_social";
    private static final String SERVER_VALUE_TYPE_USER_TRANSPORTATION = "user_category_transportation";
    private static final String SERVER_VALUE_TYPE_USER_TRAVEL = "user_category_travel_local";
    private static final String SERVER_VALUE_TYPE_USER_WEATHER = "user_category_weather";
    private static final String SERVER_VALUE_TYPE_USER_CASUAL = "user_category_casual";

    /**
     * The user ids run from 0 to 32 and the app ids from 0 to 8, so the two ranges overlap. For
     * example, getType returning 6 can mean "app_hot" or "user_category_racing", and the id alone
     * does not say which prefix it came from.
     */
    private static final int TYPE_APP_NO_REASON = 0;
    private static final int TYPE_APP_FRIENDS = 1;
    private static final int TYPE_APP_SIMILAR = 2;
    private static final int TYPE_APP_COUNTRY = 3;
    private static final int TYPE_APP_DEMOGRAPHICS = 4;
    private static final int TYPE_APP_TRENDY = 5;
    private static final int TYPE_APP_HOT = 6;
    private static final int TYPE_APP_RECOMMENDED = 7;
    private static final int TYPE_APP_PROMOTED = 8;

    private static final String SERVER_VALUE_TYPE_APP_NO_REASON = "app_no_reason";
    private static final String SERVER_VALUE_TYPE_APP_FRIENDS = "app_friends";
    private static final String SERVER_VALUE_TYPE_APP_SIMILAR = "app_similar";
    private static final String SERVER_VALUE_TYPE_APP_COUNTRY = "app_country";
    private static final String SERVER_VALUE_TYPE_APP_DEMOGRAPHICS = "app_demographics";
    private static final String SERVER_VALUE_TYPE_APP_TRENDY = "app_trendy";
    private static final String SERVER_VALUE_TYPE_APP_HOT = "app_hot";
    private static final String SERVER_VALUE_TYPE_APP_RECOMMENDED = "app_recommended";
    private static final String SERVER_VALUE_TYPE_APP_PROMOTED = "app_promoted";

    /**
     * These prefixes decide which table getTypeFromValue searches. A string with neither prefix is
     * never looked up and yields TYPE_INVALID.
     */
    private static final String SERVER_VALUE_TYPE_USER_PREFIX = "user_";
    private static final String SERVER_VALUE_TYPE_APP_PREFIX = "app_";

    /**
     * decode reads "text" with getString, so it is the only key whose absence makes decode throw.
     * "type" and "label" are read with optString and may be missing.
     */
    private static final String SERVER_PARAM_TYPE = "type";
    private static final String SERVER_PARAM_LABEL = "label";
    private static final String SERVER_PARAM_CAPTION = "text";

    /**
     * When "apps" is present, its sibling keys "me_pnames" and "peer_pnames" are read as well.
     * "users" is consulted only when "apps" is absent.
     */
    private static final String SERVER_PARAM_EXAMPLES_APPS = "apps";
    private static final String SERVER_PARAM_PACKAGE_NAMES_ME = "me_pnames";
    private static final String SERVER_PARAM_PACKAGE_NAMES_PEER = "peer_pnames";
    private static final String SERVER_PARAM_EXAMPLES_PEERS = "users";

    /**
     * Holds one of the TYPE_APP_ or TYPE_USER_ ids, or TYPE_INVALID. It is assigned on every
     * decode before the caption is read.
     */
    private int mnType;
    private String mstrLabel;
    private String mstrCaption;
    /**
     * Non-null only if the decoded JSON had an "apps" array. In that case msetPeers is not
     * touched.
     */
    private GenericSetMsgElement<AppInfoMsgElement> msetApps;
    /**
     * Both package-name sets are filled only on the apps path. Each one is null when its own key
     * is missing, even if "apps" exists.
     */
    private HashSet<String> msetPackageNamesMe;
    private HashSet<String> msetPackageNamesPeer;
    /**
     * Non-null only when "users" was present and "apps" was not.
     */
    private GenericSetMsgElement<PeerInfoMsgElement> msetPeers;

    // These two arrays must be updated together
    private static final String[] sarAppTypeValues = new String[]
    {
        // This value must be first in array, and numeric id 0
        SERVER_VALUE_TYPE_APP_NO_REASON,

        SERVER_VALUE_TYPE_APP_FRIENDS,
        SERVER_VALUE_TYPE_APP_SIMILAR,
        SERVER_VALUE_TYPE_APP_COUNTRY,
        SERVER_VALUE_TYPE_APP_DEMOGRAPHICS,
        SERVER_VALUE_TYPE_APP_TRENDY,
        SERVER_VALUE_TYPE_APP_HOT,
        SERVER_VALUE_TYPE_APP_RECOMMENDED,
        SERVER_VALUE_TYPE_APP_PROMOTED
    };
    /**
     * sarAppTypeIds[i] is the id for sarAppTypeValues[i], so both arrays must hold the same count
     * in the same order. For example, index 6 pairs "app_hot" with TYPE_APP_HOT, which is 6.
     */
    private static final int[] sarAppTypeIds = new int[]
    {
        // This value must be first in array, and numeric id 0
        TYPE_APP_NO_REASON,

        TYPE_APP_FRIENDS,
        TYPE_APP_SIMILAR,
        TYPE_APP_COUNTRY,
        TYPE_APP_DEMOGRAPHICS,
        TYPE_APP_TRENDY,
        TYPE_APP_HOT,
        TYPE_APP_RECOMMENDED,
        TYPE_APP_PROMOTED
    };
    // These two arrays must be updated together
    private static final String[] sarUserTypeValues = new String[]
    {
        // This value must be first in array, and numeric id 0
        SERVER_VALUE_TYPE_USER_NO_SIMILARITY,

        SERVER_VALUE_TYPE_USER_LOCAL,
        SERVER_VALUE_TYPE_USER_ROOTED,
        SERVER_VALUE_TYPE_USER_ARCADE,
        SERVER_VALUE_TYPE_USER_BRAIN,
        SERVER_VALUE_TYPE_USER_CARDS,
        SERVER_VALUE_TYPE_USER_RACING,
        SERVER_VALUE_TYPE_USER_SPORTS_GAMES,
        SERVER_VALUE_TYPE_USER_BOOKS,
        SERVER_VALUE_TYPE_USER_COMICS,
        SERVER_VALUE_TYPE_USER_COMMUNICATION,
        SERVER_VALUE_TYPE_USER_EDUCATION,
        SERVER_VALUE_TYPE_USER_ENTERTAINMENT,
        SERVER_VALUE_TYPE_USER_BUSINESS,
        SERVER_VALUE_TYPE_USER_FINANCE,
        SERVER_VALUE_TYPE_USER_HEALTH,
        SERVER_VALUE_TYPE_USER_SPORTS,
        SERVER_VALUE_TYPE_USER_MEDICAL,
        SERVER_VALUE_TYPE_USER_TOOLS,
        SERVER_VALUE_TYPE_USER_LIB,
        SERVER_VALUE_TYPE_USER_PERSONALIZATION,
        SERVER_VALUE_TYPE_USER_LIFESTYLE,
        SERVER_VALUE_TYPE_USER_SHOPPING,
        SERVER_VALUE_TYPE_USER_VIDEO,
        SERVER_VALUE_TYPE_USER_AUDIO,
        SERVER_VALUE_TYPE_USER_NEWS,
        SERVER_VALUE_TYPE_USER_PHOTOGRAPHY,
        SERVER_VALUE_TYPE_USER_PRODUCTIVITY,
        SERVER_VALUE_TYPE_USER_SOCIAL,
        SERVER_VALUE_TYPE_USER_TRANSPORTATION,
        SERVER_VALUE_TYPE_USER_TRAVEL,
        SERVER_VALUE_TYPE_USER_WEATHER,
        SERVER_VALUE_TYPE_USER_CASUAL
    };
    /**
     * Pairs with sarUserTypeValues index by index. For example, index 3 pairs
     * "user_category_arcade_action" with TYPE_USER_ARCADE, which is 3, and index 0 pairs
     * "user_no_similarity" with 0.
     */
    private static final int[] sarUserTypeIds = new int[]
    {
        // This value must be first in array, and numeric id 0
        TYPE_USER_NO_SIMILARITY,

        TYPE_USER_LOCAL,
        TYPE_USER_ROOTED,
        TYPE_USER_ARCADE,
        TYPE_USER_BRAIN,
        TYPE_USER_CARDS,
        TYPE_USER_RACING,
        TYPE_USER_SPORTS_GAMES,
        TYPE_USER_BOOKS,
        TYPE_USER_COMICS,
        TYPE_USER_COMMUNICATION,
        TYPE_USER_EDUCATION,
        TYPE_USER_ENTERTAINMENT,
        TYPE_USER_BUSINESS,
        TYPE_USER_FINANCE,
        TYPE_USER_HEALTH,
        TYPE_USER_SPORTS,
        TYPE_USER_MEDICAL,
        TYPE_USER_TOOLS,
        TYPE_USER_LIB,
        TYPE_USER_PERSONALIZATION,
        TYPE_USER_LIFESTYLE,
        TYPE_USER_SHOPPING,
        TYPE_USER_VIDEO,
        TYPE_USER_AUDIO,
        TYPE_USER_NEWS,
        TYPE_USER_PHOTOGRAPHY,
        TYPE_USER_PRODUCTIVITY,
        TYPE_USER_SOCIAL,
        TYPE_USER_TRANSPORTATION,
        TYPE_USER_TRAVEL,
        TYPE_USER_WEATHER,
        TYPE_USER_CASUAL
    };

    /**
     * Expects oDecoded to be a JSONObject; any other object fails the cast with ClassCastException
     * rather than JSONException. A missing "text" key throws JSONException after the type and
     * label have already been assigned.
     */
    public void decode(Object oDecoded, BaseRemoteMsg bmContainer) throws JSONException
    {
        JSONObject jsonCaptionedApps = (JSONObject) oDecoded;
        // optString with a null fallback gives null when "type" is absent. isEmpty treats null and
        // "" alike, so both cases reach TYPE_INVALID.
        String strTypeValue = jsonCaptionedApps.optString(SERVER_PARAM_TYPE, null);
        if(!TextUtils.isEmpty(strTypeValue))
        {
            // An unrecognised but non-empty string also comes back from getTypeFromValue as
            // TYPE_INVALID.
            mnType = getTypeFromValue(strTypeValue);
        }
        else
        {
            mnType = TYPE_INVALID;
        }
        // The label is optional and stays null when absent.
        mstrLabel = jsonCaptionedApps.optString(SERVER_PARAM_LABEL, null);
        mstrCaption = jsonCaptionedApps.getString(SERVER_PARAM_CAPTION);
        // Apps take precedence. If both "apps" and "users" exist, only the apps are decoded and
        // msetPeers is left as it was.
        if(jsonCaptionedApps.has(SERVER_PARAM_EXAMPLES_APPS))
        {
            JSONArray jsonApps = jsonCaptionedApps.getJSONArray(SERVER_PARAM_EXAMPLES_APPS);
            msetApps = new GenericSetMsgElement<AppInfoMsgElement>(AppInfoMsgElement.class);
            // This element is handed to the set as the container for the nested items.
            msetApps.decode(jsonApps, this);
            // optJSONArray returns null for a missing key or a non-array value, and
            // getPackageNames turns that null into a null set.
            JSONArray jsonPackageNames = jsonCaptionedApps.optJSONArray(SERVER_PARAM_PACKAGE_NAMES_ME);
            msetPackageNamesMe = getPackageNames(jsonPackageNames);
            msetPackageNamesPeer = getPackageNames(jsonCaptionedApps.optJSONArray(SERVER_PARAM_PACKAGE_NAMES_PEER));
        }
        else if(jsonCaptionedApps.has(SERVER_PARAM_EXAMPLES_PEERS))
        {
            JSONArray jsonPeers = jsonCaptionedApps.getJSONArray(SERVER_PARAM_EXAMPLES_PEERS);
            msetPeers = new GenericSetMsgElement<PeerInfoMsgElement>(PeerInfoMsgElement.class);
            msetPeers.decode(jsonPeers, this);
        }
    }

    public int getType()
    {
        return mnType;
    }

    public String getLabel()
    {
        return mstrLabel;
    }

    public String getCaption()
    {
        return mstrCaption;
    }

    public ArrayList<AppInfoMsgElement> getApps()
    {
        // Returns null when decode found no "apps" array; otherwise returns the items held by the
        // set.
        return (msetApps != null) ? msetApps.getItems() : null;
    }

    /**
     * Null unless both "apps" and "me_pnames" were present in the decoded JSON.
     */
    public HashSet<String> getPackageNamesMe()
    {
        return msetPackageNamesMe;
    }

    public HashSet<String> getPackageNamesPeer()
    {
        return msetPackageNamesPeer;
    }

    public ArrayList<PeerInfoMsgElement> getPeers()
    {
        // Returns null whenever apps were decoded instead, or when neither list key existed.
        return (msetPeers != null) ? msetPeers.getItems() : null;
    }

    /**
     * Returns the id of the exact match in the table chosen by the prefix. For example,
     * "app_trendy" starts with "app_", matches index 5 of sarAppTypeValues, and returns
     * sarAppTypeIds[5], which is 5. "app_unknown" starts with "app_" but matches nothing, so
     * TYPE_INVALID is returned. strTypeValue must be non-null, which decode guarantees through its
     * isEmpty check.
     */
    private static int getTypeFromValue(String strTypeValue)
    {
        int nTypeId = TYPE_INVALID;
        // No string can start with both "app_" and "user_", so checking the app prefix first does
        // not change any result.
        if(strTypeValue.startsWith(SERVER_VALUE_TYPE_APP_PREFIX))
        {
            int nItemCount = sarAppTypeValues.length;
            for(int i = 0; i < nItemCount; i++)
            {
                if(strTypeValue.equals(sarAppTypeValues[i]))
                {
                    // The loop stops at the first match, and the values in each table are
                    // distinct, so later entries are never consulted.
                    nTypeId = sarAppTypeIds[i];
                    break;
                }
            }
        }
        else if(strTypeValue.startsWith(SERVER_VALUE_TYPE_USER_PREFIX))
        {
            int nItemCount = sarUserTypeValues.length;
            for(int i = 0; i < nItemCount; i++)
            {
                if(strTypeValue.equals(sarUserTypeValues[i]))
                {
                    nTypeId = sarUserTypeIds[i];
                    break;
                }
            }
        }

        return nTypeId;
    }

    /**
     * Copies a JSON array of strings into a set. A null array gives null and an empty array gives
     * an empty set. Repeated names collapse to one entry, so ["a","b","a"] gives a set of size 2.
     * If getString fails on any element, the JSONException propagates and the partly built set is
     * discarded.
     */
    private static HashSet<String> getPackageNames(JSONArray jsonPackageNames) throws JSONException
    {
        HashSet<String> setPackageNames = null;

        if(jsonPackageNames != null)
        {
            int nItemCount = jsonPackageNames.length();
            setPackageNames = new HashSet<String>(nItemCount);

            for(int i = 0; i < nItemCount; i++)
            {
                String strPackageName = jsonPackageNames.getString(i);
                setPackageNames.add(strPackageName);
            }
        }

        return setPackageNames;
    }
}
