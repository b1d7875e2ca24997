package com.torvirix.common.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries an app's package name, name and icon URL across a Parcel. Each subclass supplies its
 * own CREATOR and writes its fields after these.
 */
public abstract class AppParcelable implements Parcelable
{
	private String mstrPackageName;
	private String mstrName;
	private String mstrUrlIcon;

	public AppParcelable(String strPackageName, String strName, String strUrlIcon)
	{
		mstrPackageName = strPackageName;
		mstrName = strName;
		mstrUrlIcon = strUrlIcon;
	}

	/**
	 * The read order must match writeToParcel exactly: package name, name, icon URL.
	 */
	protected AppParcelable(Parcel source)
	{
		mstrPackageName = source.readString();
		mstrName = source.readString();
		mstrUrlIcon = source.readString();
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mstrPackageName);
		dest.writeString(mstrName);
		dest.writeString(mstrUrlIcon);
	}

	public String getPackageName()
	{
		return mstrPackageName;
	}

	public String getName()
	{
		return mstrName;
	}

	public String getUrlIcon()
	{
		return mstrUrlIcon;
	}
}
