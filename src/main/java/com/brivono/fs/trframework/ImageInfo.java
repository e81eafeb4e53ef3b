/*
 * Holds a component version and an optional firmware image id, and moves them between JSON and
 * Android parcels. Parcelling always goes through JSON: writeToParcel writes toJson() as one
 * string, and the parcel constructor reads it back through fillFromJson, so the two JSON methods
 * must stay in step. parseNested builds an instance from a nested object, or returns null when
 * that key gives no object.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A container class that holds the firmware image and component version
 * information for a TR device
 *
 */
public final class ImageInfo implements Parcelable
{
	
	public static final Creator<ImageInfo> CREATOR = new Creator<ImageInfo>()
	{
		@Override
		public ImageInfo createFromParcel(Parcel in)
		{
			return new ImageInfo(in);
		}
		
		@Override
		public ImageInfo[] newArray(int size)
		{
			return new ImageInfo[size];
		}
	};
	
	/**
	 * @hide
	 */
	private enum Key
	{
		componentVersion,
		firmwareImageId;
	}
	
	ProtocolVersion componentVersion;
	Long firmwareImageId;
	
	private ImageInfo(Parcel in)
	{
		String jsonString = in.readString();
		JSONObject json = JsonUtils.toJsonObject(jsonString);
		
		// If the string yields no JSON object, both fields stay null.
		if (json != null)
		{
			fillFromJson(json);
		}
	}
	
	static ImageInfo parseNested(JSONObject json, Object key)
	{
		JSONObject nested = JsonUtils.getObject(JSONObject.class, json, key.toString());
		ImageInfo newInfo = null;
		if (nested != null)
		{
			newInfo = new ImageInfo();
			newInfo.fillFromJson(nested);
		}
		
		return newInfo;
	}
	
	ImageInfo()
	{
	}
	
	void fillFromJson(JSONObject json)
	{
		componentVersion = ProtocolVersion.findByKey(json, Key.componentVersion);
		
		// -1 marks an absent id, so a stored id of -1 also reads back as null.
		long imageId = JsonUtils.getLong(json, Key.firmwareImageId.name(), -1);
		firmwareImageId = imageId;
		if (imageId == -1)
		{
			firmwareImageId = null;
		}
	}
	
	/**
	 * Transform the entity to a JSONObject
	 * @return A newly allocated JSONObject based on the entity's values.
	 */
	JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		if (componentVersion != null)
		{
			JsonUtils.put(json, Key.componentVersion, componentVersion.toJson());
		}
		JsonUtils.put(json, Key.firmwareImageId, firmwareImageId);
		
		return json;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		JSONObject json = toJson();
		dest.writeString(json.toString());
	}
}
