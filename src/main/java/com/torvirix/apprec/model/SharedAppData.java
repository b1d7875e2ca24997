/*
 * Holds one app's package name, display name, icon URL and icon Drawable exactly as given to the
 * constructor; none of them is checked for null.
 */
package com.torvirix.apprec.model;

import android.graphics.drawable.Drawable;

public class SharedAppData {
	private String mstrPackageName;
	private String mstrAppName;
	private String mstrAppIconUrl;
	private Drawable mdrwAppIcon;
	
	public SharedAppData(
			String strPackageName,
			String strAppName,
			String strAppIconUrl,
			Drawable drwAppIcon) {
		mstrPackageName = strPackageName;
		mstrAppName = strAppName;
		mstrAppIconUrl =  strAppIconUrl;
		mdrwAppIcon = drwAppIcon;
	}
	
	public String getPackageName() { return mstrPackageName; }
	public String getAppName() { return mstrAppName; }
	public String getAppIconUrl() { return mstrAppIconUrl; }
	public Drawable getAppIcon() { return mdrwAppIcon; }
	/**
	 * The only mutable field, so the Drawable can be supplied or swapped after construction while
	 * the URL stays fixed.
	 */
	public void setAppIcon(Drawable drwAppIcon) { mdrwAppIcon = drwAppIcon; }
}
