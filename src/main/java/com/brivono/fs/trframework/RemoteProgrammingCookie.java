package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Contains information about a RemoteProgrammingCookie system object.
 */
class RemoteProgrammingCookie implements JsonParcelable, DbRecord {

    /**
     * Number of the access cookie.
     */
    private Long number;
    /**
     * Serial number of the device
     */
    private Long deviceSerialNumber;
    /**
     * Cookie data
     */
    private byte[] data;
    /**
     * ID of the owner associated with the cookie
     */
    private Long ownerId;
    /**
     * Updated system code, read from JSON as a hex string.
     */
    private Long updatedSystemCode;

    /**
     * Gets the table name for this record.
     *
     * @return The table name to use for the record.
     */
    @Override
    public final String getTableName() {
        // The table name must stay stable, because existing rows are stored under it.
        return "tr_remote_programming_cookie";
    }

    /**
     * Converts the object into content values.
     *
     * @return The values converted into content values.
     */
    @Override
    public ContentValues toContentValues() {
        // Column names must match getColumns and readFrom.
        final ContentValues contentValues = new ContentValues();
        ContentValuesUtils.put(contentValues, "number", getNumber());
        ContentValuesUtils.put(contentValues, "device_serial_number", getDeviceSerialNumber());
        ContentValuesUtils.put(contentValues, "data", getData());
        ContentValuesUtils.put(contentValues, "owner_id", getOwnerId());
        ContentValuesUtils.put(contentValues, "updated_system_code", getUpdatedSystemCode());
        return contentValues;
    }

    /**
     * Gets the primary where clause to use.
     *
     * @return The where clause on the key column.
     */
    @Override
    public final String getKeyWhereClause() {
        // The single placeholder is bound from getKeys, which supplies exactly one value.
        return String.format("%s = ?", "number");
    }

    /**
     * Converts the object to a JSON object.
     *
     * @return The object to create a JSON object from.
     */
    @Override
    public JSONObject toJson() {
        return EntityUtil.createJson(this);
    }

    /**
     * Reads the JSON object and sets the object's properties.
     *
     * @param json The object to read.
     */
    @Override
    public final void fromJson(JSONObject json) {
        // JSON key names differ from the database column names; the two mappings are kept
        // separately.
        number = JsonUtils.getLong(json, "CookieNum");
        deviceSerialNumber = JsonUtils.getLong(json, "DeviceSerialNumber");
        data = JsonUtils.getByteArray(json, "Data");
        ownerId = JsonUtils.getLong(json, "Owner_ID");
        // NewSystemCode is a hex string: "1A2B" becomes 6699. A missing value stays null; non-hex
        // text or a value above 7FFFFFFFFFFFFFFF gives 0.
        final String newSystemCode = JsonUtils.getString(json, "NewSystemCode");
        updatedSystemCode = (newSystemCode != null) ? ParseUtil.parseLongRadixOrDefault(newSystemCode, 16, 0) : null;
    }

    /**
     * Gets an array of column names for this record.
     *
     * @return The list of columns in this object's table.
     */
    @Override
    public String[] getColumns() {
        // The order must match getColumnTypes, which gives each column's type at the same position.
        return new String[]{
                "number",
                "device_serial_number",
                "data",
                "owner_id",
                "updated_system_code"
        };
    }

    /**
     * Reads from the given parcel to this instance.
     *
     * @param in The parcel to read from.
     */
    @Override
    public void readFromParcel(Parcel in) {
        EntityUtil.readFromParcel(this, in);
    }

    /**
     * Gets the primary key(s) for this record.
     *
     * @return Values of the primary key.
     */
    @Override
    public final String[] getKeys() {
        // A null number becomes the string "null" here.
        return new String[]{
                String.valueOf(getNumber())
        };
    }

    /**
     * Gets the column types for this record.
     *
     * @return The Sqlite types of the columns for the record.
     */
    @Override
    public String[] getColumnTypes() {
        // These types are positional and line up with getColumns: three integer columns, then the
        // data BLOB, then one integer column.
        return new String[]{
                "INTEGER(8)",
                "INTEGER(8)",
                "BLOB",
                "INTEGER(8)",
                "INTEGER(8)"
        };
    }

    /**
     * Reads values from a cursor.
     *
     * @param cursorReader The reader to reader from.
     */
    @Override
    public void readFrom(Cursor cursorReader) {
        // Columns are read by name, so this is independent of column order.
        number = CursorReader.getLongObj(cursorReader, "number");
        deviceSerialNumber = CursorReader.getLongObj(cursorReader, "device_serial_number");
        data = CursorReader.getBlob(cursorReader, "data");
        ownerId = CursorReader.getLongObj(cursorReader, "owner_id");
        updatedSystemCode = CursorReader.getLongObj(cursorReader, "updated_system_code");
    }

    /**
     * Writes the values in this class to a given parcel.
     *
     * @param parcel The parcel to write to.
     * @param flags  Flags to set.
     */
    @Override
    public void writeJsonToParcel(Parcel parcel, int flags) {
        EntityUtil.writeToParcel(this, parcel, flags);
    }

    /**
     * Gets the string shown when debugging an instance of this class.
     *
     * @return The description of this object.
     */
    @Override
    public String toString() {
        try {
            return String.format(Locale.US, "number: %d, data: %s",
                    number, CodecUtil.toHex(data));
        } catch (Exception ignored) {
        }
        return super.toString();
    }

    /**
     * Gets the number of the access cookie.
     *
     * @return The number stored.
     */
    Long getNumber() {
        return number;
    }

    /**
     * Gets the device serial number.
     *
     * @return The device serial number.
     */
    Long getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    /**
     * Gets the data that makes up this access cookie.
     *
     * @return The data used by the access cookie.
     */
    byte[] getData() {
        return data;
    }

    /**
     * Gets the owner ID.
     *
     * @return The owner ID.
     */
    Long getOwnerId() {
        return ownerId;
    }

    /**
     * Gets the updated system code.
     *
     * @return The updated system code.
     */
    Long getUpdatedSystemCode() {
        return updatedSystemCode;
    }

    /**
     * Gets the key column for this record.
     *
     * @return The column by which records are searched.
     */
    @Override
    public final String getPrimaryKeyColumns() {
        // Returns only the key column name; getKeyWhereClause builds the full clause with its
        // placeholder.
        return "number";
    }
}
