/*
 * Holds one app entry read from a server JSON object and offers read access to the decoded fields.
 * For many fields, decode tries a full key, then an abbreviated key, and sometimes a second full
 * key. When none of them is present it falls back to a default such as -1, 0, an empty string or
 * null. The action bitmask is shared by decode, the installed/favorite/addicted getters and
 * setAppLiked. The locally-installed flag is kept apart from it and changes only through its
 * setter.
 */
package com.torvirix.apprec.msgs.elements;

import android.text.TextUtils;

import com.torvirix.common.msgs.BaseRemoteMsg;
import com.torvirix.common.msgs.elements.BaseRemoteMsgElement;

import org.json.JSONException;
import org.json.JSONObject;

public class AppMsgElement extends BaseRemoteMsgElement {

	/** Serialization parameters **/
	
	private static final String SERVER_PARAM_PNAME  = "package_name";
	/**
	 * Fields with several keys are looked up in decode in a fixed order: the full name first, then
	 * the abbreviated or alternate name.
	 */
	private static final String SERVER_PARAM_PNAME_ABBREVIATED  = "pn";
		
	private static final String SERVER_PARAM_LABEL1 = "name";
	private static final String SERVER_PARAM_LABEL2 = "app_name";
	private static final String SERVER_PARAM_LABEL_ABBREVIATED = "n";

	private static final String SERVER_PARAM_CATEGORY = "category";
	private static final String SERVER_PARAM_CATEGORY_ABBREVIATED = "c";
	
	private static final String SERVER_PARAM_PUBLISHER = "publisher";
	private static final String SERVER_PARAM_TEASER = "teaser";
	private static final String SERVER_PARAM_DESC = "description";
	private static final String SERVER_PARAM_WHATS_NEW = "whats_new";

	private static final String SERVER_PARAM_PRICE  = "price";
	/**
	 * getIsPaid compares against this value case-insensitively, so "free" and "Free" also count as
	 * not paid.
	 */
	private static final String PRICE_FREE = "FREE";
	private static final String SERVER_PARAM_PRICE_ABBREVIATED  = "p";
	
	private static final String SERVER_PARAM_IS_HIDDEN  = "hide";

	private static final String SERVER_PARAM_RATING = "rating";
	private static final String SERVER_PARAM_RATING_ABBREVIATED = "r";
	private static final String SERVER_PARAM_CONTENT_RATING = "content_rating";

	private static final String SERVER_PARAM_URL_ICON1 = "icon_url";
	private static final String SERVER_PARAM_URL_ICON2 = "app_icon";
	private static final String SERVER_PARAM_URL_ICON_ABBREVIATED = "i";
	
	private static final String SERVER_PARAM_URL_DOWNLOAD = "download_url";

	private static final String SERVER_PARAM_URL_DOWNLOAD_FALLBACK = "default_download_url";
	private static final String SERVER_PARAM_DOWNLOAD_MODE = "download_mode";

	private static final String SERVER_PARAM_DOWNLOAD_COUNT = "num_market_installs";
    /**
     * This is the sentinel for content rating and for both download range ends when the server
     * omits them; size uses the same -1 through its own literal.
     */
    public static final int INVALID_RANGE_VALUE = -1;

	private static final String SERVER_PARAM_MIN = "min";
	private static final String SERVER_PARAM_MAX = "max";

	private static final String SERVER_PARAM_IS_PROMOTED = "is_promo";
	
	private static final String SERVER_PARAM_SIZE = "size";
	
	private static final String SERVER_PARAM_TIME_CREATION = "created_at";
	private static final String SERVER_PARAM_TIME_UPDATE = "updated_at";
	
	private static final String SERVER_PARAM_ACTION = "action";
	private static final String SERVER_PARAM_ACTION_ABBREVIATED = "a";
	
	/** Member locals **/
	
	private String mstrPackageName = null;
	private String mstrName = null;
	private String mstrCategory = null;
	
	private String mstrPublisher = null;
	private String mstrTeaser = null;
	private String mstrDescription = null;
	private String mstrWhatsNew = null;
	private String mstrPrice = null;
	
	private String mstrUrlIcon = null;
	private float mnRating = 0;
	private int mnContentRating = INVALID_RANGE_VALUE;
	
	/**
	 * These are the expected values of download_mode; decode copies the server integer as it is,
	 * so a value outside 0..2 is kept unchanged.
	 */
	public static final int DOWNLOAD_MODE_REGULAR = 0;
	public static final int DOWNLOAD_MODE_ENFORCE_REDIRECT_TO_MARKET = 1;
	public static final int DOWNLOAD_MODE_ENFORCE_EMBEDDED_WEB = 2;
	private String mstrUrlDownload = null;
	private String mstrUrlDownloadFallback = null;
	private int mnDownloadMode = DOWNLOAD_MODE_REGULAR;

	/**
	 * The size stays -1 until decode runs, and decode keeps -1 when the size key is absent.
	 */
	private long mnSize = -1;

	private int mnDownloadsRangeLow = INVALID_RANGE_VALUE;
	private int mnDownloadsRangeHigh = INVALID_RANGE_VALUE;

