/*
 * Supplies three panorama tabs for a user peer screen. Parallel arrays give each tab a key and a
 * header string resource, and the INDEX_TAB_* constants index both arrays and the switch that
 * builds each tab's fragment.
 */
package com.torvirix.apprec.model.adapters;

import android.support.v4.app.FragmentManager;

import com.torvirix.apprec.R;
import com.torvirix.apprec.fragments.TabUserPeerTimelineFragment;
import com.torvirix.apprec.fragments.TabUserPeerWebFragment;
import com.torvirix.common.widgets.PanoramaBaseAdapter;
import com.torvirix.common.widgets.PanoramaBaseFragment;

public class PanoramaUserPeerAdapter extends PanoramaBaseAdapter {
    private static final String MODULE_NAME = "PanoramaUserPeerAdapter";
    /**
     * Keys, header IDs and INDEX_TAB_* constants share one ordering. For example, index 2 maps to
     * "ID_TIMELINE", R.string.label_recent_apps and the timeline fragment, so reordering one array
     * means reordering all of them.
     */
    public static final String[] TAB_KEYS = { "ID_OVERVIEW", "ID_APPS", "ID_TIMELINE" };
    public static final int[] HEADERS_RES_IDS = { R.string.word_overview, R.string.word_apps, R.string.label_recent_apps };
    public static final int INDEX_TAB_OVERVIEW = 0;
    public static final int INDEX_TAB_APPS = 1;
    public static final int INDEX_TAB_TIMELINE = 2;

    public PanoramaUserPeerAdapter(FragmentManager pFragmentManager)
    {
        super(pFragmentManager);
    }

    /**
     * Builds the fragment for a tab position and passes the tag through. The overview and apps
     * positions both get a web fragment with identical arguments, and the timeline position gets a
     * timeline fragment. Any position outside 0..2 matches no case and returns null.
     */
    public PanoramaBaseFragment getFragmentInstance(int pIntPosition, String pStrTag)
    {
        PanoramaBaseFragment fragmentInstance = null;
        switch (pIntPosition) {
            case INDEX_TAB_OVERVIEW:
                fragmentInstance = TabUserPeerWebFragment.newInstance_2(pStrTag, null, false);
                break;
            case INDEX_TAB_APPS:
                fragmentInstance = TabUserPeerWebFragment.newInstance_2(pStrTag, null, false);
                break;
            case INDEX_TAB_TIMELINE:
                fragmentInstance = TabUserPeerTimelineFragment.newInstance(pStrTag, null, false);
                break;
        }
        return fragmentInstance;
    }

    @Override
    public String[] getTabKeys() {
        return TAB_KEYS;
    }

    @Override
    public int[] getTabHeaderResIds() {
        return HEADERS_RES_IDS;
    }



}
