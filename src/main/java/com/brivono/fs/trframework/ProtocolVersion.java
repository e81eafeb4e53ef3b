/*
 * Version of one device component, made of major and minor numbers plus a version text, built
 * either from a device packet or from JSON. Parcels carry it as a JSON string, so writeToParcel
 * and the private Parcel constructor stay in step through toJson and fillFromJson.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONObject;

public class ProtocolVersion implements Parcelable {
    private DeviceType component;
    private int major;
    private int minor;
    private String version = "";

    ProtocolVersion() {}

    private ProtocolVersion(Parcel in) {
        // When parseObject returns null, the fields keep their defaults: no component, major and
        // minor of 0, and an empty version text.
        JSONObject json = JsonUtils.parseObject(in.readString());
        if (json != null) fillFromJson(json);
    }

    public static final Parcelable.Creator<ProtocolVersion> CREATOR = new Parcelable.Creator<ProtocolVersion>() {
        @Override
        public ProtocolVersion createFromParcel(Parcel in) { return new ProtocolVersion(in); }
        @Override
        public ProtocolVersion[] newArray(int size) {
            return new ProtocolVersion[size];
        }
    };

    /**
     * Packet layout: byte 0 is major, byte 1 is minor, and the text starts at byte 2 and runs to a
     * zero byte or to the end of the packet.
     */
    ProtocolVersion(DeviceType component, byte[] packet) {
        this.component = component;
        this.major = ByteReader.readByte(packet, 0);
        this.minor = ByteReader.readByte(packet, 1);
        this.version = ByteReader.readCString(packet, 2, packet.length - 2);
    }

    /**
     * Returns null when owner holds no JSON object under key.toString().
     */
    static ProtocolVersion findByKey(JSONObject owner, Object key) {
        ProtocolVersion version = null;
        JSONObject child = JsonUtils.getObject(JSONObject.class, owner, key.toString());
        if (child != null) {
            version = new ProtocolVersion();
            version.fillFromJson(child);
        }
        return version;
    }

    String describe() { return String.format(Locale.US, "%s: %s", componentName(), versionString()); }

    void fillFromJson(JSONObject json) {
        this.major = JsonUtils.getInteger(json, "major");
        this.minor = JsonUtils.getInteger(json, "minor");
        this.version = JsonUtils.getString(json, "version");
        this.component = DeviceType.fromCode(JsonUtils.getInteger(json, "component"));
    }

    JSONObject toJson() {
        JSONObject result = new JSONObject();
        JsonUtils.putValue(result, "major", major);
        JsonUtils.putValue(result, "minor", minor);
        JsonUtils.putValue(result, "version", version);
        JsonUtils.putValue(result, "component", component.getCode());
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Gives only major and minor, so 2 and 5 give "2.5"; the version text is not included.
     */
    public String versionString() { return String.format(Locale.US, "%d.%d", this.major, this.minor); }
    /**
     * Empty when no component is set.
     */
    public String componentName() { return (this.component != null ? this.component.getAbbreviation() : ""); }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toJson().toString());
    }
}
