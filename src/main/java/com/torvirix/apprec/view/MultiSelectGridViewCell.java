package com.torvirix.apprec.view;

/**
 * One cell of a multi-select grid: its index in the grid, whether it is selected, and its item.
 */
public class MultiSelectGridViewCell<T> {

	private int mnIndex;
	private boolean mbIsSelected;
	private T mItem;

	public MultiSelectGridViewCell(int nIndex, boolean bIsSelected, T item) {
		mnIndex = nIndex;
		mbIsSelected = bIsSelected;
		mItem = item;
	}

	public T getItem() {
		return mItem;
	}

	public boolean getIsSelected() {
		return mbIsSelected;
	}

	public void setIsSelected(boolean bIsSelected) {
		mbIsSelected = bIsSelected;
	}

	public void toggleIsSelected() {
		mbIsSelected = !mbIsSelected;
	}
}
