/*
 * Parcelable message that holds a JSON object and a map of named byte-array assets. writeToParcel
 * writes the JSON text, then the asset count, then a key and its bytes for each entry; CREATOR
 * reads them back in exactly that order, so the two sides must change together.
 */
package com.torvirix.common.c2dmlib;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Parcelable
{
	// Instance Variables
	/////////////////////////////////////////////////
	private JSONObject mjsonMessage;
	private HashMap<String, byte[]> mmapKeyToAsset;
	
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>()
	{
		@Override
		public Message createFromParcel(Parcel in)
		{
			try
			{
				// A parse failure is rethrown unchecked because createFromParcel cannot throw
				// JSONException.
				JSONObject message = new JSONObject(in.readString());
				HashMap<String, byte[]> assets = new HashMap<String, byte[]>();
				// The count written first gives how many key and byte-array pairs follow.
				int nAssetsSize = in.readInt();
				for (int i = 0; i < nAssetsSize; i++)
				{
					String strKey = in.readString();
					byte arContentBytes[] = in.createByteArray();
					assets.put(strKey, arContentBytes);
				}
				return new Message(message, assets);
			}
			catch (JSONException e)
			{
				throw new RuntimeException(e);
			}
		}

		@Override
		public Message[] newArray(int size)
		{
			return new Message[size];
		}
	};
	
	public Message(JSONObject jsonMessage, HashMap<String, byte[]> mapKeyToAsset)
	{
		// Both references are stored as given, so later changes the caller makes to the map show
		// through getAssets.
		mjsonMessage = jsonMessage;
		mmapKeyToAsset = mapKeyToAsset;
	}

	public JSONObject getMessage()
	{
		return mjsonMessage;
	}

	public HashMap<String, byte[]> getAssets()
	{
		return mmapKeyToAsset;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeString(mjsonMessage.toString());
		parcel.writeInt(mmapKeyToAsset.size());
		Set<Map.Entry<String, byte[]>> setEntries = mmapKeyToAsset.entrySet();
		// Pairs are written in the HashMap's iteration order; the rebuilt map holds the same
		// entries, but the order is not guaranteed.
		for (Map.Entry<String, byte[]> entry : setEntries)
		{
			parcel.writeString(entry.getKey());
			parcel.writeByteArray(entry.getValue());
		}
	}
}
