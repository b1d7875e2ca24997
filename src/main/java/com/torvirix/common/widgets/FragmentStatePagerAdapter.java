/*
 * Follows the PagerAdapter update cycle: between startUpdate and finishUpdate the pager calls
 * instantiateItem and destroyItem, which queue adds and removes in one transaction begun on first
 * need, and finishUpdate commits and runs it at once. mFragments and mSavedState are indexed by
 * position and padded with nulls, so a position may hold a live fragment, a saved state, both, or
 * neither. setPrimaryItem keeps the menu of the current page visible and hides the others.
 * saveState and restoreState carry both lists through the host's state bundle.
 */
package com.torvirix.common.widgets;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.torvirix.common.util.TiLog;

import java.util.ArrayList;

/*
 * ************************************************************
 * Pager adapter whose pages are fragments. A page that leaves the pager is removed and its
 * fragment state is kept, so the fragment made again for that position starts from it. The
 * fragments in the pager are kept by position in mFragments.
 * ************************************************************
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter
{
    private static final String MODULE_NAME = "FragmentStatePagerAdapter";
    private static final int LOG_BITMASK = TiLog.BITMASK_PERSIST_ALL_EXCEPT_VERBOSE;

    private static final String STATE_KEY_SAVED_STATES = "states";
    /**
     * Each live fragment is stored under this prefix plus its position, e.g. "f2" for position 2;
     * restoreState parses the number after the prefix.
     */
    private static final String STATE_KEY_FRAGMENT_PREFIX = "f";

    private final FragmentManager               mFragmentManager;
    /**
     * Non-null only from the first add or remove of an update until finishUpdate, so all changes
     * of one update commit together.
     */
    private FragmentTransaction                 mCurTransaction;

    /**
     * Filled by destroyItem and emptied only by restoreState; instantiateItem reads an entry but
     * leaves it in place.
     */
    private ArrayList<Fragment.SavedState>      mSavedState = new ArrayList<Fragment.SavedState>();
    protected ArrayList<Fragment>               mFragments = new ArrayList<Fragment>();
    protected Fragment                          mCurrentPrimaryItem;

    public FragmentStatePagerAdapter(FragmentManager fm)
    {
        mFragmentManager = fm;
    }

    /**
     * @return A new fragment for the page at nPosition.
     */
    public abstract Fragment getItem(int nPosition);

    @Override
    public void startUpdate(ViewGroup container)
    {
    }

    @Override
    public Object instantiateItem(ViewGroup container, int nPosition)
    {
        // The fragment already in the pager for this position is handed back as it is.
        if (mFragments.size() > nPosition)
        {
            Fragment fragment = mFragments.get(nPosition);
            if (fragment != null)
            {
                return fragment;
            }
        }

        // The transaction is begun only when a fragment must be added, so returning an existing
        // fragment queues nothing.
        if (mCurTransaction == null)
        {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        Fragment fragment = getItem(nPosition);
        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "instantiateItem(): adding position=%d", nPosition);
        // A saved state exists only for a position destroyed earlier, and it must be set before
        // the transaction adds the fragment.
        if (mSavedState.size() > nPosition)
        {
            Fragment.SavedState fss = mSavedState.get(nPosition);
            if (fss != null)
            {
                fragment.setInitialSavedState(fss);
            }
        }
        // Pads with nulls so set() is valid, e.g. size 1 and position 3 appends nulls at indexes
        // 1, 2 and 3.
        while (mFragments.size() <= nPosition)
        {
            mFragments.add(null);
        }
        // Only the primary page shows its menu.
        fragment.setMenuVisibility(false);
        mFragments.set(nPosition, fragment);
        // The add is only queued; it takes effect when finishUpdate commits and executes the
        // transaction.
        mCurTransaction.add(container.getId(), fragment);

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int nPosition, Object object)
    {
        Fragment fragment = (Fragment)object;

        if (mCurTransaction == null)
        {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        TiLog.p(LOG_BITMASK, TiLog.D, MODULE_NAME, "destroyItem(): removing position=%d", nPosition);
        while (mSavedState.size() <= nPosition)
        {
            mSavedState.add(null);
        }
        // The state is taken before the remove is queued, so the next instantiateItem for this
        // position can restore it.
        mSavedState.set(nPosition, mFragmentManager.saveFragmentInstanceState(fragment));
        // Expects mFragments to reach nPosition already, as it does for any position
        // instantiateItem filled; the cleared slot makes the next instantiateItem build a new
        // fragment.
        mFragments.set(nPosition, null);

        mCurTransaction.remove(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int nPosition, Object object)
    {
        Fragment fragment = (Fragment)object;
        // Acts only on a change: the old page loses its menu, and a null object just hides the old
        // one.
        if (fragment != mCurrentPrimaryItem)
        {
            if (mCurrentPrimaryItem != null)
            {
                mCurrentPrimaryItem.setMenuVisibility(false);
            }
            if (fragment != null)
            {
                fragment.setMenuVisibility(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container)
    {
        if (mCurTransaction != null)
        {
            // Commits even after the host has saved its state, and executePendingTransactions runs
            // the adds and removes at once instead of later.
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // A page matches its view only by identity with the fragment's root view.
        return ((Fragment)object).getView() == view;
    }

    @Override
    public Parcelable saveState()
    {
        Bundle state = null;
        // The bundle is made only when needed, so null comes back when there are neither saved
        // states nor live fragments.
        if (mSavedState.size() > 0)
        {
            state = new Bundle();
            Fragment.SavedState[] arSavedStates = new Fragment.SavedState[mSavedState.size()];
            mSavedState.toArray(arSavedStates);
            state.putParcelableArray(STATE_KEY_SAVED_STATES, arSavedStates);
        }
        for (int i = 0; i < mFragments.size(); i++)
        {
            Fragment fragment = mFragments.get(i);
            if (fragment != null)
            {
                if (state == null)
                {
                    state = new Bundle();
                }
                mFragmentManager.putFragment(state, STATE_KEY_FRAGMENT_PREFIX + i, fragment);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader)
    {
        if (state != null)
        {
            Bundle bundle = (Bundle)state;
            // Needed so the Fragment.SavedState entries can be unparcelled with this app's
            // classes.
            bundle.setClassLoader(loader);
            Parcelable[] arSavedStates = bundle.getParcelableArray(STATE_KEY_SAVED_STATES);
            // Both lists are replaced, not merged with the current ones.
            mSavedState.clear();
            mFragments.clear();
            if (arSavedStates != null)
            {
                for (int i = 0; i < arSavedStates.length; i++)
                {
                    mSavedState.add((Fragment.SavedState)arSavedStates[i]);
                }
            }
            for (String strKey : bundle.keySet())
            {
                // The saved-states key does not start with the prefix, so only fragment keys reach
                // parseInt.
                if (strKey.startsWith(STATE_KEY_FRAGMENT_PREFIX))
                {
                    int nIndex = Integer.parseInt(strKey.substring(STATE_KEY_FRAGMENT_PREFIX.length()));
                    Fragment fragment = mFragmentManager.getFragment(bundle, strKey);
                    // If the manager returns no fragment, the slot stays null and instantiateItem
                    // later builds a new one from any saved state.
                    if (fragment != null)
                    {
                        while (mFragments.size() <= nIndex)
                        {
                            mFragments.add(null);
                        }
                        // Restored fragments start with hidden menus until setPrimaryItem picks
                        // the current one.
                        fragment.setMenuVisibility(false);
                        mFragments.set(nIndex, fragment);
                    }
                }
            }
        }
    }
}
