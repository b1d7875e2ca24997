package com.torvirix.common.model;

import android.graphics.drawable.Drawable;

/**
 * An Icon represents a visual asset of a drawing.
 */
public interface Icon {
	/**
	 * Receives the Icon once it is ready.
	 */
	public interface OnReadyListener {
		public void onReady(Icon icon);
	}
	
	// Gets the Drawable
	public Drawable getDrawable();
	
	// Gets the URL requested for this Icon
	public String getUrlRequested();
}
