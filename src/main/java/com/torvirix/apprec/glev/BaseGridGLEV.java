/*
 * Base for list elements that show one row of equal-width child views side by side and bind a list
 * of data items to them. layoutGridChildren builds the row once inside a RelativeLayout, and
 * populateData rebinds it by calling the subclass's setData on each child that has an item. A
 * child can carry a BaseGridElementWrapper tag holding its row index and its position in the row.
 * The active and previous active indexes are plain state for callers, and resetActiveIndex returns
 * both to INVALID_INDEX.
 */
package com.torvirix.apprec.glev;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.torvirix.apprec.activities.BaseActivity;

import java.util.ArrayList;

public abstract class BaseGridGLEV extends BaseGLEV {
	
	public static final int INVALID_INDEX = -1; 
	
	/**
	 * Starting index passed in by the subclass constructor and kept for subclasses.
	 */
	protected int mnstartInd;
	
	/**
	 * Starts as INVALID_INDEX and changes only through the setters or resetActiveIndex.
	 */
	protected int mnActiveElementInd = INVALID_INDEX;
	
	protected int mnPrevActiveElementInd = INVALID_INDEX;
	
	protected ArrayList<?> marElementData;
	
	public BaseGridGLEV(Context context, BaseActivity activity, int resId, int nstartInd) {
		super (context, activity, resId);
		mnstartInd = nstartInd;
	}
	
	public int getActiveElementIndex() {
		return mnActiveElementInd;
	}
	
	public void setActiveElementIndex(int nindex) {
		mnActiveElementInd = nindex;
	}	
	
	public int getPrevActiveElementIndex() {
		return mnPrevActiveElementInd;
	}
	
	public void setPrevActiveElementIndex(int nindex) {
		mnPrevActiveElementInd = nindex;
	}	
	
	public void resetActiveIndex() {
		mnActiveElementInd = INVALID_INDEX;
		mnPrevActiveElementInd = INVALID_INDEX;
	}	

	/**
	 * Each view gets width ncolumnWidth, and each view after the first is placed RIGHT_OF the one
	 * before it with a left margin of nleftMargin. For example, three views of width 100 with
	 * margin 10 start at 0, 110 and 220. vg must be a RelativeLayout, or the cast throws
	 * ClassCastException.
	 */
	public void layoutGridChildren(
						ViewGroup vg, 
						ArrayList<View> arrViews,
						int ncolumnWidth, 
						int nleftMargin) {
		RelativeLayout rl = (RelativeLayout) vg;
		View lastView = null;
		for (int i=0; i < arrViews.size(); ++i) {
			View view = arrViews.get(i);			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ncolumnWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if (i != 0) {
				lp.setMargins(nleftMargin, 0, 0, 0);
				lp.addRule(RelativeLayout.RIGHT_OF, lastView.getId());
			}
			view.setLayoutParams(lp);
			// Ids run 1..n in row order and overwrite any earlier id, which gives the next view's
			// RIGHT_OF rule a fixed anchor.
			int nviewId = i + 1; 
			view.setId(nviewId);			
            rl.addView(view);
			lastView = view; 
		}
	}	
	
	/**
	 * Replaces any tag already on the view; the first value becomes the wrapper's GLEV index and
	 * the second its element index.
	 */
	public void setWrapperAsElementViewTag(int nIndexRow, int nIndexColumn, View view) {
		BaseGridElementWrapper baseGridElementWrapper = new BaseGridElementWrapper(nIndexRow,nIndexColumn);
		view.setTag(baseGridElementWrapper);
	}
	
	/**
	 * Binds the first min(items, children) children and makes the rest INVISIBLE, so they keep
	 * their space in the row. For example, 5 children and 3 items bind children 0-2 and hide 3-4.
	 * A null list counts as zero items, which hides every child.
	 */
	public void populateData(ArrayList<?> arrData, ViewGroup vg) {
		int nmaxData = 0;
		if (arrData != null) {
			nmaxData = arrData.size();
		}		
		
		int nchildren = vg.getChildCount();
		int ncontrolsWithData = Math.min(nmaxData, nchildren); 
		int i;
		for (i=0; i<ncontrolsWithData; ++i) {
			View childView = vg.getChildAt(i);		
			setData(arrData.get(i),childView);
			childView.setVisibility(View.VISIBLE);
		}
		for (; i<nchildren; ++i) {
			View childView = vg.getChildAt(i);
			childView.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Subclasses copy one data item onto one child view; populateData calls this for each child
	 * that gets an item.
	 */
	public abstract void setData(Object data, View view);
	
	/* [BEGIN] Data subclass and methods */	
	public class BaseGridElementWrapper {
		private int mnindexGLEV;
		private int mnindexElement;
		
		/**
		 * setWrapperAsElementViewTag passes the row index here as nindexGLEV and the position
		 * within the row as nindexElement.
		 */
		public BaseGridElementWrapper(int nindexGLEV, int nindexElement) {
			mnindexGLEV = nindexGLEV;
			mnindexElement = nindexElement;
		}
		
		public int getIndexGLEV() {
			return mnindexGLEV;
		}
		
		public int getIndexElement() {
			return mnindexElement;
		}		
	}
	/* [END] Data subclass and methods */
	
	public ArrayList<?> getDataArrList() {
		return marElementData;
	}	
	
}
