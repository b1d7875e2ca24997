package com.torvirix.apprec.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Parcelable used to pass along relevant device info in an Intent
 */
public class DeviceDataParcelable implements Parcelable
{
    private String mstrDeviceName;
    private String mstrDeviceId;

    /** Basic constructor for local use */
    public DeviceDataParcelable(String strDeviceName, String strDeviceId)
    {
        mstrDeviceName = strDeviceName;
        mstrDeviceId = strDeviceId;
    }

    /** This constructor is required by CREATOR */
    protected DeviceDataParcelable(Parcel source)
    {
        // Read order must match writeToParcel(): id first, then name. This is the reverse of the
        // public constructor's argument order.
        mstrDeviceId = source.readString();
        mstrDeviceName = source.readString();
    }

    /** Required by Parcelable */
    @Override
    public int describeContents()
    {
        // No file descriptors are written, so no content flags apply.
        return 0;
    }

    /** Required by Parcelable */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // Order is fixed by the Parcel constructor; change both together.
        out.writeString(mstrDeviceId);
        out.writeString(mstrDeviceName);
    }

    public String getDeviceId()
    {
        return mstrDeviceId;
    }

    public String getDeviceName()
    {
        return mstrDeviceName;
    }

    public static final Creator<DeviceDataParcelable> CREATOR = new Creator<DeviceDataParcelable>()
    {
        @Override
        public DeviceDataParcelable createFromParcel(Parcel source)
        {   // Returns an object instance with the data from the Parcel.
        // Parameters: source the Parcel to read the object's data from
            return new DeviceDataParcelable(source);
        }

        @Override
        public DeviceDataParcelable[] newArray(int size)
        {   // Returns a new typed array, of size length and with elements all equal to null.
        // Parameters: size the number of elements in the array
            return new DeviceDataParcelable[size];
        }
    };

}
