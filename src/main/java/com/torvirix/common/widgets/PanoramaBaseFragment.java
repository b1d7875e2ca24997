package com.torvirix.common.widgets;

import android.os.Bundle;

import com.torvirix.apprec.fragments.BaseFragment;

/*
 * ************************************************************
 * A fragment for an object in a list of {@link PanoramaTabInfo} objects.
 * ************************************************************
 */
public abstract class PanoramaBaseFragment extends BaseFragment
{
    // =================================================================================================================
    // Constants

    public static final  int INVALID_INDEX  = -1;

    // =================================================================================================================
    // Data members

    private  int      mnTabIndex = INVALID_INDEX;

    // =================================================================================================================
    // Class lifecycle methods

    /**
     * @param bundleArguments - fragment arguments
     */
    protected void   processInvocationArguments(Bundle bundleArguments)
    {
        super.processInvocationArguments(bundleArguments);

        // bundleArguments must be non-null. Without an "_index" entry, getInt() yields 0, not
        // INVALID_INDEX.
        mnTabIndex = bundleArguments.getInt("_index");
   }

    /**
     * Called by PanoramaBaseAdapter when the pager reuses this fragment instead of creating it.
     * The default does nothing.
     */
    public void    onInvalidated()
    {
    }

    /**
     * @return the fragment tab index
     */
    public int   getTabIndex()
    {
        // Stays INVALID_INDEX until processInvocationArguments() has run.
        return mnTabIndex;
    }



}
