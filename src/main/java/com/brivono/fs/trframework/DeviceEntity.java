/*
 * Represents one device as a database row, a JSON body and a parcel, built from either a
 * DeviceRecord or an InstallSession. fromDeviceRecord fills the beacon settings and, for new
 * firmware, the event data and iBeacon fields, and records the JSON key names it filled in
 * fieldList. fromInstallSession fills owner, device name, replacement reason and firmware versions
 * instead. Rows are written by toContentValues, read by readFrom and keyed by id through
 * getKeyWhereClause and getKeys. JSON output is written by hand in toJson, while JSON input and
 * parcelling are handed to EntityUtil.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Row of tr_device_entity, also sent as JSON and parcelled. The getColumns, getColumnTypes,
 * toContentValues and readFrom lists all use the same column names, and the first two must stay in
 * the same order.
 */
class DeviceEntity implements JsonParcelable, DbRecord {

    /**
     * Builds an entity that holds only settings read from the device, with no id or owner. Every
     * field it sets is listed in fieldList under its toJson key name.
     */
    static DeviceEntity fromDeviceRecord(DeviceRecord deviceRecord) {
        ArrayList<String> fields = new ArrayList<>();
        DeviceEntity device = new DeviceEntity();
        device.upi = deviceRecord.upi;

        // systemCode stays null, so toJson leaves out the SystemCode key for entities built here.
        device.systemCode = null;

        device.serialNumber         = deviceRecord.serialNumber;

        // Beacon period and power are set for every firmware, so for older firmware fieldList
        // holds only these two names, joined with commas.
        device.beaconPeriodMs       = deviceRecord.getBeaconRate();
        device.beaconTxPower        = deviceRecord.txPower;
        fields.add("BeaconPeriodMs");
        fields.add("BeaconTransmitPowerPercentage");

        if (deviceRecord.isNewFirmware()) {
            // Encryption is checked before the event flag, so a record with both set reports
            // "Encrypted"; with neither set it stays "Disabled".
            String eventDataState = "Disabled";
            if (deviceRecord.isRmsEncryptionEnabled()) {
                eventDataState = "Encrypted";
            } else if (deviceRecord.isRmsEventEnabled()) {
                eventDataState = "Enabled";
            }
            device.eventDataEnabled = eventDataState;
            device.ibeaconEnabled = deviceRecord.isIBeaconEnabled();
            // The UUID and MAC bytes are kept as hex strings here, whereas DeviceNameEntity keeps
            // the UUID as raw bytes.
            device.ibeaconUuid = ByteStrings.toHexString(deviceRecord.iBeaconProximityUuid);
            device.ibeaconMajor = deviceRecord.iBeaconMajor;
            device.ibeaconMinor = deviceRecord.iBeaconMinor;
            device.ibeaconPower = deviceRecord.iBeaconTxPowerRef;
            device.ibeaconMac = ByteStrings.toHexString(deviceRecord.iBeaconMacAddress);

            fields.add("EventDataEnabled");
            fields.add("iBeaconEnabled");
            fields.add("iBeaconUUID");
            fields.add("iBeaconPower");
            fields.add("iBeaconMajorVer");
            fields.add("iBeaconMinorVer");
            fields.add("iBeaconMac");
        }

        device.fieldList = ByteStrings.join(fields, ",");
        return device;
    }

    /**
     * Builds an entity for an install session. Serial number, UPI and beacon settings come from
     * the session's transport record, the owner id from session.owner and the replacement reason
     * from session.message. fieldList and the iBeacon fields stay null.
     */
    static DeviceEntity fromInstallSession(InstallSession session) {
        DeviceRecord deviceRecord = session.transport;
        DeviceEntity device = new DeviceEntity();
        device.serialNumber         = deviceRecord.serialNumber;
        device.ownerId              = session.owner.getOwnerId();
        // Stays null unless the session has a beacon, in which case the beacon's device name id
        // replaces it.
        device.deviceNameId         = null;
        device.replacementReason    = session.message;

        BeaconDevice beacon = session.beacon;
        if (beacon != null) {
            device.deviceNameId = beacon.getDeviceNameId();
        }

        device.upi = deviceRecord.upi;
        // toJson writes this value under the key "Version".
        device.firmwareSetVersion   = deviceRecord.getVersionsString();
        device.beaconPeriodMs       = deviceRecord.getBeaconRate();
        device.beaconTxPower        = deviceRecord.txPower;
        return device;
    }



    /**
     * Neither factory sets id.
     */
    private Long id;
    private Long ownerId;
    private Long serialNumber;
    private Long systemCode;
    private Long deviceNameId;
    private Integer beaconPeriodMs;
    private Integer beaconTxPower;
    private String replacementReason;
    private String firmwareSetVersion;
    private String fieldList;
    private String eventDataEnabled;
    private Boolean ibeaconEnabled;
    private String ibeaconUuid;
    private Integer ibeaconMajor;
    private Integer ibeaconMinor;
    private Byte ibeaconPower;
    private String ibeaconMac;
    private String macAddress;
    private Long upi;

