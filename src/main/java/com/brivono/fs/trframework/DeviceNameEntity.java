/*
 * Represents a named device configuration as a database row and a JSON object: owner, access
 * category, beacon settings, GPS position and iBeacon values. fromJson reads each field under its
 * JSON key and turns the hex iBeacon UUID into bytes. toContentValues and readFrom map the same
 * fields to columns by name, storing the boolean as 1 or 0. JSON output and parcelling are handed
 * to EntityUtil, and rows are keyed by id through getKeyWhereClause and getKeys.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Row of tr_device_name. Unlike DeviceEntity, the iBeacon UUID is kept as raw bytes and stored as
 * a BLOB. Column names and types in getColumns and getColumnTypes line up by position, 16 each.
 */
class DeviceNameEntity implements JsonParcelable, DbRecord {

    /**
     * id is set only by readFrom or setId; fromJson leaves it untouched.
     */
    private Long id;
    private Long accessCategoryId;
    private Long ownerId;
    private Integer beaconPeriodMs;
    private Integer beaconTxPower;
    private String description;
    private String deviceName;
    private Long deviceNameId;
    private Double gpsLatitude;
    private Double gpsLongitude;
    private Boolean ibeaconEnabled;
    private String eventDataEnabled;
    /**
     * Raw bytes, decoded from a hex string in fromJson and stored as a BLOB.
     */
    private byte[] ibeaconUuid;
    private Integer ibeaconMajor;
    private Integer ibeaconMinor;
    private Byte ibeaconPower;

    Long getId() {return this.id;}

    Long getAccessCategoryId()                {return this.accessCategoryId;}

    Long getOwnerId()                         {return this.ownerId;}

    Integer getBeaconPeriodMs()               {return this.beaconPeriodMs;}

    Integer getBeaconTxPower()                {return this.beaconTxPower;}

    String getDescription()                   {return this.description;}

    String getDeviceName()                    {return this.deviceName;}

    Long getDeviceNameId()                    {return this.deviceNameId;}

    Double getGpsLatitude()                   {return this.gpsLatitude;}

    Double getGpsLongitude()                  {return this.gpsLongitude;}

    Boolean getIbeaconEnabled()                 {return this.ibeaconEnabled;}

    String getEventDataEnabled()                   {return this.eventDataEnabled;}

    byte[] getIbeaconUuid()                   {return this.ibeaconUuid;}

    Integer getIbeaconMajor()                 {return this.ibeaconMajor;}

    Integer getIbeaconMinor()                 {return this.ibeaconMinor;}

    Byte getIbeaconPower()                    {return this.ibeaconPower;}

    void setIbeaconMinor(Integer ibeaconMinor) {this.ibeaconMinor = ibeaconMinor;}

    void setDeviceNameId(Long deviceNameId) {this.deviceNameId = deviceNameId;}

    /**
     * DbRecord implementation
     */
    @Override
    public final String getTableName() {
        return "tr_device_name";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Each column has its own typed put helper. The description column is named desc, while
        // the JSON key is Description.
        ContentValuesUtils.putLong(values, "id",                this.getId());
        ContentValuesUtils.putLong(values, "access_category_id", this.getAccessCategoryId());
        ContentValuesUtils.putLong(values, "owner_id",           this.getOwnerId());
        ContentValuesUtils.putInt(values, "beacon_period_ms",     this.getBeaconPeriodMs());
        ContentValuesUtils.putInt(values, "beacon_tx_power",      this.getBeaconTxPower());
        ContentValuesUtils.putString(values, "desc",                 this.getDescription());
        ContentValuesUtils.putString(values, "device_name",          this.getDeviceName());
        ContentValuesUtils.putLong(values, "device_name_id",     this.getDeviceNameId());
        ContentValuesUtils.putDouble(values, "gps_latitude",       this.getGpsLatitude());
        ContentValuesUtils.putDouble(values, "gps_longitude",      this.getGpsLongitude());
        // The Boolean is written as 1 for true and 0 for false, which matches the == 1 test in
        // readFrom.
        ContentValuesUtils.putInt(values, "ibeacon_enabled",      this.getIbeaconEnabled() ? 1 : 0);
        ContentValuesUtils.putString(values, "event_data_enabled",   this.getEventDataEnabled());
        ContentValuesUtils.putBytes(values, "ibeacon_uuid",         this.getIbeaconUuid());
        ContentValuesUtils.putInt(values, "ibeacon_major",        this.getIbeaconMajor());
        ContentValuesUtils.putInt(values, "ibeacon_minor",        this.getIbeaconMinor());
        ContentValuesUtils.putByte(values, "ibeacon_power",        this.getIbeaconPower());
        return values;
    }

