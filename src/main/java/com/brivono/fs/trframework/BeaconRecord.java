/*
 * Represents one sighting of a tracker beacon in three forms: a row of the tr_beacon table, a JSON
 * object and a Parcel. The packet constructor copies decoded fields and raw bytes from a
 * TrackerBeaconPacket and samples app and lock state at that moment. Scan ID, framework version,
 * OS version and platform are left null for the setters to fill later. toContentValues writes
 * every column except id, which the database assigns, and readFrom restores all of them, id
 * included, from a Cursor. getKeyWhereClause and getKeys together select a row by id, while JSON
 * reading and all Parcel work are handed to EntityUtil.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import org.json.JSONObject;

class BeaconRecord implements JsonParcelable, DbRecord
{
    private Long id;
    private String scanId;
    private String mac;
    private Integer rssi;
    /**
     * Raw bytes of the advertisement packet as returned by getRawPacket; stored as a BLOB but not
     * written by toJson.
     */
    private byte[] beaconData;
    private Long serialNumber;
    private Long systemCode;
    private Boolean isFullBeacon;
    /**
     * Milliseconds since the epoch when the record was built, not a time read from the packet;
     * toJson renders it as an ISO UTC string.
     */
    private Long timestamp;
    private Boolean isBackground;
    private Boolean isPhoneLocked;
    private String frameworkVersion;
    private String osVersion;
    private String osPlatform;
    private Integer batteryCapacity;
    private Integer eventCounter;
    /**
     * Manufacturer data of the packet, stored as a BLOB and sent in JSON as a hex string.
     */
    private byte[] eventData;
    private Boolean doorUnlocked;
    private Boolean doorOpen;
    private Boolean deadbolt;
    private Boolean rtcReset;

    /**
     * Leaves every field null; readFrom or the setters must fill it before it is stored or sent.
     */
    BeaconRecord() {}

    BeaconRecord(TrackerBeaconPacket packet)
    {
        // The timestamp is the local clock at construction, so a record built some time after the
        // packet arrived carries that later time.
        setTimestamp(System.currentTimeMillis());
        setMac(packet.getAddress());
        setIsFullBeacon(packet.isValid());
        setSystemCode(packet.getSystemCode());
        setSerialNumber(packet.getSerialNumber());
        setBeaconData(packet.getRawPacket());
        setRssi(packet.getRssi());
        // Background and lock state are read from TRAppLifecycleObserver now, so they describe the
        // phone when this record is built, not when it is stored or sent.
        setIsBackground(TRAppLifecycleObserver.isInBackground());
        setIsPhoneLocked(TRAppLifecycleObserver.isDeviceLocked());

        setBatteryCapacity(packet.getBatteryCapacity());
        setEventCounter(packet.getEventCounter());
        setEventData(packet.getManufacturerData());

        setDoorUnlocked(packet.isDoorUnlocked());
        setDoorOpen(packet.isDoorOpen());
        setDeadbolt(packet.isDeadbolt());
        setRtcReset(packet.isRtcReset());
    }

    public void setEventCounter(Integer eventCounter) {
        this.eventCounter = eventCounter;
    }

    void setSystemCode(Long systemCode) {
        this.systemCode = systemCode;
    }

    void setFrameworkVersion(String frameworkVersion) {
        this.frameworkVersion = frameworkVersion;
    }

    public void setDoorUnlocked(Boolean doorUnlocked) {
        this.doorUnlocked = doorUnlocked;
    }

    void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setDoorOpen(Boolean doorOpen) {
        this.doorOpen = doorOpen;
    }

    void setOsPlatform(String osPlatform) {
        this.osPlatform = osPlatform;
    }

    public void setDeadbolt(Boolean deadbolt) {
        this.deadbolt = deadbolt;
    }

    public void setRtcReset(Boolean rtcReset) {
        this.rtcReset = rtcReset;
    }

    Long getId() {
        return id;
    }

    String getMac() {
        return mac;
    }

    String getScanId() {
        return scanId;
    }

    Integer getRssi() {
        return rssi;
    }

    byte[] getBeaconData() {
        return beaconData;
    }

    Long getSerialNumber() {
        return serialNumber;
    }

    Long getSystemCode() {
        return systemCode;
    }

    Boolean getIsFullBeacon() {
        return isFullBeacon;
    }

    Long getTimestamp() {
        return timestamp;
    }

    Boolean getIsBackground() {
        return isBackground;
    }

    Boolean getIsPhoneLocked() {
        return isPhoneLocked;
    }

    String getFrameworkVersion() {
        return frameworkVersion;
    }

    String getOsVersion() {
        return osVersion;
    }

    String getOsPlatform() {
        return osPlatform;
    }

    public Integer getBatteryCapacity() {
        return batteryCapacity;
    }

    public Integer getEventCounter() {
        return eventCounter;
    }

    @Override
    public final String getTableName() {
        return "tr_beacon";
    }

    public byte[] getEventData() {
        return eventData;
    }

    /**
     * Builds the insert values. id is never put, so the INTEGER PRIMARY KEY AUTOINCREMENT column
     * gets a fresh value from SQLite on insert.
     */
    @Override
    public final ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        ContentValuesUtils.putString(values, "mac", getMac());
        ContentValuesUtils.putString(values, "scan_id", getScanId());
        ContentValuesUtils.putInt(values, "rssi", getRssi());
        ContentValuesUtils.putBlob(values, "beacon_data", getBeaconData());
        ContentValuesUtils.putLong(values, "serial_number", getSerialNumber());
        ContentValuesUtils.putLong(values, "system_code", getSystemCode());
        // These three flags are stored as 1 or 0, with null written as 0. For example, a null
        // isFullBeacon becomes 0 and comes back from readFrom as false, so null does not survive a
        // round trip.
        ContentValuesUtils.putInt(values, "is_full_beacon", getIsFullBeacon() != null && getIsFullBeacon() ? 1 : 0);
        ContentValuesUtils.putLong(values, "timestamp", getTimestamp());
        ContentValuesUtils.putInt(values, "is_background", getIsBackground() != null && getIsBackground() ? 1 : 0);
        ContentValuesUtils.putInt(values, "is_phone_locked", getIsPhoneLocked() != null && getIsPhoneLocked() ? 1 : 0);
        ContentValuesUtils.putString(values, "framework_version", getFrameworkVersion());
        ContentValuesUtils.putString(values, "os_version", getOsVersion());
        ContentValuesUtils.putString(values, "os_platform", getOsPlatform());
        ContentValuesUtils.putInt(values, "battery_capacity", getBatteryCapacity());
        ContentValuesUtils.putInt(values, "event_counter", getEventCounter());
        ContentValuesUtils.putBlob(values, "event_data", getEventData());
        // The door flags go through ContentValuesUtils.putBoolean instead, but readFrom still
        // reads them back with getInt compared to 1.
        ContentValuesUtils.putBoolean(values, "door_unlocked", getDoorUnlocked());
        ContentValuesUtils.putBoolean(values, "door_open", getDoorOpen());
        ContentValuesUtils.putBoolean(values, "deadbolt", getDeadbolt());
        ContentValuesUtils.putBoolean(values, "rtc_reset", getRtcReset());

        return values;
    }

    public Boolean getDoorUnlocked() {
        return doorUnlocked;
    }

    /**
     * Pairs with getKeys, which binds the single ? to the id as text; for example, id 42 gives the
     * clause "id = ?" with the argument "42".
     */
    @Override
    public final String getKeyWhereClause() {
        return String.format("%s = ?", "id");
    }

    @Override
    public final JSONObject toJson()
    {
        JSONObject obj = new JSONObject();

        JsonUtils.put(obj, "SerialNumber", getSerialNumber());
        JsonUtils.put(obj, "RSSI", getRssi());
        JsonUtils.put(obj, "MACAddress", getMac());
        // Only the timestamp, SystemCode and EventData are converted to strings, through UtcDates,
        // CodecUtil and ByteStrings; the other values go in as they are. id and beaconData are not
        // written at all.
        JsonUtils.put(obj, "LastUpdate", UtcDates.formatIsoUtc(getTimestamp()));
        JsonUtils.put(obj, "SystemCode", CodecUtil.toHexLong(getSystemCode()));

        JsonUtils.put(obj, "BatteryCapacity", getBatteryCapacity());
        JsonUtils.put(obj, "EventCounter", getEventCounter());
        JsonUtils.put(obj, "EventData", ByteStrings.toHexString(getEventData()));

        JsonUtils.put(obj, "DoorUnlocked", getDoorUnlocked());
        JsonUtils.put(obj, "DoorOpen", getDoorOpen());
        JsonUtils.put(obj, "Deadbolt", getDeadbolt());
        JsonUtils.put(obj, "RTCResetRequired", getRtcReset());

        JsonUtils.put(obj, "ScanID", getScanId());
        JsonUtils.put(obj, "IsFullBeacon", getIsFullBeacon());
        JsonUtils.put(obj, "IsAppBackgrounded", getIsBackground());
        JsonUtils.put(obj, "IsPhoneLocked", getIsPhoneLocked());
        JsonUtils.put(obj, "FrameworkVersion", getFrameworkVersion());
        JsonUtils.put(obj, "OSVersion", getOsVersion());
        JsonUtils.put(obj, "Platform", getOsPlatform());

        return obj;
    }

    @Override
    public void fromJson(JSONObject json)
    {
        EntityUtil.readFromJson(this,json);
    }

    @Override
    public final String[] getColumns() {
        // The order here matches getColumnTypes one for one, 21 entries each. A new column goes in at
        // the same position in both arrays.
        return new String[] {
                "id", "scan_id", "mac", "rssi", "beacon_data", "serial_number",
                "system_code", "is_full_beacon", "timestamp", "is_background", "is_phone_locked",
                "framework_version", "os_version", "os_platform", "battery_capacity", "event_counter",
                "event_data", "door_unlocked", "door_open", "deadbolt", "rtc_reset"
        };
    }

    @Override
    public void readFromParcel(Parcel in) {
        EntityUtil.readFromParcel(this, in);
    }

    /**
     * Returns the id as text for the where clause. A record not yet read from the table has a null
     * id, which String.valueOf turns into the string "null".
     */
    @Override
    public final String[] getKeys() {
        return new String[]{String.valueOf(id)};
    }

    /**
     * Flags are declared INTEGER(4) and hold 1 or 0, and the raw packet and event data are BLOBs.
     * The first entry makes id the autoincrementing key.
     */
    @Override
    public final String[] getColumnTypes() {
        return new String[] {
                "INTEGER PRIMARY KEY AUTOINCREMENT", "TEXT", "TEXT", "INTEGER(4)", "BLOB", "INTEGER(8)",
                "INTEGER(8)", "INTEGER(4)", "INTEGER(8)", "INTEGER(4)", "INTEGER(4)",
                "TEXT", "TEXT", "TEXT", "INTEGER(4)", "INTEGER(4)",
                "BLOB", "INTEGER(4)", "INTEGER(4)", "INTEGER(4)", "INTEGER(4)"
        };
    }

    /**
     * Expects the cursor on a row holding every column named in getColumns, because each value is
     * looked up by column name. Any flag column holding a value other than 1 yields false.
     */
    @Override
    public final void readFrom(Cursor cursor)
    {
        setId(cursor.getLong(cursor.getColumnIndex("id")));
        setScanId(cursor.getString(cursor.getColumnIndex("scan_id")));
        setMac(cursor.getString(cursor.getColumnIndex("mac")));
        setRssi(cursor.getInt(cursor.getColumnIndex("rssi")));
        setBeaconData(cursor.getBlob(cursor.getColumnIndex("beacon_data")));
        setSerialNumber(cursor.getLong(cursor.getColumnIndex("serial_number")));
        setSystemCode(cursor.getLong(cursor.getColumnIndex("system_code")));
        setIsFullBeacon(cursor.getInt(cursor.getColumnIndex("is_full_beacon")) == 1);
        setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
        setIsBackground(cursor.getInt(cursor.getColumnIndex("is_background")) == 1);
        setIsPhoneLocked(cursor.getInt(cursor.getColumnIndex("is_phone_locked")) == 1);
        setFrameworkVersion(cursor.getString(cursor.getColumnIndex("framework_version")));
        setOsVersion(cursor.getString(cursor.getColumnIndex("os_version")));
        setOsPlatform(cursor.getString(cursor.getColumnIndex("os_platform")));
        setBatteryCapacity(cursor.getInt(cursor.getColumnIndex("battery_capacity")));
        setEventCounter(cursor.getInt(cursor.getColumnIndex("event_counter")));
        setEventData(cursor.getBlob(cursor.getColumnIndex("event_data")));
        setDoorUnlocked(cursor.getInt(cursor.getColumnIndex("door_unlocked")) == 1);
        setDoorOpen(cursor.getInt(cursor.getColumnIndex("door_open")) == 1);
        setDeadbolt(cursor.getInt(cursor.getColumnIndex("deadbolt")) == 1);
        setRtcReset(cursor.getInt(cursor.getColumnIndex("rtc_reset")) == 1);
    }

    @Override
    public void writeJsonToParcel(Parcel dest, int flags) {
        EntityUtil.writeToParcel(this, dest, flags);
    }

    /**
     * No separate key list is given here; the id column's own type string in getColumnTypes
     * declares the primary key.
     */
    @Override
    public final String getPrimaryKeyColumns() {
        return null;
    }

    public Boolean getDoorOpen() {
        return doorOpen;
    }

    public Boolean getDeadbolt() {
        return deadbolt;
    }

    public Boolean getRtcReset() {
        return rtcReset;
    }

    void setIsFullBeacon(Boolean isFullBeacon) {
        this.isFullBeacon = isFullBeacon;
    }

    void setRssi(Integer rssi) {
        this.rssi = rssi;
    }

    void setId(Long id) {
        this.id = id;
    }

    void setMac(String mac) {
        this.mac = mac;
    }

    void setBeaconData(byte[] beaconData) {
        this.beaconData = beaconData;
    }

    void setIsBackground(Boolean isBackground) {
        this.isBackground = isBackground;
    }

    public void setBatteryCapacity(Integer batteryCapacity) {
        this.batteryCapacity = batteryCapacity;
    }

    void setSerialNumber(Long serialNumber) {
        this.serialNumber = serialNumber;
    }

    void setScanId(String scanId) {
        this.scanId = scanId;
    }

    public void setEventData(byte[] eventData) {
        this.eventData = eventData;
    }

    void setIsPhoneLocked(Boolean isPhoneLocked) {
        this.isPhoneLocked = isPhoneLocked;
    }
}
