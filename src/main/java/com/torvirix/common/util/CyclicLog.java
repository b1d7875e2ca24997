/*
 * Keeps the most recent 1024 log messages in memory as a ring buffer and also forwards each one to
 * android.util.Log. A single shared instance comes from getInstance. Every d, e, i, v, w and wtf
 * overload formats its message if needed, stores it with add, then returns Log's result. Only the
 * message text is stored, not the tag, level or throwable.
 */
package com.torvirix.common.util;

import android.util.Log;

public class CyclicLog {

	private static final int MAX_LOG_SIZE = 1024;
	/**
	 * Masking with 1023 equals modulo 1024 only because MAX_LOG_SIZE is a power of two; a size
	 * that is not a power of two would break the wrap.
	 */
	private static final int MODULO_AND_MASK = MAX_LOG_SIZE - 1;

	private static final Object sLock = new Object();
	private static CyclicLog sIntance;

	private String[] marEntries;

	private int mnItemCount;
	/**
	 * Counts every overwrite past capacity without wrapping, and readers mask it. While the buffer
	 * is not yet full, it stays 0.
	 */
	private int mnIndexOldest;

	private CyclicLog() {
		marEntries = new String[MAX_LOG_SIZE];
		mnItemCount = 0;
		mnIndexOldest = 0;
	}

	/**
	 * Creation is guarded by sLock, so concurrent first calls get one instance; add and get take
	 * no lock themselves.
	 */
	public static CyclicLog getInstance() {
		synchronized (sLock) {
			if (sIntance == null) {
				sIntance = new CyclicLog();
			}

			return sIntance;
		}
	}

	public void add(String format, Object... args) {
		String strEntry = String.format(format, args);
		add(strEntry);
	}

	public void add(String strEntry) {
		int nIndex;

		// For example, the 1025th entry takes index (0 + 1024) & 1023 = 0 and replaces the first
		// entry. mnIndexOldest then becomes 1, so get(0) reads slot 1.
		if (mnItemCount < MAX_LOG_SIZE) {
			nIndex = mnIndexOldest + mnItemCount++;
		}
		else {
			// Overwrite the oldest entry; the next one becomes the oldest
			nIndex = (mnIndexOldest++ + MAX_LOG_SIZE) & MODULO_AND_MASK;
		}

		marEntries[nIndex] = strEntry;
	}

	// Debug
	public int d(String tag, String msg) {
		add(msg);
		return Log.d(tag, msg);
	}

	public int d(String tag, String msg, Throwable tr) {
		add(msg);
		return Log.d(tag, msg, tr);
	}

	public int d(String tag, String format, Object... args) {
		String msg = String.format(format, args);
		add(msg);
		return Log.d(tag, msg);
	}

	// Error
	public int e(String tag, String msg) {
		add(msg);
		return Log.e(tag, msg);
	}

	public int e(String tag, String msg, Throwable tr) {
		add(msg);
		return Log.e(tag, msg, tr);
	}

	public int e(String tag, String format, Object... args) {
		String msg = String.format(format, args);
		add(msg);
		return Log.e(tag, msg);
	}

	// Information
	public int i(String tag, String msg) {
		add(msg);
		return Log.i(tag, msg);
	}

	public int i(String tag, String msg, Throwable tr) {
		add(msg);
		return Log.i(tag, msg, tr);
	}

	public int i(String tag, String format, Object... args) {
		String msg = String.format(format, args);
		add(msg);
		return Log.i(tag, msg);
	}

	// Verbose
	public int v(String tag, String msg) {
		add(msg);
		return Log.v(tag, msg);
	}

	public int v(String tag, String msg, Throwable tr) {
		add(msg);
		return Log.v(tag, msg, tr);
	}

	public int v(String tag, String format, Object... args) {
		String msg = String.format(format, args);
		add(msg);
		return Log.v(tag, msg);
	}

	// Warning
	public int w(String tag, String msg) {
		add(msg);
		return Log.w(tag, msg);
	}

	public int w(String tag, String msg, Throwable tr) {
		add(msg);
		return Log.w(tag, msg, tr);
	}

	public int w(String tag, String format, Object... args) {
		String msg = String.format(format, args);
		add(msg);
		return Log.w(tag, msg);
	}

	// What a Terrible Failure
	public int wtf(String tag, String msg) {
		add(msg);
		return Log.wtf(tag, msg);
	}

	public int wtf(String tag, String msg, Throwable tr) {
		add(msg);
		return Log.wtf(tag, msg, tr);
	}

	public int wtf(String tag, String format, Object... args) {
		String msg = String.format(format, args);
		add(msg);
		return Log.wtf(tag, msg);
	}

	/**
	 * Resets both counters only; the stored strings stay in the array until later adds overwrite
	 * them.
	 */
	public void clear() {
		mnItemCount = 0;
		mnIndexOldest = 0;
	}

	public int getItemCount() {
		return mnItemCount;
	}

	/**
	 * nIndex counts from the oldest entry, from 0 to getItemCount() - 1. Before the buffer fills,
	 * mnIndexOldest is 0, so no masking is needed.
	 */
	public String get(int nIndex) {
		int nIndexActual;

		if (mnItemCount < MAX_LOG_SIZE) {
			nIndexActual = mnIndexOldest + nIndex;
		}
		else {
			nIndexActual = (mnIndexOldest + nIndex) & MODULO_AND_MASK;
		}

		return marEntries[nIndexActual];
	}

}
