/*
 * Every position gets a web panorama fragment built from the tag alone, and the position argument
 * is ignored. No tab keys or header resource IDs are supplied, so both getters return null.
 */
package com.torvirix.apprec.model.adapters;

import android.support.v4.app.FragmentManager;

import com.torvirix.apprec.fragments.TabWebPanoramaFragment;
import com.torvirix.common.widgets.PanoramaBaseAdapter;
import com.torvirix.common.widgets.PanoramaBaseFragment;

public class PanoramaWebActivityAdapter extends PanoramaBaseAdapter {

    private static final String MODULE_NAME = "PanoramaWebActivityAdapter";

    public PanoramaWebActivityAdapter(FragmentManager pFragmentManager)
    {
        super(pFragmentManager);
    }

    @Override
    public PanoramaBaseFragment getFragmentInstance(int pIntPosition, String mStrTag) {
        return TabWebPanoramaFragment.newInstance(mStrTag, null, false);
    }

    @Override
    public String[] getTabKeys() {
        return null;
    }

    @Override
    public int[] getTabHeaderResIds() {
        return null;
    }
}
