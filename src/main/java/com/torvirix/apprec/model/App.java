/*
 * Holds the data for one app as public mutable fields; the class adds only a helper that sets both
 * dates and a price check that tells paid apps from free ones.
 */
package com.torvirix.apprec.model;

import android.text.TextUtils;

import com.torvirix.common.model.Icon;

public class App {

	public static String CAT_UNSORTED = "unknown";

	public String name;

	public String packageName;

	public String iconFilename;
	
	public String description;
	
	public String category;

	public String mstrPrice;

	public float rating = 0;

	public String comment;

	public boolean isFavorite;
	
	public boolean isHidden;
	
	public boolean isAddictive;
	
	public int runCount;

	public long createdAt = 0;

	public long updatedAt = 0;

	public int needToUpdateServer;

	public boolean uninstalled;
	
	public boolean viaUs;
	
	public boolean isInstalledLocally;

	public Icon icon;

	public String mstrUrlIcon;
	
	public String mstrServerContext;
	
	public long firstTimeInstalled = 0;

	public int nVersionCode;
	
	public int nApplicationInfoFlags;

	public App() {
		isFavorite = false;
		needToUpdateServer = 0;
		uninstalled = false;
		viaUs = false;
	}

	/**
	 * A null or empty name becomes "", and every other argument is stored as given.
	 * isInstalledLocally always starts false here, while rating, price, icon and the dates stay at
	 * their defaults.
	 */
	public App(String strServerContext,
			String name, String packageName, String iconFilename, 
			String category, String comment, boolean isFavorite, 
			boolean isAddictive, int runCount, 
			boolean uninstalled, boolean viaUs,
			int updateServer, boolean isHidden, 
			long firstTimeInstalled) {
		this.mstrServerContext = strServerContext; 
		if (TextUtils.isEmpty(name)) {
			name = "";
		}	
		this.name = name;
		this.packageName = packageName;
		this.iconFilename = iconFilename;
		this.category = category;
		this.comment = comment;
		this.isFavorite = isFavorite;
		this.isAddictive = isAddictive;
		this.runCount = runCount;
		this.needToUpdateServer = updateServer;
		this.uninstalled = uninstalled;
		this.viaUs = viaUs;
		this.isHidden = isHidden;
		this.isInstalledLocally = false;
		this.firstTimeInstalled = firstTimeInstalled;
	}

	/**
	 * Stores both timestamps as given, with no check on their order.
	 */
	public void setDates(long ca, long ua) {
		createdAt = ca;
		updatedAt = ua;
	}

	/**
	 * Paid means the price is non-empty and not "FREE" in any letter case. For example, null or
	 * "free" gives false, and "1.99" gives true.
	 */
	public boolean getIsPaid() {
		return !TextUtils.isEmpty(mstrPrice) && !mstrPrice.equalsIgnoreCase("FREE");
	}
	
	/**
	 * Same rule as the instance method, applied to a price string passed in.
	 */
	public static boolean getIsPaid(String strPrice) {
		return !TextUtils.isEmpty(strPrice) && !strPrice.equalsIgnoreCase("FREE");
	}	
}
