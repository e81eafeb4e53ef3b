package com.brivono.fs.trframework;

import android.os.Parcel;

import org.json.JSONObject;

/**
 * The write method is named writeJsonToParcel, unlike Parcelable.writeToParcel, so one class can
 * carry both.
 */
interface JsonParcelable {

    /**
     * <b>INTERNAL USE ONLY</b><br><br>
     * Convert to Json.
     */
    JSONObject toJson();

    /**
     * <b>INTERNAL USE ONLY</b><br><br>
     * Fill object from a Json definition.
     */
    void fromJson(JSONObject json);

    /**
     * <b>INTERNAL USE ONLY</b><br><br>
     * Read properties from a Parcel.
     */
    void readFromParcel(Parcel in);

    /**
     * <b>INTERNAL USE ONLY</b><br><br>
     * Write properties to a parcel.
     */
    void writeJsonToParcel(Parcel dest, int flags);
}
