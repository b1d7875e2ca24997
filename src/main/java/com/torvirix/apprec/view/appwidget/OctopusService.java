/*
 * A background intent service that turns each incoming intent into a Request through
 * RequestFactory and runs it. The constructor registers the creator for request type 6 before any
 * intent reaches this instance. onHandleIntent passes the intent to the superclass first.
 */
package com.torvirix.apprec.view.appwidget;

import android.content.Intent;

import com.torvirix.apprec.service.AppWidgetRequest;
import com.torvirix.apprec.service.Request;
import com.torvirix.apprec.service.RequestFactory;
import com.torvirix.apprec.service.TiIntentService;

public class OctopusService extends TiIntentService {

    private static final String MODULE_NAME = "OctopusService";

    // No Logs
    private static final int LOG_BITMASK = 0;

    public OctopusService() {
        // MODULE_NAME is passed on as the service's name.
        super(MODULE_NAME);

        // Request type 6 is handled by the app widget request
        RequestFactory.register(6, new AppWidgetRequest.Creator());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        super.onHandleIntent(intent);

        Request request = RequestFactory.create(this, intent);
        // An intent for which the factory gave no request is skipped.
        if (request != null) {
            request.handle();
        }
    }

}
