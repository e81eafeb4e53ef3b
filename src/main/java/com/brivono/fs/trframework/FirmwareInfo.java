/*
 * Holds a firmware's name and version plus up to three nested image descriptions, and converts
 * them to and from JSON. Parcel transport reuses the JSON form. writeToParcel writes toJson() as
 * one string, and the private Parcel constructor parses that string back through readFromJson.
 * JsonKey constant names act as the JSON property names, so JSON and parcel data share one format.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Firmware information.
 */
public final class FirmwareInfo implements Parcelable {

    /**
     * The key is turned into a string with toString(), so either a JsonKey constant or a plain
     * string can be passed. Returns null when no nested object exists under that key, so callers
     * must check for null.
     */
    static FirmwareInfo fromJson(JSONObject jsonObject, Object key) {
        FirmwareInfo firmwareInfo = null;
        JSONObject jsonContainer = JsonUtils.getJsonObject(JSONObject.class, jsonObject, key.toString());
        if (jsonContainer != null) {
            firmwareInfo = new FirmwareInfo();
            firmwareInfo.readFromJson(jsonContainer);
        }
        return firmwareInfo;
    }

    /**
     * Creator
     */
    public static final Creator<FirmwareInfo> CREATOR = new Creator<FirmwareInfo>() {
        // Parcelable requires this field. It hands the parcel to the private constructor, which
        // reads the single JSON string.
        @Override
        public FirmwareInfo createFromParcel(Parcel in) {
            return new FirmwareInfo(in);
        }

        @Override
        public FirmwareInfo[] newArray(int size) {
            return new FirmwareInfo[size];
        }
    };

    /**
     * Default constructor
     */
    FirmwareInfo() {
        super();
    }

    /**
     * Mirrors writeToParcel by reading exactly one string. If that string does not parse to a JSON
     * object, every field stays null.
     */
    private FirmwareInfo(final Parcel in) {
        String json = in.readString();
        JSONObject jsonObject = JsonUtils.parseJsonObject(json);
        if (jsonObject != null) {
            readFromJson(jsonObject);
        }
    }

    /**
     * The firmware name
     */
    private String name;

    /**
     * The complete firmware version
     */
    private String version;

    /**
     * Main controller image info
     */
    private ImageInfo mainControllerImage;

    /**
     * SOC Bluetooth image info
     */
    private ImageInfo socBluetoothImage;

    /**
     * SOC Application image info
     */
    private ImageInfo socApplicationImage;

    /**
     * <b>INTERNAL USE ONLY</b>
     * JSON property names
     */
    private enum JsonKey {
        /**
         * These constant names are written as property names by toJson and read back through
         * name() in readFromJson. Renaming one changes the JSON format, and also the parcel
         * format, since the parcel carries that JSON.
         */
        name,
        version,
        mainControllerImage,
        socBluetoothImage,
        socApplicationImage
    }

    /**
     * A null image is left out instead of written. readFromJson reads the same keys, so a toJson
     * followed by readFromJson restores the same fields.
     */
    JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        JsonUtils.putValue(jsonObject, JsonKey.name, name);
        JsonUtils.putValue(jsonObject, JsonKey.version, version);

        if (mainControllerImage != null) {
            JsonUtils.putValue(jsonObject, JsonKey.mainControllerImage, mainControllerImage.toJson());
        }

        if (socBluetoothImage != null) {
            JsonUtils.putValue(jsonObject, JsonKey.socBluetoothImage, socBluetoothImage.toJson());
        }

        if (socApplicationImage != null) {
            JsonUtils.putValue(jsonObject, JsonKey.socApplicationImage, socApplicationImage.toJson());
        }
        return jsonObject;
    }

    /**
     * <b>INTERNAL USE ONLY</b>
     * Read from json object
     */
    void readFromJson(final JSONObject jsonObject) {
        this.name = JsonUtils.getString(jsonObject, JsonKey.name.name());
        this.version = JsonUtils.getString(jsonObject, JsonKey.version.name());

        // Each image is parsed from the nested object stored under its own JsonKey.
        this.mainControllerImage = ImageInfo.parseNested(jsonObject, JsonKey.mainControllerImage);
        this.socBluetoothImage = ImageInfo.parseNested(jsonObject, JsonKey.socBluetoothImage);
        this.socApplicationImage = ImageInfo.parseNested(jsonObject, JsonKey.socApplicationImage);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The whole state goes out as one JSON string, so this write and the Parcel constructor's
        // single read must stay paired.
        dest.writeString(toJson().toString());
    }
}