	private boolean mbIsPromoted = false;

    /**
     * These bit values are combined in mnAction; for example 0x05 means installed and addicted but
     * not favorite.
     */
    public static final int ACTION_INSTALLED = 0x01;
    public static final int ACTION_FAVORITE  = 0x02;
    public static final int ACTION_ADDICTED  = 0x04;

	protected int mnAction = 0;
    /**
     * This flag is separate from ACTION_INSTALLED: decode never changes it, only
     * setIsLocallyInstalled does.
     */
    protected boolean mbIsLocallyInstalled = false;

	private boolean mbIsHidden = false;
	
	private long mnCreatedAt = 0;
	private long mnUpdatedAt = 0;
	
	/** Constructor **/
	
	public AppMsgElement() {
		
	}
	
	/** Serialization **/
	
	@Override
	public void decode(Object objectData, BaseRemoteMsg msg) throws JSONException {

		JSONObject jsonFields = (JSONObject)objectData;

		// fields may arrive under either their full or their abbreviated parameter name
		
		if (jsonFields.has(SERVER_PARAM_PNAME)) {
			// The package name is the one required field. If neither key exists, getString on the
			// abbreviated key throws JSONException, and decode stops before any other field is
			// read.
			mstrPackageName = jsonFields.getString(SERVER_PARAM_PNAME);
		}
		else {
			mstrPackageName = jsonFields.getString(SERVER_PARAM_PNAME_ABBREVIATED); 
		}
		
		if (jsonFields.has(SERVER_PARAM_LABEL1)) {
			mstrName = jsonFields.getString(SERVER_PARAM_LABEL1); 
		}
		else if (jsonFields.has(SERVER_PARAM_LABEL_ABBREVIATED)){
			mstrName = jsonFields.getString(SERVER_PARAM_LABEL_ABBREVIATED); 
		}
		else {
			// This is the last resort for the label: optString yields an empty string when
			// "app_name" is also missing, so a successful decode never leaves mstrName null.
			mstrName = jsonFields.optString(SERVER_PARAM_LABEL2);
		}
	
		// Without either category key the field keeps its prior value, which is null on a fresh
		// instance.
		if (jsonFields.has(SERVER_PARAM_CATEGORY)) {
			mstrCategory = jsonFields.getString(SERVER_PARAM_CATEGORY);
		}
		else if (jsonFields.has(SERVER_PARAM_CATEGORY_ABBREVIATED)){
			mstrCategory = jsonFields.getString(SERVER_PARAM_CATEGORY_ABBREVIATED);
		}
		
		// optString with no fallback yields an empty string for a missing key, so these four
		// fields become "" rather than null.
		mstrPublisher = jsonFields.optString(SERVER_PARAM_PUBLISHER);
		mstrTeaser = jsonFields.optString(SERVER_PARAM_TEASER);
		mstrDescription = jsonFields.optString(SERVER_PARAM_DESC);
		mstrWhatsNew = jsonFields.optString(SERVER_PARAM_WHATS_NEW);
		
		if (jsonFields.has(SERVER_PARAM_PRICE)) {
			mstrPrice = jsonFields.getString(SERVER_PARAM_PRICE);
		}
		else {
			// A price missing under both keys becomes "", which getIsPaid treats as not paid.
			mstrPrice = jsonFields.optString(SERVER_PARAM_PRICE_ABBREVIATED);
		}

		mbIsHidden = jsonFields.optBoolean(SERVER_PARAM_IS_HIDDEN);
		
		if (jsonFields.has(SERVER_PARAM_RATING)) {
			// getDouble throws JSONException for a non-numeric value; the double is narrowed to
			// float, and a missing rating becomes 0.
			mnRating = (float)jsonFields.getDouble(SERVER_PARAM_RATING);
		}
		else if (jsonFields.has(SERVER_PARAM_RATING_ABBREVIATED)) {
			mnRating = (float)jsonFields.getDouble(SERVER_PARAM_RATING_ABBREVIATED);
		}
		else {
			mnRating = 0.0f;
		}

		mnContentRating = jsonFields.optInt(SERVER_PARAM_CONTENT_RATING, INVALID_RANGE_VALUE);
		
		if (jsonFields.has(SERVER_PARAM_URL_ICON1)) {
			mstrUrlIcon = jsonFields.getString(SERVER_PARAM_URL_ICON1);
		}
		else if (jsonFields.has(SERVER_PARAM_URL_ICON_ABBREVIATED)) {
			mstrUrlIcon = jsonFields.getString(SERVER_PARAM_URL_ICON_ABBREVIATED);
		}
		else { 
			// Unlike most string fields here, a missing icon leaves null rather than "", because
			// the fallback passes null explicitly.
			mstrUrlIcon = jsonFields.optString(SERVER_PARAM_URL_ICON2, null);
		}
			
		// The primary download URL becomes "" when absent, while the fallback URL on the next line
		// becomes null.
		mstrUrlDownload = jsonFields.optString(SERVER_PARAM_URL_DOWNLOAD);

		mstrUrlDownloadFallback = jsonFields.optString(SERVER_PARAM_URL_DOWNLOAD_FALLBACK, null);
		mnDownloadMode = jsonFields.optInt(SERVER_PARAM_DOWNLOAD_MODE, DOWNLOAD_MODE_REGULAR);
		
		mbIsPromoted = jsonFields.optBoolean(SERVER_PARAM_IS_PROMOTED, false);

		mnSize = jsonFields.optLong(SERVER_PARAM_SIZE, -1);
		
		// The download count is an object holding min and max, so {"min":1000,"max":5000} gives
		// low 1000 and high 5000. A missing min or max becomes -1, and a non-object value makes
		// getJSONObject throw. When the key is absent, both ends keep their prior values.
		if (jsonFields.has(SERVER_PARAM_DOWNLOAD_COUNT)) {
			JSONObject jsonObj = jsonFields.getJSONObject(SERVER_PARAM_DOWNLOAD_COUNT);
			mnDownloadsRangeLow = jsonObj.optInt(SERVER_PARAM_MIN, INVALID_RANGE_VALUE);
			mnDownloadsRangeHigh = jsonObj.optInt(SERVER_PARAM_MAX, INVALID_RANGE_VALUE);
    	}
		
		// The server action bits replace the whole mask, so a local setAppLiked change is lost if
		// decode runs again.
		if (jsonFields.has(SERVER_PARAM_ACTION)) {
			mnAction = jsonFields.getInt(SERVER_PARAM_ACTION);
		}
		else {
			mnAction = jsonFields.optInt(SERVER_PARAM_ACTION_ABBREVIATED, 0);
		}
		
		// optLong yields 0 when a timestamp is absent.
		mnCreatedAt = jsonFields.optLong(SERVER_PARAM_TIME_CREATION);
		mnUpdatedAt = jsonFields.optLong(SERVER_PARAM_TIME_UPDATE);
	}

