/*
 * Geofence value of latitude, longitude and radius that converts to and from JSON under the keys
 * GpsLatitude, GpsLongitude and Radius. The parcel methods hand the whole object to EntityUtil.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;

import org.json.JSONObject;

class GeoFence implements JsonParcelable {
    private Double latitude;
    private Double longitude;
    private Integer radius;

    void setLatitude(Double latitude) { this.latitude = latitude; }
    void setRadius(Integer radius) { this.radius = radius; }
    void setLongitude(Double longitude) { this.longitude = longitude; }

    @Override
    public final JSONObject toJson() {
        JSONObject result = new JSONObject();
        JsonUtils.putValue(result, "GpsLatitude", latitude);
        JsonUtils.putValue(result, "GpsLongitude", longitude);
        JsonUtils.putValue(result, "Radius", radius);
        return result;
    }

    @Override
    public final void fromJson(JSONObject json) {
        // Reads back the same three keys that toJson writes, setting each field to whatever
        // JsonUtils returns for its key.
        setLatitude(JsonUtils.getDouble(json, "GpsLatitude"));
        setLongitude(JsonUtils.getDouble(json, "GpsLongitude"));
        setRadius(JsonUtils.getInteger(json, "Radius"));
    }

    @Override
    public void readFromParcel(Parcel in) { EntityUtil.readFromParcel(this, in); }
    @Override
    public void writeJsonToParcel(Parcel dest, int flags) { EntityUtil.writeToParcel(this, dest, flags); }
}
