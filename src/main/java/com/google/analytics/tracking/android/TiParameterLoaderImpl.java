package com.google.analytics.tracking.android;

import android.content.Context;
import android.text.TextUtils;

/**
 * Implements ParameterLoader to load configuration parameters required
 * for Google Analytics. The tracking ID is supplied here; other
 * parameters come from the base loader.
 */
public class TiParameterLoaderImpl extends ParameterLoaderImpl {

	// Ti Google Analytics tracking IDs
    private static final String TRACKING_ID_PRODUCTION = "UA-00000000-1";
    private static final String TRACKING_ID_STAGING = "UA-00000000-2";

    public TiParameterLoaderImpl(Context context) {
        super(context);
    }

    @Override
	public String getString(String name) {
		// Only the "ga_trackingId" key is answered here, with the production ID. Any other name,
		// including null, falls through to the base loader.
		if (TextUtils.equals(name, "ga_trackingId")) {
			return getTrackingId();
		}
		return super.getString(name);
	}

	/**
	 *  Retrieves tracking ID.
	 *
	 *  @return the production tracking ID.
	 */
	public String getTrackingId() {
		return TRACKING_ID_PRODUCTION;
	}

}