    @Override
    public final String getKeyWhereClause() {
        // Yields "id = ?", and getKeys supplies the id bound to it.
        return String.format("%s = ?", "id");
    }

    @Override
    public JSONObject toJson() {
        // Built by EntityUtil, whereas fromJson reads named keys by hand.
        return EntityUtil.createJson(this);
    }

    @Override
    public final void fromJson(JSONObject json) {
        // Each key is read on its own, and the JSON keys differ from the column names, e.g.
        // AccessCategory_ID for access_category_id and iBeaconMajorVer for ibeacon_major.
        this.setAccessCategoryId(JsonUtils.getLong(json, "AccessCategory_ID"));
        this.setOwnerId(JsonUtils.getLong(json, "OwnerID"));
        this.setBeaconPeriodMs(JsonUtils.getInt(json, "BeaconPeriodMs"));
        this.setBeaconTxPower(JsonUtils.getInt(json, "BeaconTransmitPowerPercentage"));
        this.setDescription(JsonUtils.getString(json, "Description"));
        this.setDeviceName(JsonUtils.getString(json, "DeviceName"));
        this.setDeviceNameId(JsonUtils.getLong(json, "DeviceName_ID"));
        this.setGpsLatitude(JsonUtils.getDouble(json, "GPSLatitude"));
        this.setGpsLongitude(JsonUtils.getDouble(json, "GPSLongitude"));
        this.setIbeaconEnabled(JsonUtils.getBoolean(json, "iBeaconEnabled"));
        this.setEventDataEnabled(JsonUtils.getString(json, "EventDataEnabled"));
        // The hex text is converted to bytes so that toContentValues can store it as a BLOB.
        this.setIbeaconUuid(ByteStrings.hexToBytes(JsonUtils.getString(json, "iBeaconUUID")));
        this.setIbeaconMajor(JsonUtils.getInteger(json, "iBeaconMajorVer"));
        this.setIbeaconMinor(JsonUtils.getInteger(json, "iBeaconMinorVer"));
        // The int is narrowed to a byte and keeps only its low 8 bits: 200 becomes -56, while -10
        // stays -10.
        this.setIbeaconPower((byte)JsonUtils.getInt(json, "iBeaconPower"));
    }

    @Override
    public String[] getColumns() {
        return new String[]{"id", "access_category_id", "owner_id", "beacon_period_ms", "beacon_tx_power", "desc", "device_name", "device_name_id",
                "gps_latitude", "gps_longitude", "ibeacon_enabled", "event_data_enabled", "ibeacon_uuid", "ibeacon_major", "ibeacon_minor", "ibeacon_power"};
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        EntityUtil.readFromParcel(this, parcel);
    }

    @Override
    public final String[] getKeys() {
        return new String[]{String.valueOf(this.getId())};
    }

    @Override
    public String[] getColumnTypes() {
        // REAL holds the GPS coordinates, BLOB holds the UUID bytes, and ibeacon_enabled is
        // INTEGER(1) for the 1/0 value.
        return new String[]{"INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER(8)", "INTEGER(8)", "INTEGER(4)", "INTEGER(4)", "TEXT", "TEXT", "INTEGER(8)",
                "REAL", "REAL", "INTEGER(1)", "TEXT", "BLOB", "INTEGER(4)", "INTEGER(4)", "INTEGER(4)"};
    }

