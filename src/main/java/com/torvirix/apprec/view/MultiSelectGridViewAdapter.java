package com.torvirix.apprec.view;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Adapter of a multi-select grid. Each position is a MultiSelectGridViewCell of marCells, which
 * holds the item and whether it is selected; subclasses fill marCells and draw the cells.
 */
public abstract class MultiSelectGridViewAdapter<T> extends BaseAdapter {

	protected Context mContext;
	protected ArrayList<MultiSelectGridViewCell<T>> marCells;

	public MultiSelectGridViewAdapter(Context context) {
		mContext = context;
		marCells = new ArrayList<MultiSelectGridViewCell<T>>();
	}

	public ArrayList<MultiSelectGridViewCell<T>> getCells() {
		return marCells;
	}

	/**
	 * @return The selected cells, in grid order.
	 */
	public Collection<MultiSelectGridViewCell<T>> getSelectedCells() {
		ArrayList<MultiSelectGridViewCell<T>> arSelectedCells = new ArrayList<MultiSelectGridViewCell<T>>();
		for (MultiSelectGridViewCell<T> cell : marCells) {
			if (cell.getIsSelected()) {
				arSelectedCells.add(cell);
			}
		}
		return arSelectedCells;
	}

	/**
	 * Toggles the selection of the cell at nPosition. Subclasses also redraw the cell's view when
	 * one is given.
	 */
	public void invertCellSelection(int nPosition, View cellView) {
		marCells.get(nPosition).toggleIsSelected();
	}

	@Override
	public int getCount() {
		return marCells.size();
	}

	/**
	 * @return The cell at nPosition.
	 */
	@Override
	public Object getItem(int nPosition) {
		return marCells.get(nPosition);
	}

	@Override
	public long getItemId(int nPosition) {
		return nPosition;
	}
}
