package com.torvirix.apprec.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.GridView;

/**
 * GridView whose items are checked and unchecked by clicks. A click toggles the item's checked
 * state before the OnItemClickListener hears of it; isItemCheckedTorvirix() reads the state.
 */
public class MultiSelectGridView extends GridView {

	private SparseBooleanArray marCheckedPositions = new SparseBooleanArray();

	public MultiSelectGridView(Context context) {
		super(context);
	}

	public MultiSelectGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiSelectGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean performItemClick(View view, int nPosition, long nId) {
		marCheckedPositions.put(nPosition, !marCheckedPositions.get(nPosition));
		return super.performItemClick(view, nPosition, nId);
	}

	public boolean isItemCheckedTorvirix(int nPosition) {
		return marCheckedPositions.get(nPosition);
	}
}
