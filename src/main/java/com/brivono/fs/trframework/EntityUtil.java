package com.brivono.fs.trframework;

import android.os.Parcel;

import org.json.JSONObject;

/**
 * A utility class for `JsonParcelable` objects that handles
 * the "boilerplate" parcel and JSON methods for the entity.
 * The entity is written to and read from a parcel as a JSON string.
 */
public final class EntityUtil
{
	/**
	 * Read an entity from a parcel object.
	 */
	public static void readFromParcel(JsonParcelable parcelEntity, Parcel source)
	{
		// Every failure is logged and swallowed, including a null or malformed string. The entity
		// is then left only partly filled.
		try
		{
			String jsonString = source.readString();
			JSONObject json = new JSONObject(jsonString);
			parcelEntity.fromJson(json);
		}
		catch (Exception e)
		{
			FrameworkLogger.logErrorThrowable(parcelEntity.getClass(), "fillFromParcel", e);
		}
	}
	
	/**
	 * Write the caller object to a parcel
	 * @param parcelEntity the entity to write
	 * @param dest the parcel destination
	 * 
	 */
	public static void writeToParcel(JsonParcelable parcelEntity, Parcel dest, int flags)
	{
		// The parcel holds one JSON string; this must stay in step with readFromParcel.
		dest.writeString(parcelEntity.toJson().toString());
	}
	
	
	/**
	 * Common hook for filling an entity from json; it currently does nothing.
	 * @param parcelEntity The entity to fill from the json.
	 * @param json The json data object
	 * 
	 */
	public static void readFromJson(JsonParcelable parcelEntity, JSONObject json)
	{
		
		
	}
	
	/**
	 * Create a new JSONObject for the given entity
	 * @param parcelEntity the entity to create the JSONObject for
	 * 
	 * @return A newly initialized JSONObject
	 */
	public static JSONObject createJson(JsonParcelable parcelEntity)
	{
		// The entity is ignored; every call returns a new empty object.
		return new JSONObject();
	}
}
