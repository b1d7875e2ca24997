/*
 * Serves one PanoramaBaseFragment page for each entry of a tab-info ArrayMap. getCount and getItem
 * read the map given to setTabInfos, and getItem asks the subclass factory getFragmentInstance for
 * the fragment at each position, then stores that position in the fragment's arguments.
 * instantiateItem and getItem share the mbInvalidateFragment flag, so a fragment handed back by
 * the superclass without a fresh getItem call receives onInvalidated(). displayCountsInHeaders
 * rewrites tab header texts using the subclass's key and string-resource arrays, then has the
 * PanoramaView rebuild its header strip. Tab infos must be set before the pager asks for items.
 */
package com.torvirix.common.widgets;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.torvirix.apprec.model.PanoramaTabInfo;
import com.torvirix.common.util.ArrayMap;
import com.torvirix.common.util.TiLog;

/*
 * ************************************************************
 * Base Panorama Adapter.
 * ************************************************************
 */
public abstract class PanoramaBaseAdapter extends FragmentStatePagerAdapter
{

    /*
     * Constants
     */
    private static final String MODULE_NAME                 = "PanoramaBaseAdapter";
    /**
     * Bitmask passed to every TiLog.p call in this adapter.
     */
    private static final int LOG_BITMASK                    = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

    /*
     * Data
     */
    private ArrayMap<PanoramaTabInfo>   mamTabInfos;
    /**
     * Set to true by instantiateItem just before the superclass call, and cleared by getItem when
     * a new fragment is built. It is only meaningful for the span of that one call.
     */
    private boolean                     mbInvalidateFragment;


    //------------------------------------------------------------------------------------------------------------------
    // Class lifecycle methods

    /*
     * ************************************************************
     * Constructor
     * ************************************************************
     */
    public PanoramaBaseAdapter(FragmentManager fm)
    {
        // No tab infos are set here, so getCount returns 0 until setTabInfos supplies a map.
        super(fm);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Adapter interface implementation - getters/setters

    /*
     * ************************************************************
     * setTabInfos()
     * ************************************************************
     */
    /**
     * @param amTabInfos - fragment data
     */
    public void setTabInfos(ArrayMap<PanoramaTabInfo> amTabInfos)
    {
        // A null map is logged as a count of 0, which is what getCount then reports.
        int nItemCount = (amTabInfos != null) ? amTabInfos.size() : 0;
        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "setTabInfos(): ENTER nItemCount=%d", nItemCount);

        // The map is kept as given and read directly by getCount, getItem and
        // displayCountsInHeaders. The visible headers stay unchanged until
        // PanoramaView.notifyHeadersChanged rebuilds them from this map.
        mamTabInfos = amTabInfos;
    }

    /*
     * ************************************************************
     * getTabInfos()
     * ************************************************************
     */
    /**
     * @return - fragment data
     */
    public ArrayMap<PanoramaTabInfo> getTabInfos()
    {
        int nItemCount = (mamTabInfos != null) ? mamTabInfos.size() : 0;
        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "getTabInfos(): ENTER nItemCount=%d", nItemCount);

