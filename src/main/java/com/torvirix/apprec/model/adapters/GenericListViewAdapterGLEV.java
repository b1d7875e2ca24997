/*
 * Drives a list whose rows are different kinds of BaseGLEV items, each wrapped in a
 * TypedItemContainer in the inherited item list. The parent adapter class decides when a view is
 * created or recycled. createNewView asks the row's BaseGLEV to inflate its own view, and
 * updateView tags that view with its position and lets the BaseGLEV fill it. indexOfGLEV
 * translates a caller's type through the SparseIntArray given at construction to find where an
 * item of that type sits.
 */
package com.torvirix.apprec.model.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.torvirix.apprec.glev.BaseGLEV;
import com.torvirix.common.util.HeterogeneousGroupsAdapter;
import com.torvirix.common.util.TypedItemContainer;

import java.util.ArrayList;

// マッピングテイブルの設定必須!!
public class GenericListViewAdapterGLEV extends HeterogeneousGroupsAdapter {
  protected    Activity     mActivity;
  private      AdapterView<?> mparent;
  private SparseIntArray      mtypeMappingHashMap;
  /**
   * Holds -1, which subclasses use to mean that no item is selected or expanded.
   */
  public static int            INDEX_SELECTED_GLEV_INVALID = -1;


  public GenericListViewAdapterGLEV( Activity       activity, 
                            AdapterView<?> parent,
                            ArrayList<TypedItemContainer> arItems, 
                            int            typeCount,
                            SparseIntArray typeMaps) {
    super(parent, arItems, typeCount);
    mActivity = activity;
    mparent = parent;
    mtypeMappingHashMap = typeMaps;
  }


  @Override
  protected View createNewView(int type, int position) {
    View                  view = null;
    BaseGLEV              bg;
    TypedItemContainer    tc;
    LayoutInflater 
    inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    
    tc = (TypedItemContainer)marItems.get(position);
    bg = (BaseGLEV)tc.getItem();
    view = bg.getView(inflater, mparent);

    return view;
  }

  
  @Override
  protected void updateView(int type, int position, View convertView, ViewGroup parent) {
    TypedItemContainer          tic;
    tic = (TypedItemContainer)marItems.get(position);
    // The Integer position tag marks this view as a row root.
    // ExpandableGLEVAdapater.getElementRootView stops its upward walk at the first view tagged
    // this way.
    convertView.setTag(Integer.valueOf(position));
    BaseGLEV bg = (BaseGLEV)tic.getItem();
    bg.updateView(position, convertView);
  }

  
  public BaseGLEV getBaseGLEV(int position) {
    TypedItemContainer    tic;
    tic = (TypedItemContainer)getItem(position);
    BaseGLEV bg = (BaseGLEV) tic.getItem();
    
    return bg;
  }
  
  
  /**
   * Maps type to a container type, then searches for an item whose getType equals it. With a map
   * {5→2}, indexOfGLEV(5) looks for the item of container type 2. A type missing from the map
   * reads as 0, as SparseIntArray.get does, so the search is then for type 0.
   */
  public int indexOfGLEV(int type) {
    MatchPredicate<Integer> predicate;
    predicate = new MatchPredicate<Integer>() {
      @Override
      public boolean matches(TypedItemContainer o, Integer cond) {
        return (o.getType() == cond.intValue());
      }
    };

    int objRealType = mtypeMappingHashMap.get(type);
    int index = indexOf(predicate, Integer.valueOf(objRealType));
    
    return index;
  }
  
  @Override
  public boolean  areAllItemsEnabled () {return false;}


  /**
   * No row is ever enabled, so the list itself does not treat any row as clickable or selectable.
   */
  @Override
  public boolean  isEnabled (int position) {return false;}


}
