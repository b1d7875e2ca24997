/*
 * Lets a thread block in getData until another thread stores a non-null value with setData; an
 * interrupt is printed and the wait resumes.
 */
package com.torvirix.common.util;

public class DataReadyBlocker <T> {
	
	private T mData;

	public DataReadyBlocker() {
		mData = null;
	}
	
	public synchronized void setData(T data) {
		mData = data;
		notifyAll();
	}
	
	public synchronized T getData() {
		
		while(mData == null) {
			try {
				wait();
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		
		return mData;
	}

}
