/*
 * Carries device, network, locale and clock details from constructor arguments into an outgoing
 * JSON object, and only in that direction, since decode always throws JSONException. encode writes
 * each field under a short server key and divides the time value by 1000. It adds the user agent
 * and the display metrics only when they are present. Any JSONException raised while encoding is
 * caught and printed, and encode then returns null.
 */
package com.torvirix.apprec.msgs.elements;

import android.text.TextUtils;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsDeviceMsgElement extends BaseRemoteMsgElement {

    private static final String SERVER_PARAM_PHONE_TYPE = "phone_type";
    private static final String SERVER_PARAM_NETWORK_COUNTRY_ISO = "mnc_iso";
    private static final String SERVER_PARAM_NETWORK_OPERATOR = "mcc_mnc";
    private static final String SERVER_PARAM_NETWORK_OPERATOR_NAME = "mnc_name";
    private static final String SERVER_PARAM_BRAND = "brand";
    private static final String SERVER_PARAM_DEVICE = "device";
    private static final String SERVER_PARAM_SDK = "sdk";
    private static final String SERVER_PARAM_COUNTRY = "country";
    private static final String SERVER_PARAM_LANG = "lang";
    private static final String SERVER_PARAM_ANDROID_ID = "nsh";
    private static final String SERVER_PARAM_INSTALL_NON_MARKET = "non_market";
    private static final String SERVER_PARAM_TIME_IN_GMT = "time_gmt";
    private static final String SERVER_PARAM_TIMEZONE_OFFSET = "timezone";
    private static final String SERVER_PARAM_DISPLAY_METRICS = "display";
    private static final String SERVER_PARAM_ROOTED = "rooted";
    private static final String SERVER_PARAM_USER_AGENT = "user_agent";

    /**
     * The class has no setters, so every value is fixed at construction and encode produces the
     * same output on each call.
     */
    private int mnPhoneType;
    private String mstrNetworkCountryIso;
    private String mstrNetworkOperator;
    private String mstrNetworkOperatorName;
    private String mstrBrand;
    private String mstrModel;
    private int mnSdkVersion;

    private String mstrCountry;
    private String mstrLanguage;
    private String mstrAndroidId;
    /**
     * Kept as a string and passed through unchanged, so its form is whatever the caller supplies.
     */
    private String mstrInstallNonMarketApps;
    /**
     * encode divides this by 1000 with truncation, so 12345 becomes 12.
     */
    private long mnTimeInGmt;
    private int mnTimezoneOffset;
    private boolean mbIsRooted;
    private String mstrUserAgent;

    /**
     * Optional: when null, encode leaves the display key out entirely.
     */
    private DisplayMetricsMsgElement mDisplay;

    public SettingsDeviceMsgElement(int nPhoneType,
            String strNetworkCountryIso,
            String strNetworkOperator,
            String strNetworkOperatorName,
            String strBrand,
            String strModel,
            int nSdkVersion,
            String strCountry,
            String strLanguage,
            String strAndroidId,
            String strInstallNonMarketApps,
            long nTimeInGmt,
            int nTimezoneOffset,
            boolean bIsRooted,
            String strUserAgent,
            DisplayMetricsMsgElement display) {

        mnPhoneType = nPhoneType;
        mstrNetworkCountryIso = strNetworkCountryIso;
        mstrNetworkOperator = strNetworkOperator;
        mstrNetworkOperatorName = strNetworkOperatorName;
        mstrBrand = strBrand;
        mstrModel = strModel;
        mnSdkVersion = nSdkVersion;

        mstrCountry = strCountry;
        mstrLanguage = strLanguage;
        mstrAndroidId = strAndroidId;
        mstrInstallNonMarketApps = strInstallNonMarketApps;
        mnTimeInGmt = nTimeInGmt;
        mnTimezoneOffset = nTimezoneOffset;
        mbIsRooted = bIsRooted;
        mstrUserAgent = strUserAgent;

        mDisplay = display;
    }

    @Override
    public JSONObject encode() {
        JSONObject request = new JSONObject();

        try {
            // In org.json, put with a null value removes the key, so any null string field is left
            // out of the object rather than sent as null.
            request.put(SERVER_PARAM_PHONE_TYPE, mnPhoneType);
            request.put(SERVER_PARAM_NETWORK_COUNTRY_ISO, mstrNetworkCountryIso);
            request.put(SERVER_PARAM_NETWORK_OPERATOR, mstrNetworkOperator);
            request.put(SERVER_PARAM_NETWORK_OPERATOR_NAME, mstrNetworkOperatorName);
            request.put(SERVER_PARAM_BRAND, mstrBrand);
            // The model is sent under the "device" key.
            request.put(SERVER_PARAM_DEVICE, mstrModel);
            request.put(SERVER_PARAM_SDK, mnSdkVersion);
            request.put(SERVER_PARAM_COUNTRY, mstrCountry);
            request.put(SERVER_PARAM_LANG, mstrLanguage);
            request.put(SERVER_PARAM_ANDROID_ID, mstrAndroidId);
            request.put(SERVER_PARAM_INSTALL_NON_MARKET, mstrInstallNonMarketApps);
            // Long division truncates, so the fractional part of the quotient is lost.
            request.put(SERVER_PARAM_TIME_IN_GMT, mnTimeInGmt / 1000);
            request.put(SERVER_PARAM_TIMEZONE_OFFSET, mnTimezoneOffset);
            request.put(SERVER_PARAM_ROOTED, mbIsRooted);

            // TextUtils.isEmpty treats null and an empty string alike, so an empty user agent is
            // also left out.
            if (!TextUtils.isEmpty(mstrUserAgent)) {
                request.put(SERVER_PARAM_USER_AGENT, mstrUserAgent);
            }

            if (mDisplay != null) {
                // The display metrics go in as a nested object built by their own encode.
                JSONObject jsonDisplay = mDisplay.encode();
                request.put(SERVER_PARAM_DISPLAY_METRICS, jsonDisplay);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            // Discards the partly built object, so callers get null instead of an incomplete
            // request.
            request = null;
        }

        return request;
    }

	@Override
	public void decode(Object jsonRaw, BaseRemoteMsg msgContainer) throws JSONException {
		// Decoding is not supported: each call throws a JSONException with a null message, so
		// instances can only come from the constructor.
		throw new JSONException((String) null);
	}
}