	public void setIsLocallyInstalled(boolean bIsLocallyInstalled) {
		mbIsLocallyInstalled = bIsLocallyInstalled;
	}
	
	/** Member accessors **/

	public String getPackageName() {
		return mstrPackageName;
	}

	public String getName() {
		return mstrName;
	}

	public String getCategory() {
		return mstrCategory;
	}

	public String getPublisher() {
		return mstrPublisher;
	}

	public String getTeaser() {
		return mstrTeaser;
	}

	public String getDescription() {
		return mstrDescription;
	}

	public String getWhatsNew() {
		return mstrWhatsNew;
	}

	public String getPrice() {
		return mstrPrice;
	}

	public boolean getIsHidden() {
		return mbIsHidden;
	}
	
	public float getRating() { 
		return mnRating;
	}
	
	public int getContentRating() {
		return mnContentRating;
	}
	
	public long getSize() {
		return mnSize;
	}
	
	public int getDownloadsRangeLow() {
		return mnDownloadsRangeLow;
	}

	public int getDownloadsRangeHigh() {
		return mnDownloadsRangeHigh;
	}

	public String getUrlIcon() {
		return mstrUrlIcon;
	}

	public String getUrlDownload() {
		return mstrUrlDownload;
	}

	public String getUrlDownloadFallback() {
		return mstrUrlDownloadFallback;
	}
	
	public int getDownloadMode() {
		return mnDownloadMode;
	}

	public boolean getIsPaid() {
		// A null or empty price, "FREE" or "free" gives false, while any other text such as "1.99"
		// gives true.
		return !TextUtils.isEmpty(mstrPrice) && !mstrPrice.equalsIgnoreCase(PRICE_FREE);
	}
	
	public boolean getIsPromoted() {
		return mbIsPromoted;
	}

	public boolean getIsInstalled() {
		return (mnAction & ACTION_INSTALLED) != 0;
	}
	
	public boolean getIsFavorite() {
		return (mnAction & ACTION_FAVORITE) != 0;
	}

	public void setAppLiked(boolean blike)
	{
		if (blike)
		{
			mnAction = mnAction | ACTION_FAVORITE;
		}
		else
		{
			// Clearing uses the inverted mask, which keeps every other bit: 0x03 & ~0x02 = 0x01,
			// so the app stays installed and is no longer favorite.
			int nLikeUnset = ~ACTION_FAVORITE;
			mnAction = mnAction & nLikeUnset;
		}

	}
	
	public boolean getIsAddicted() {
		return (mnAction & ACTION_ADDICTED) != 0;
	}

	public boolean getIsLocallyInstalled() {
		return mbIsLocallyInstalled;
	}
	
	public long getCreatedAt() {
		return mnCreatedAt;
	}

	public long getUpdatedAt() {
		return mnUpdatedAt;
	}
	

	/** Utilities **/
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// The package is followed by a space and the name is wrapped in parentheses, for example
		// "a.b (X)", or just "(X)" when the package is null.
		if (mstrPackageName != null) {
			sb.append(mstrPackageName + " ");
		}
		
		if (mstrName != null) {
			sb.append("(" + mstrName + ")");
		}
		
		return sb.toString();
	}

	
}
