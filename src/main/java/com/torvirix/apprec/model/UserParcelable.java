/*
 * Carries a user's id, nickname, avatar URL and Facebook flag between Android components through a
 * Parcel. The three strings are written in a fixed order and the flag is packed into one byte; the
 * Parcel constructor must read in exactly the order writeToParcel writes.
 */
package com.torvirix.apprec.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserParcelable implements Parcelable
{
	private String mstrUserId;
	private String mstrNickname;
	private String mstrUrlAvatar;
	private boolean mbIsFacebookUser;
	
	/**
	 * Bit within the flag byte written to the parcel; on reading, any other bits are ignored.
	 */
	private static final byte FLAG_IS_FACEBOOK_USER = 1;

	public UserParcelable(
			String strUserId,
			String strNickname,
			String strUrlAvatar,
			boolean bIsFacebookUser)
	{
		mstrUserId = strUserId;
		mstrNickname = strNickname;
		mstrUrlAvatar = strUrlAvatar;
		mbIsFacebookUser = bIsFacebookUser;
	}

	/**
	 * Reads in the same order writeToParcel writes: id, nickname, avatar URL, then the flag byte.
	 */
	protected UserParcelable(Parcel source)
	{
		mstrUserId = source.readString();
		mstrNickname = source.readString();
		mstrUrlAvatar = source.readString();
		
		byte nBitmask = source.readByte();
		mbIsFacebookUser = (nBitmask & FLAG_IS_FACEBOOK_USER) != 0;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(mstrUserId);
		dest.writeString(mstrNickname);
		dest.writeString(mstrUrlAvatar);
		
		// Writes 1 for a Facebook user and 0 otherwise.
		dest.writeByte((byte) (mbIsFacebookUser ? FLAG_IS_FACEBOOK_USER : 0));
	}

	public static final Parcelable.Creator<UserParcelable> CREATOR =
			new Parcelable.Creator<UserParcelable>()
	{
		@Override
		public UserParcelable createFromParcel(Parcel source)
		{
			return new UserParcelable(source);
		}

		@Override
		public UserParcelable[] newArray(int size)
		{
			return new UserParcelable[size];
		}
	};

	public String getUserId()
	{
		return mstrUserId;
	}
	
	public String getNickname()
	{
		return mstrNickname;
	}	
	
	public String getUrlAvatar()
	{
		return mstrUrlAvatar;
	}
	
	public boolean getIsFacebookUser()
	{
		return mbIsFacebookUser;
	}
	
	/**
	 * The avatar URL is the only value that can change after construction.
	 */
	public void updateUrlAvatar(String strUrlAvatar)
	{
		mstrUrlAvatar = strUrlAvatar;
	}
}
