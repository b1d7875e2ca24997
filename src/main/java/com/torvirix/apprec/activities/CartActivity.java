/*
 * Shows the cart as a panorama of tabs whose keys and header strings come from
 * PanoramaCartAdapter. preInflate hands the base class the cart content layout, and then
 * onCreateSafe binds the panorama view and its adapter. Results for request codes 900 and 901 are
 * passed on to the first tab, and each resume calls ActivitySingletonHelper.finishIfNotTopmost on
 * this activity.
 */
package com.torvirix.apprec.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.torvirix.apprec.R;
import com.torvirix.apprec.model.AnalyticsIds;
import com.torvirix.apprec.model.PanoramaTabInfo;
import com.torvirix.apprec.model.adapters.PanoramaCartAdapter;
import com.torvirix.appreclib.ActivitySingletonHelper;
import com.torvirix.common.util.ArrayMap;
import com.torvirix.common.widgets.PanoramaBaseAdapter;

public class CartActivity extends BasePanoramaActivity {
    ///
    /// Constants
    ///

    public static final String   MODULE_NAME             = "CartActivity";
    public static final String   ACTION_INSTALL_ALL_APPS = "com.torvirix.apprec.INSTALL_ALL_APPS";
    public static final String   ACTION_INSTALL_SINGLE_APP = "com.torvirix.apprec.INSTALL_SINGLE_APP";

    ///
    /// Constructor
    ///

    public CartActivity() {
        super(MODULE_NAME);
    }

    ///
    /// Activity
    ///

    @Override
    protected void onCreateSafe(Bundle savedInstanceState) {
        // The base class inflates the cart layout here through preInflate, so the panorama lookup
        // must come after this call.
        super.onCreateSafe(savedInstanceState);

        FragmentManager fm;
        Resources       res;
        ArrayMap<PanoramaTabInfo>  amTabInfos;
        PanoramaBaseAdapter        pba;

        fm = getSupportFragmentManager();
        res = getResources();

        setPanorama(this, R.id.panorama);
        amTabInfos = createTabInfos(res);

        pba =  new PanoramaCartAdapter(fm);
        setPanoramAdapter(pba, amTabInfos);
    }

    @Override
    protected void processInvocationArguments(String strAction, Bundle bundleArguments) {
        super.processInvocationArguments(strAction, bundleArguments);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Fragment fragment;

        super.onActivityResult(requestCode, resultCode, data);
        // forward market results to the first tab
        switch (requestCode) {
            case 900:

                // getFragmentIfExists can return null when the first tab has not been created yet,
                // and then the result is dropped.
                fragment = getPanoramaAdapter().getFragmentIfExists(0);
                if(fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
                break;

            case 901:
                fragment = getPanoramaAdapter().getFragmentIfExists(0);
                if(fragment != null) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }


    }

    @Override
    protected void preInflate() {
        // Must run before BaseScreenActivity inflates its content stub, which reads the layout id
        // stored here.
        initialize(R.layout.nui_include_cart_screen);
    }

    @Override
    protected void postInflate() {
    }

    @Override
    public void onStartSafe() {
        super.onStartSafe();

        AnalyticsIds.sendScreenView(this, null);
    }


    @Override
    protected void onResumeFragmentsSafe() {
        super.onResumeFragmentsSafe();

        ActivitySingletonHelper ash;

        ash = (ActivitySingletonHelper) ActivitySingletonHelper.getInstance(ActivitySingletonHelper.class);
        ash.finishIfNotTopmost(this);
    }


    ////
    //// IMPL
    ////

    private ArrayMap<PanoramaTabInfo> createTabInfos(Resources res) {
        // TAB_KEYS and HEADERS_RES_IDS are read as parallel arrays, so the headers array must be
        // at least as long as the keys; every tab gets a null description.
        final String strDescription = null;
        final int    nItemCount = PanoramaCartAdapter.TAB_KEYS.length;
        ArrayMap<PanoramaTabInfo>  amTabInfos;

        amTabInfos = new ArrayMap<>(nItemCount);

        for(int index = 0; index < nItemCount; index++) {
            String strKey = PanoramaCartAdapter.TAB_KEYS[index];
            String strHeader = res.getString(PanoramaCartAdapter.HEADERS_RES_IDS[index]);
            PanoramaTabInfo  ti = new PanoramaTabInfo(strKey, strHeader, strDescription);
            amTabInfos.add(ti);
        }

        return amTabInfos;
    }

    @Override
    public String getScreenNameForServerContext() {
        return "ID_SCREEN_CART";
    }

}
