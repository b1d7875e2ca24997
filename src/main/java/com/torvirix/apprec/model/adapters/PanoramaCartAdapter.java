/*
 * Supplies the single "my cart" tab of a panorama. Index 0 creates a TabCartFragment with the
 * given tag, and the key and header arrays each hold one entry at that index. Any other index
 * gives null.
 */
package com.torvirix.apprec.model.adapters;

import android.support.v4.app.FragmentManager;

import com.torvirix.apprec.R;
import com.torvirix.apprec.fragments.TabCartFragment;
import com.torvirix.common.widgets.PanoramaBaseAdapter;
import com.torvirix.common.widgets.PanoramaBaseFragment;

public class PanoramaCartAdapter extends PanoramaBaseAdapter {
  private static final String MODULE_NAME = "PanoramaCartAdapter";

  public static final int INDEX_TAB_CART                = 0;

  public static final String[] TAB_KEYS 
    = new String[] {"ID_CART"   //non-NLS
                    }; 

  public static final int[]  HEADERS_RES_IDS 
    = new int[] {R.string.title_cart_mine
                 };


  public PanoramaCartAdapter(FragmentManager fm) {super(fm);}


  @Override
  public PanoramaBaseFragment getFragmentInstance(int nIndex, String FRAGMENT_TAG) {
    PanoramaBaseFragment  pbf = null;
    
    switch(nIndex) {
      case INDEX_TAB_CART:
        pbf = TabCartFragment.newInstance(FRAGMENT_TAG);
        break;
        
      default:
        break;
    }
    
    return pbf;
  }


  /**
   * Returns the shared static array, so a caller that changes it changes the tab keys for every
   * instance.
   */
  @Override public String[] getTabKeys() {
    return TAB_KEYS;
  }


  @Override public int[] getTabHeaderResIds() {
    return HEADERS_RES_IDS;
  }

}
