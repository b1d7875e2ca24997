/*
 * Records the sizes of a fixed number of consecutive arrays that are treated as one flat sequence,
 * so callers can count how many items lie before or after a given array.
 */
package com.torvirix.common.util;

public class ChainedArrays {
	
	// DATA ----------------------------
	private int[] marArraySizes;

	// INITIALIZATION ------------------
	public ChainedArrays(int nArrayCount) {
		marArraySizes = new int[nArrayCount];
	}

	// METHODS -------------------------
	public void setArraySize(int nIndex, int nSize) {
		marArraySizes[nIndex] = nSize;
	}
	
	public void incrementArraySize(int nIndex) {
		marArraySizes[nIndex]++;
	}
	
	public void decrementArraySize(int nIndex) {
		marArraySizes[nIndex]--;
	}

	public int getArraySize(int nIndex) {
		return marArraySizes[nIndex];
	}
	
	/**
	 * Sums the sizes of arrays 0 to nIndex-1, which gives the flat offset of the first item in
	 * array nIndex. For sizes {3, 5, 2}, index 2 gives 8, and getItemsAfterCount(0) gives 7.
	 */
	public int getItemsBeforeCount(int nIndex) {
		int nItemCount = 0;
		
		for (int i = 0; i < nIndex; i++) {
			nItemCount += marArraySizes[i];
		}
		
		return nItemCount;
	}
	
	public int getItemsAfterCount(int nIndex) {
		int nItemCount = 0;

		final int nArraysCount = marArraySizes.length;
		for(int i = (nIndex + 1); i < nArraysCount; i++) {
			nItemCount += marArraySizes[i]; 
		}
		
		return nItemCount;
	}
	
}
