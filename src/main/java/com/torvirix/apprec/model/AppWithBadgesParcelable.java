/*
 * App parcelable that adds liked, addictive and hidden badges to AppParcelable. writeToParcel
 * packs the three flags into one byte after the superclass data. CREATOR calls the private Parcel
 * constructor, which reads the base fields first and then unpacks that byte, so the write and read
 * order must stay in step.
 */
package com.torvirix.apprec.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvirix.common.model.AppParcelable;

public class AppWithBadgesParcelable extends AppParcelable {

	private boolean mbIsLiked;
	private boolean mbIsAddictive = false;
	private boolean mbIsHidden = false;
	
	public static final Parcelable.Creator<AppWithBadgesParcelable> CREATOR =
	      new Parcelable.Creator<AppWithBadgesParcelable>() {
	        public AppWithBadgesParcelable createFromParcel(Parcel source) {
	           return new AppWithBadgesParcelable(source);
	        }
	        
	        public AppWithBadgesParcelable[] newArray(int size) {
	           return new AppWithBadgesParcelable[size];
	        }
	    };
	    
	/**
	 * The bits are 1, 2 and 4, so liked plus hidden is written as 5.
	 */
	private final static byte FLAG_LIKED = 1;
	private final static byte FLAG_ADDICTIVE = 1 << 1;
	private final static byte FLAG_HIDDEN = 1 << 2;
	
	public AppWithBadgesParcelable(String strPackageName, String strName,
			String strUrlIcon, boolean bIsLiked, boolean bIsAddictive, boolean bIsHidden) {
		super(strPackageName, strName, strUrlIcon);
		mbIsLiked = bIsLiked;
		mbIsAddictive = bIsAddictive;
		mbIsHidden = bIsHidden;
	}
	
	private AppWithBadgesParcelable(Parcel source) {
		super(source);
		// Read only after super(source) has consumed the base fields, matching the order in
		// writeToParcel.
		byte nBitmask = source.readByte();
		mbIsLiked = (nBitmask & FLAG_LIKED) != 0;
		mbIsAddictive = (nBitmask & FLAG_ADDICTIVE) != 0;
		mbIsHidden = (nBitmask & FLAG_HIDDEN) != 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		byte nBitmask = 0;
		if (mbIsLiked) {
			nBitmask |= FLAG_LIKED;
		}
	    if (mbIsAddictive) {
	      nBitmask |= FLAG_ADDICTIVE;
	    }
	    if (mbIsHidden) {
	      nBitmask |= FLAG_HIDDEN;
	    }
		dest.writeByte(nBitmask);
	}
	
	public boolean getIsLiked() {
		return mbIsLiked;
	}
	
	public boolean getIsAddictive() {
	  return mbIsAddictive;
	}
	
	public boolean getIsHidden() {
	  return mbIsHidden;
	}
	
	/**
	 * Flips the flag and returns its new value. Only liked and hidden can be toggled; addictive is
	 * fixed at construction.
	 */
	public boolean toggleIsLiked() {
	  mbIsLiked = !mbIsLiked;
	  return mbIsLiked;
	}
	
	public boolean toggleIsHidden() {
    mbIsHidden = !mbIsHidden;
    return mbIsHidden;
  }
}