        // PanoramaView reads this map to build headers, look up a key's index and name the active
        // tab.
        return mamTabInfos;
    }


    //------------------------------------------------------------------------------------------------------------------
    // Adapter interface implementation - abstract methods

    /*
     * ************************************************************
     * getCount()
     * ************************************************************
     */
    @Override
    public int getCount()
    {
        // The page count is the number of tab infos, and 0 when none are set, so an empty or
        // missing map shows no pages.
        return (mamTabInfos != null) ? mamTabInfos.size() : 0;
    }


    /*
     * ************************************************************
     * getTabKeys()
     *
     *    Pages management methods
     * ************************************************************
     */
    public abstract String[] getTabKeys();

    /*
     * ************************************************************
     * getTabHeaderResIds()
     * ************************************************************
     */
    public abstract int[] getTabHeaderResIds();

    /*
     * ************************************************************
     * getFragmentInstance()
     *
     *    Fragment 'factory' - to be implemented by the business class
     * ************************************************************
     */
    /**
     * @param nPosition - fragment position (tab index)
     * @param strTabKey - tab id
     * @return - the relevant fragment
     */
    public abstract PanoramaBaseFragment getFragmentInstance(int nPosition, String strTabKey);


    //------------------------------------------------------------------------------------------------------------------
    // Adapter interface implementation

    @Override public Object     instantiateItem(ViewGroup container, int position)
    {
        // Returns the fragment for a position. It reuses whatever the superclass already holds, or
        // builds one through getItem.
        TiLog.p(LOG_BITMASK,
                TiLog.D,
                MODULE_NAME,
                "instantiateItem(): ENTER position=%d",
                position);

        //--------------------------------------------------------------------------------------------------------------
        // getItem() clears the flag, so onInvalidated() is only called for fragments that were not newly created.

        mbInvalidateFragment = true;
        // This call may reach getItem. If it does, the flag ends up false and the new fragment is
        // not invalidated.
        PanoramaBaseFragment fragment = (PanoramaBaseFragment)super.instantiateItem(container, position);
        if (fragment != null && mbInvalidateFragment)
        {
            // Reached only for a fragment returned without going through getItem in this call,
            // giving it a chance to refresh its content.
            fragment.onInvalidated();
        }

        return fragment;
    }

    @Override public Fragment   getItem(int nPosition)
    {
        // Called when a page needs a new fragment, typically from the superclass during
        // instantiateItem.
        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "getItem(): ENTER position=%d", nPosition);

        // Marks this fragment as newly created, so instantiateItem skips onInvalidated for it.
        mbInvalidateFragment = false;
        PanoramaBaseFragment   pbfa = null;

        // Requires tab infos to be set and nPosition to be within their range. The entry at
        // nPosition supplies the key that is handed to the subclass factory along with the
        // position.
        if (pbfa == null)
        {
            //----------------------------------------------------------------------------------------------------------
            // Get the PanoramaTabInfo.

            PanoramaTabInfo pti = mamTabInfos.get(nPosition);

            //----------------------------------------------------------------------------------------------------------
            // Get the fragment key.

            String   strTabKey = pti.getKey();

            //----------------------------------------------------------------------------------------------------------
            // Create fragment instance.

            pbfa = getFragmentInstance(nPosition, strTabKey);

            //----------------------------------------------------------------------------------------------------------
            // Store the fragment index into the arguments.

            Bundle   bundleArguments = pbfa.getArguments();
            // The factory may return a fragment with no arguments yet, so a new Bundle is made.
            // Existing arguments are kept, and only "_index" is added or overwritten.
            if (bundleArguments == null)
            {
                bundleArguments = new Bundle();
            }
            // PanoramaBaseFragment reads "_index" in processInvocationArguments into its tab
            // index, which getTabIndex then returns.
            bundleArguments.putInt("_index", nPosition);
            // Resetting the Bundle covers the case where a new one was created above.
            pbfa.setArguments(bundleArguments);
        }

        // The returned fragment's arguments always carry its page position.
        return pbfa;
    }

    /*
     * ************************************************************
     * getFragmentIfExists()
     *
     *    User interface
     * ************************************************************
     */
    public Fragment getFragmentIfExists(int nPosition)
    {
        // Looks in the inherited fragment list. Returns null when that list is absent or the
        // position is not below its size, so PanoramaView.getItemAt may return null for pages not
        // yet instantiated.
        return (mFragments != null && nPosition < mFragments.size()) ? mFragments.get(nPosition) : null;
    }

    /*
     * ************************************************************
     * getCurrentPrimaryFragment
     *
     *    Getters/Setter
     * ************************************************************
     */
    public Fragment getCurrentPrimaryFragment()
    {
        // Returns the inherited current primary item, whatever the superclass last recorded as the
        // primary page.
        return mCurrentPrimaryItem;
    }

    /*
     * ************************************************************
     * displayCountsInHeaders()
     *
     *    Controllers
     * ************************************************************
     */
    /**
     * @param res        - resources class
     * @param ptPager    - the panorama view
     * @param arIndices  - tab indices vector
     * @param arCounts   - item counts vector
     */
    public void displayCountsInHeaders(Resources res, PanoramaView ptPager, int[] arIndices, int[] arCounts)
    {
        // getTabKeys and getTabHeaderResIds are indexed by the same tab index. arIndices and
        // arCounts are parallel, so arCounts[i] belongs to tab arIndices[i].
        String[]                   arTabKeys        = getTabKeys();
        int[]                      arTabHeaderResIds = getTabHeaderResIds();

        for (int i = 0; i < arIndices.length; i++)
        {
            //----------------------------------------------------------------------------------------------------------
            // Compute the header title.

            int     nIndex       = arIndices[i];
            String  strKey       = arTabKeys[nIndex];
            int     nHeaderResId = arTabHeaderResIds[nIndex];
            // For example, arIndices {2} with arCounts {5}, where resource arTabHeaderResIds[2]
            // reads "Apps", sets the header of tab arTabKeys[2] to "5 Apps".
            String  strHeader    = String.format("%d %s", arCounts[i], res.getString(nHeaderResId));

            //----------------------------------------------------------------------------------------------------------
            // Set the title in the Panorama TabInfo.

            PanoramaTabInfo   pti = mamTabInfos.get(strKey);
            // The tab info is looked up by key, not by position, so every key named through
            // arIndices must be present in the current tab-info map.
            pti.setHeader(strHeader);
        }

        //--------------------------------------------------------------------------------------------------------------
        // Notify headers changes for the panorama to get updated with new titles.

        ptPager.notifyHeadersChanged();
    }


}