    String getIbeaconUuid() {
        return this.ibeaconUuid;
    }

    Integer getIbeaconMajor() {
        return this.ibeaconMajor;
    }

    Integer getIbeaconMinor() {
        return this.ibeaconMinor;
    }

    Byte getIbeaconPower() {
        return this.ibeaconPower;
    }

    String getIbeaconMac() {
        return this.ibeaconMac;
    }

    String getMacAddress() {
        return this.macAddress;
    }

    Long getUpi() {
        return this.upi;
    }

    /**
     * DbRecord implementation
     */
    @Override
    public final String getTableName() {
        return "tr_device_entity";
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Keys match getColumns one for one, and each boxed field is passed as it is, so a field
        // left null reaches ContentValuesUtils as null.
        ContentValuesUtils.put(values, "id",                   this.getId());
        ContentValuesUtils.put(values, "owner_id",             this.getOwnerId());
        ContentValuesUtils.put(values, "serial_number",        this.getSerialNumber());
        ContentValuesUtils.put(values, "system_code",          this.getSystemCode());
        ContentValuesUtils.put(values, "device_name_id",       this.getDeviceNameId());
        ContentValuesUtils.put(values, "beacon_period_ms",     this.getBeaconPeriodMs());
        ContentValuesUtils.put(values, "beacon_tx_power",      this.getBeaconTxPower());
        ContentValuesUtils.put(values, "replacement_reason",   this.getReplacementReason());
        ContentValuesUtils.put(values, "firmware_set_version", this.getFirmwareSetVersion());
        ContentValuesUtils.put(values, "field_list",           this.getFieldList());
        ContentValuesUtils.put(values, "event_data_enabled",   this.getEventDataEnabled());
        ContentValuesUtils.put(values, "ibeacon_enabled",      this.getIbeaconEnabled());
        ContentValuesUtils.put(values, "ibeacon_uuid",         this.getIbeaconUuid());
        ContentValuesUtils.put(values, "ibeacon_major",        this.getIbeaconMajor());
        ContentValuesUtils.put(values, "ibeacon_minor",        this.getIbeaconMinor());
        ContentValuesUtils.put(values, "ibeacon_power",        this.getIbeaconPower());
        ContentValuesUtils.put(values, "ibeacon_mac",          this.getIbeaconMac());
        ContentValuesUtils.put(values, "mac_address",          this.getMacAddress());
        ContentValuesUtils.put(values, "upi",                  this.getUpi());
        return values;
    }

    @Override
    public final String getKeyWhereClause() {
        // Yields "id = ?", and getKeys supplies the single value bound to it.
        return String.format("%s = ?", "id");
    }

