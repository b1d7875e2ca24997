/*
 * Adds to the GLEV list adapter one remembered expanded-item index, which callers set, read and
 * reset. It also adds a helper that climbs the view tree from a child view to its list row. Rows
 * are recognised by the Integer position tag that GenericListViewAdapterGLEV.updateView puts on
 * each row view.
 */
package com.torvirix.apprec.model.adapters;

import android.app.Activity;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.AdapterView;

import com.torvirix.common.util.TypedItemContainer;

import java.util.ArrayList;

public class ExpandableGLEVAdapater  extends GenericListViewAdapterGLEV {
  /**
   * Holds -1 (INDEX_SELECTED_GLEV_INVALID) until cacheExpandedGLEVIndex stores a position, and
   * again after resetExpandedGLEVindex.
   */
  private int mnindExpandedGLEV = INDEX_SELECTED_GLEV_INVALID;
  
  public ExpandableGLEVAdapater( Activity       activity, 
                                 AdapterView<?> parent,
                                 ArrayList<TypedItemContainer> arItems, 
                                 int            nViewTypeCount,
                                 SparseIntArray typeMaps) {
    super(activity, parent, arItems, nViewTypeCount, typeMaps);
  }


  /**
   * Walks up the parents until one has an Integer tag and returns that view, or returns null if
   * the top of the tree is reached first. The walk starts at the parent of view, so view itself is
   * never returned.
   */
  public View getElementRootView(View view, int indextOfGLEV) {
    View viewToFind = view;
    View viewParent = null;
    boolean      flag = true;

    while(flag) {
      viewParent = (View) viewToFind.getParent();
      if ((viewParent != null) && !(viewParent.getTag() instanceof Integer)) {
        viewToFind = viewParent;
      } else
        flag = false;
    }

    return viewParent;
  }


  public void cacheExpandedGLEVIndex(int index) {
    mnindExpandedGLEV = index;
  }

  
  public int getExpandedGLEVIndex() {
    return mnindExpandedGLEV;
  }

  
  public void resetExpandedGLEVindex() {
    mnindExpandedGLEV = INDEX_SELECTED_GLEV_INVALID;
  }

}
