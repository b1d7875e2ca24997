/*
 * Supplies the four panorama tabs of the user's own profile: an overview fragment and three list
 * fragments. The INDEX_TAB_* values are positions into TAB_KEYS and HEADERS_RES_IDS, so all three
 * must keep the same order and length.
 */
package com.torvirix.apprec.model.adapters;

import android.support.v4.app.FragmentManager;

import com.torvirix.apprec.R;
import com.torvirix.apprec.fragments.TabUserMeListWebFragment;
import com.torvirix.apprec.fragments.TabUserMeOverviewFragment;
import com.torvirix.common.widgets.PanoramaBaseAdapter;
import com.torvirix.common.widgets.PanoramaBaseFragment;

public class PanoramaUserMeAdapter extends PanoramaBaseAdapter {
  private static final String MODULE_NAME = "PanoramaUserMeAdapter";

  public static final int INDEX_TAB_OVERVIEW  = 0;
  public static final int INDEX_TAB_FOLLOWING = 1;
  public static final int INDEX_TAB_FOLLOWERS = 2;
  public static final int INDEX_TAB_THANKERS  = 3;
  
  /**
   * The order must match INDEX_TAB_*, so index 3 (INDEX_TAB_THANKERS) pairs "ID_THANKERS" with
   * word_thanks.
   */
  public static final String[] TAB_KEYS 
    = new String[] {"ID_OVERVIEW",        //non-NLS
                    "ID_FOLLOWING",       //non-NLS
                    "ID_FOLLOWERS",       //non-NLS
                    "ID_THANKERS"};       //non-NLS

  public static final int[]  HEADERS_RES_IDS 
    = new int[] {R.string.word_myprof,
                 R.string.word_following,
                 R.string.word_followers,
                 R.string.word_thanks};


  public PanoramaUserMeAdapter(FragmentManager fm) {super(fm);}


  @Override
  public PanoramaBaseFragment getFragmentInstance(int nIndex, String FRAGMENT_TAG) {
    PanoramaBaseFragment  pbf = null;
    
    switch(nIndex) {
      case INDEX_TAB_OVERVIEW:
        pbf = TabUserMeOverviewFragment.newInstance(FRAGMENT_TAG, null, false);
        break;
        
      case INDEX_TAB_FOLLOWING:
        pbf = TabUserMeListWebFragment.newInstance(FRAGMENT_TAG, null, false);
        break;
        
      case INDEX_TAB_FOLLOWERS:
        pbf = TabUserMeListWebFragment.newInstance(FRAGMENT_TAG, null, false);
        break;
        
      case INDEX_TAB_THANKERS:
        pbf = TabUserMeListWebFragment.newInstance(FRAGMENT_TAG, null, false);
        break;
        
      default:
        break;
    }
    
    return pbf;
  }


  /**
   * Returns the shared static array itself, not a copy.
   */
  @Override public String[] getTabKeys() {
    return TAB_KEYS;
  }


  @Override public int[] getTabHeaderResIds() {
    return HEADERS_RES_IDS;
  }

}