    @Override
    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        // id is not written, and the JSON keys differ from the column names, e.g. DeviceName_ID
        // for device_name_id and Version for firmware_set_version.
        JsonUtils.put(json, "OwnerID",                            this.getOwnerId());
        JsonUtils.put(json, "SerialNumber",                        this.getSerialNumber());
        if (this.systemCode != null) {
            // SystemCode is written only when set, formatted as hex with a width of 8.
            JsonUtils.put(json, "SystemCode",                  ByteStrings.formatHexLong(this.systemCode,8));
        }
        JsonUtils.put(json, "DeviceName_ID",                       this.getDeviceNameId());
        JsonUtils.put(json, "BeaconPeriodMs",                      this.getBeaconPeriodMs());
        JsonUtils.put(json, "BeaconTransmitPowerPercentage",       this.getBeaconTxPower());
        JsonUtils.put(json, "ReplacementReason",                   this.getReplacementReason());
        JsonUtils.put(json, "Version",                             this.firmwareSetVersion);
        JsonUtils.put(json, "FieldList",                           this.getFieldList());
        JsonUtils.put(json, "EventDataEnabled",                    this.getEventDataEnabled());
        JsonUtils.put(json, "iBeaconEnabled",                      this.getIbeaconEnabled());
        JsonUtils.put(json, "iBeaconUUID",                         this.getIbeaconUuid());
        // Major and minor go out as hex strings of width 4, produced by ByteStrings.formatHexInt,
        // not as numbers.
        JsonUtils.put(json, "iBeaconMajorVer",            ByteStrings.formatHexInt(this.ibeaconMajor, 4));
        JsonUtils.put(json, "iBeaconMinorVer",            ByteStrings.formatHexInt(this.ibeaconMinor, 4));
        JsonUtils.put(json, "iBeaconPower",                        this.getIbeaconPower());
        JsonUtils.put(json, "iBeaconMac",                          this.getIbeaconMac());
        JsonUtils.put(json, "MACAddress",                          this.getMacAddress());
        JsonUtils.put(json, "UPI",                                 this.getUpi());
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        EntityUtil.readFromJson(this, json);
    }

    @Override
    public String[] getColumns() {
        // 19 names, matched one-to-one by position with the types in getColumnTypes.
        return new String[]{
                "id", "owner_id", "serial_number", "system_code", "device_name_id", "beacon_period_ms", "beacon_tx_power", "replacement_reason",
                "firmware_set_version", "field_list", "event_data_enabled", "ibeacon_enabled", "ibeacon_uuid", "ibeacon_major", "ibeacon_minor",
                "ibeacon_power", "ibeacon_mac", "mac_address", "upi"};
    }

    @Override
    public void readFromParcel(Parcel parcel) {
        EntityUtil.readFromParcel(this, parcel);
    }

    @Override
    public final String[] getKeys() {
        // A null id becomes the string "null" through String.valueOf.
        return new String[]{String.valueOf(this.getId())};
    }

    @Override
    public String[] getColumnTypes() {
        // The first entry makes id an autoincrementing primary key. ibeacon_enabled uses
        // INTEGER(1), and the UUID and MAC columns are TEXT because those values are held as hex
        // strings.
        return new String[]{"INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(4)", "INTEGER(4)", "TEXT", "TEXT",
                "TEXT", "TEXT", "INTEGER(1)", "TEXT", "INTEGER(4)", "INTEGER(4)", "INTEGER(4)", "TEXT", "TEXT", "INTEGER(8)"};
    }

    @Override
    public void readFrom(Cursor cursor) {
        // Each column is looked up by name, so the order of columns in the cursor does not matter.
        this.id                    = CursorReader.getLongObj(cursor, "id");
        this.ownerId               = CursorReader.getLongObj(cursor, "owner_id");
        this.serialNumber          = CursorReader.getLongObj(cursor, "serial_number");
        this.systemCode            = CursorReader.getLongObj(cursor, "system_code");
        this.deviceNameId          = CursorReader.getLongObj(cursor, "device_name_id");
        this.beaconPeriodMs        = CursorReader.getInteger(cursor, "beacon_period_ms");
        this.beaconTxPower         = CursorReader.getInteger(cursor, "beacon_tx_power");
        this.replacementReason     = CursorReader.getString(cursor, "replacement_reason");
        this.firmwareSetVersion    = CursorReader.getString(cursor, "firmware_set_version");
        this.fieldList             = CursorReader.getString(cursor, "field_list");
        this.eventDataEnabled      = CursorReader.getString(cursor, "event_data_enabled");
        this.ibeaconEnabled        = CursorReader.getBoolean(cursor, "ibeacon_enabled");
        this.ibeaconUuid           = CursorReader.getString(cursor, "ibeacon_uuid");
        this.ibeaconMajor          = CursorReader.getInteger(cursor, "ibeacon_major");
        this.ibeaconMinor          = CursorReader.getInteger(cursor, "ibeacon_minor");
        this.ibeaconPower          = CursorReader.getByte(cursor, "ibeacon_power");
        this.ibeaconMac            = CursorReader.getString(cursor, "ibeacon_mac");
        this.macAddress            = CursorReader.getString(cursor, "mac_address");
        this.upi                   = CursorReader.getLongObj(cursor, "upi");
    }

    @Override
    public void writeJsonToParcel(Parcel dest, int flags) {
        EntityUtil.writeToParcel(this, dest, flags);
    }

    @Override
    public final String getPrimaryKeyColumns() {
        // Returns null; the primary key is declared in the id column's type instead.
        return null;
    }

    Long getId()                {return this.id;}
    Long getOwnerId()           {return this.ownerId;}
    Long getSerialNumber()      {return this.serialNumber;}
    Long getSystemCode()        {return this.systemCode;}
    Long getDeviceNameId()      {return this.deviceNameId;}
    Integer getBeaconPeriodMs() {return this.beaconPeriodMs;}

    @Override
    public String toString() {
        try {
            // Null fields print as "null", and systemCode prints in hex, e.g. 255 prints as FF.
            // Any failure while formatting falls back to Object's toString.
            return String.format(Locale.US, "id: %d, serialNumber: %d, systemCode: %X", id, serialNumber, systemCode);
        } catch (Exception err) {
            return super.toString();
        }
    }

    Integer getBeaconTxPower()  {return this.beaconTxPower;}
    String getReplacementReason()   {return this.replacementReason;}
    String getFirmwareSetVersion()  {return this.firmwareSetVersion;}

    String getFieldList() {
        return fieldList;
    }

    String getEventDataEnabled() {
        return eventDataEnabled;
    }

    Boolean getIbeaconEnabled() {
        return ibeaconEnabled;
    }

}