    @Override
    public void readFrom(Cursor cursor) {
        // Columns are found by name with getColumnIndex, and the cursor's primitive getters feed
        // the boxed setters.
        this.setId(cursor.getLong(cursor.getColumnIndex("id")));
        this.setAccessCategoryId(cursor.getLong(cursor.getColumnIndex("access_category_id")));
        this.setOwnerId(cursor.getLong(cursor.getColumnIndex("owner_id")));
        this.setBeaconPeriodMs(cursor.getInt(cursor.getColumnIndex("beacon_period_ms")));
        this.setBeaconTxPower(cursor.getInt(cursor.getColumnIndex("beacon_tx_power")));
        this.setDescription(cursor.getString(cursor.getColumnIndex("desc")));
        this.setDeviceName(cursor.getString(cursor.getColumnIndex("device_name")));
        this.setDeviceNameId(cursor.getLong(cursor.getColumnIndex("device_name_id")));
        this.setGpsLatitude(cursor.getDouble(cursor.getColumnIndex("gps_latitude")));
        this.setGpsLongitude(cursor.getDouble(cursor.getColumnIndex("gps_longitude")));
        // Only a stored 1 reads as true; 0, or any other number such as 2, reads as false.
        this.setIbeaconEnabled(cursor.getInt(cursor.getColumnIndex("ibeacon_enabled")) == 1);
        this.setEventDataEnabled(cursor.getString(cursor.getColumnIndex("event_data_enabled")));
        this.setIbeaconUuid(cursor.getBlob(cursor.getColumnIndex("ibeacon_uuid")));
        this.setIbeaconMajor(cursor.getInt(cursor.getColumnIndex("ibeacon_major")));
        this.setIbeaconMinor(cursor.getInt(cursor.getColumnIndex("ibeacon_minor")));
        // Power is the only field read through CursorReader.getByte rather than the cursor's own
        // getters.
        this.setIbeaconPower(CursorReader.getByte(cursor, "ibeacon_power"));
    }

    @Override
    public void writeJsonToParcel(Parcel dest, int flags) {
        EntityUtil.writeToParcel(this, dest, flags);
    }

    @Override
    public final String getPrimaryKeyColumns() {
        // Returns null; the primary key comes from the id column's type.
        return null;
    }

    void setId(Long id) {this.id = id;}

    void setAccessCategoryId(Long accessCategoryId) {this.accessCategoryId = accessCategoryId;}

    void setOwnerId(Long ownerId) {this.ownerId = ownerId;}

    void setBeaconPeriodMs(Integer beaconPeriodMs) {this.beaconPeriodMs = beaconPeriodMs;}

    void setBeaconTxPower(Integer beaconTxPower) {this.beaconTxPower = beaconTxPower;}

    void setDescription(String description) {this.description = description;}

    void setDeviceName(String deviceName) {this.deviceName = deviceName;}

    void setGpsLatitude(Double gpsLatitude) {this.gpsLatitude = gpsLatitude;}

    void setGpsLongitude(Double gpsLongitude) {this.gpsLongitude = gpsLongitude;}

    void setIbeaconEnabled(Boolean ibeaconEnabled) {this.ibeaconEnabled = ibeaconEnabled;}

    void setEventDataEnabled(String eventDataEnabled) {this.eventDataEnabled = eventDataEnabled;}

    void setIbeaconUuid(byte[] ibeaconUuid) {this.ibeaconUuid = ibeaconUuid;}

    void setIbeaconMajor(Integer ibeaconMajor) {this.ibeaconMajor = ibeaconMajor;}

    void setIbeaconPower(Byte ibeaconPower) {this.ibeaconPower = ibeaconPower;}

    @Override
    public String toString() {
        try {
            // Null fields print as "null", e.g. "id: 3, name: null, deviceNameId: null".
            return String.format(Locale.US, "id: %d, name: %s, deviceNameId: %d", id, deviceName, deviceNameId);
        } catch (Exception err) {
            return super.toString();
        }
    }



}
