/*
 * Supplies the five tabs of an app details panorama. For each tab index it creates the fragment,
 * and it exposes a key and a header string for each tab. The INDEX_TAB_* constants are positions
 * into TAB_KEYS and HEADERS_RES_IDS, so all three must keep the same order and length.
 */
package com.torvirix.apprec.model.adapters;

import android.support.v4.app.FragmentManager;

import com.torvirix.apprec.R;
import com.torvirix.apprec.fragments.TabAppCommentsFragment;
import com.torvirix.apprec.fragments.TabAppDescriptionFragment;
import com.torvirix.apprec.fragments.TabAppWebFragment;
import com.torvirix.common.widgets.PanoramaBaseAdapter;
import com.torvirix.common.widgets.PanoramaBaseFragment;

public class PanoramaAppAdapter extends PanoramaBaseAdapter {
  private static final String MODULE_NAME = "AppInfoPanoramaAdapter";

  public static final int INDEX_TAB_OVERVIEW = 0;
  public static final int INDEX_TAB_DESCRIPTION = 1;
  public static final int INDEX_TAB_COMMUNITY = 2;
  public static final int INDEX_TAB_RELATED_APPS = 3;
  public static final int INDEX_TAB_COMMENTS = 4;
  
  /**
   * Keys line up by position with the INDEX_TAB_* values, so for example INDEX_TAB_COMMENTS, which
   * is 4, maps to "ID_COMMENTS".
   */
  public static final String[] TAB_KEYS = {"ID_OVERVIEW", "ID_DESCRIPTION", "ID_COMMUNITY", "ID_RELATED", "ID_COMMENTS"};//non-NLS

  /**
   * Headers follow the same order, so index 3 shows label_related_apps.
   */
  public static final int[]  HEADERS_RES_IDS = 
     new int[] {R.string.word_overview,
                R.string.word_description,
                R.string.word_community,
                R.string.label_related_apps,
                R.string.word_comments
                };


  public PanoramaAppAdapter(FragmentManager fm) {super(fm);}


  @Override
  public PanoramaBaseFragment getFragmentInstance(int nIndex, String FRAGMENT_TAG) {
    PanoramaBaseFragment  pbf = null;
    
    switch(nIndex) {
      case INDEX_TAB_OVERVIEW:
        pbf = TabAppWebFragment.newInstance_2(FRAGMENT_TAG, null, false);
        break;
        
      case INDEX_TAB_DESCRIPTION:
        pbf = TabAppDescriptionFragment.newInstance(FRAGMENT_TAG, null, false);
        break;
        
      case INDEX_TAB_COMMUNITY:
        pbf = TabAppWebFragment.newInstance_2(FRAGMENT_TAG, null, false);
        break;
        
      case INDEX_TAB_RELATED_APPS:
        pbf = TabAppWebFragment.newInstance_2(FRAGMENT_TAG, null, false);
        break;
        
      case INDEX_TAB_COMMENTS:
        pbf = TabAppCommentsFragment.newInstance(FRAGMENT_TAG, null, false);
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
