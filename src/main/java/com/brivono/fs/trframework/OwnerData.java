/*
 * Owner record kept in the tr_owner_data SQLite table and exchanged as JSON. The logo and photo
 * binaries are stored as files through FileStore rather than in the row. fromJson takes incoming
 * data, writes any received binaries to files named from the owner id, and pads short system
 * codes. toJson sends back only the id and the update date of each binary, with the date zeroed
 * when its file is absent. The columns are described twice: getColumnNames and
 * getColumnDefinitions feed the table rebuild in getUpgradeSql, while getColumns, getColumnTypes,
 * toContentValues and readFrom serve row access and include web_url.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class OwnerData implements JsonParcelable, DbRecord {
    private Long id;
    private String name;
    private String systemCode;
    private String webUrl;
    private String address;
    private String email;
    private String phone;
    /**
     * Time in milliseconds of the stored logo, which toJson sends only while the logo file exists.
     */
    private long lastLogoUpdate;
    /**
     * Photos from the last fromJson call; readFrom does not fill this list.
     */
    ArrayList<TrOwnerPhoto> images;

    String getPhone() { return phone; }
    long getLastLogoUpdate() { return lastLogoUpdate; }
    void setLastLogoUpdate(long value) { this.lastLogoUpdate = value; }

    /**
     * Derived from id, so the id must be set before a logo file is read or written.
     */
    String getLogoFileName() { return String.format(Locale.US, "OwnerLogo_%d", this.id); }

    /**
     * Adds web_url as a TEXT column to an existing table; the table created in getUpgradeSql has
     * no web_url column, because getColumnDefinitions lists none.
     */
    static ArrayList<String> getAddColumnSql() {
        ArrayList<String> queries = new ArrayList<>();
        queries.add(SqlTableBuilder.addColumn("tr_owner_data", "web_url", "TEXT"));

        return queries;
    }

    /**
     * Rebuilds the table in four ordered steps: rename the current table aside, create the new one
     * from getColumnDefinitions, copy the getColumnNames columns across, then drop the renamed
     * table; dropping it any earlier would lose the rows before they are copied.
     */
    static ArrayList<String> getUpgradeSql() {
        ArrayList<String> queries = new ArrayList<>();

        String oldTableName = "tr_owner_data_old_v2";
        queries.add(SqlTableBuilder.renameTable("tr_owner_data", oldTableName));
        queries.add(SqlTableBuilder.createTable("tr_owner_data", getColumnDefinitions(), null));
        queries.add(SqlTableBuilder.copyRows(oldTableName, "tr_owner_data", getColumnNames()));
        queries.add(SqlTableBuilder.dropTable(oldTableName));

        return queries;
    }

    /**
     * Names the eight columns copied during the rebuild; web_url is not among them.
     */
    private static String[] getColumnNames() {
        // column names in a list
        ArrayList<String> columnNames = new ArrayList<>();
        columnNames.add("id");
        columnNames.add("name");
        columnNames.add("system_code");
        columnNames.add("address");
        columnNames.add("email");
        columnNames.add("phone");
        columnNames.add("last_logo_update");
        columnNames.add("logo_path");

        // array version
        String[] arrayColumns = new String[0];
        arrayColumns = columnNames.toArray(arrayColumns);
        return arrayColumns;
    }

    /**
     * A HashMap, so the columns have no fixed order here; id is the autoincrement primary key.
     */
    static Map<String, String> getColumnDefinitions() {
        // column definitions in a map
        Map<String, String> mapColumns = new HashMap<>();
        mapColumns.put("id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        mapColumns.put("name", "TEXT");
        mapColumns.put("system_code", "TEXT");
        mapColumns.put("address", "TEXT");
        mapColumns.put("email", "TEXT");
        mapColumns.put("phone", "TEXT");
        mapColumns.put("last_logo_update", "INTEGER(8)");
        mapColumns.put("logo_path", "TEXT");

        return mapColumns;
    }

    /**
     * Fills every column except logo_path, and last_logo_update comes from a primitive field, so
     * it is never null.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        ContentValuesUtils.putLong(values, "id", getId());
        ContentValuesUtils.putString(values, "name", getName());
        ContentValuesUtils.putString(values, "system_code", getSystemCode());
        ContentValuesUtils.putString(values, "address", getAddress());
        ContentValuesUtils.putString(values, "web_url", getWebUrl());
        ContentValuesUtils.putString(values, "email", getEmail());
        ContentValuesUtils.putString(values, "phone", getPhone());
        ContentValuesUtils.putLong(values, "last_logo_update", getLastLogoUpdate());

        return values;
    }

    public Long getId() { return this.id; }
    public void setId(Long value) { this.id = value; }

    public String getName() { return this.name; }
    public void setName(String name) { this.name = name; }

    String getSystemCode() { return this.systemCode; }
    void setSystemCode(String code) { this.systemCode = code; }

    String getWebUrl() { return this.webUrl; }
    void setWebUrl(String value) { this.webUrl = value; }

    String getAddress() { return this.address; }
    void setAddress(String address) { this.address = address; }

    String getEmail() { return this.email; }
    void setEmail(String email) { this.email = email; }

    void setPhone(String phone) { this.phone = phone; }

    @Override
    public final JSONObject toJson() {
        // Convert to JSON
        JSONObject json = new JSONObject();
        // Only the id, the logo date and the photo list are sent; the name, contact fields and
        // system code are left out of the JSON.
        JsonUtils.putValue(json, "ID", this.id);

        // Add logo
        long logoDate = FileStore.exists(getLogoFileName()) ? this.lastLogoUpdate : 0;

        JSONObject logo = new JSONObject();
        // When the logo file is missing, the date sent is formatted from 0 rather than from
        // lastLogoUpdate.
        JsonUtils.putValue(logo, "BinaryUpdateDate", UtcDates.formatIsoUtc(logoDate));
        JsonUtils.putValue(json, "Logo", logo);

        // Add photos
        JSONArray images = new JSONArray();
        if (this.images != null) {
            for (TrOwnerPhoto photo : this.images) {
                JSONObject photoNode = new JSONObject();

                JsonUtils.putValue(photoNode, "Name", photo.name);

                // Zero out date if no file
                long photoDate = FileStore.exists(photo.getImageFileName()) ? photo.lastUpdate : 0;
                JsonUtils.putValue(photoNode, "BinaryUpdateDate", UtcDates.formatIsoUtc(photoDate));

                images.put(photoNode);
            }
        }
        JsonUtils.putValue(json, "Images", images);

        return json;
    }

    @Override
    public final void fromJson(JSONObject json) {
        // Parse from JSON
        this.setId(JsonUtils.getLong(json, "ID"));
        this.setName(JsonUtils.getString(json, "Name"));
        this.setSystemCode(JsonUtils.getString(json, "SystemCode"));
        this.setAddress(JsonUtils.getString(json, "Address"));
        this.setWebUrl(JsonUtils.getString(json, "WebUrl"));
        this.setEmail(JsonUtils.getString(json, "Email"));
        this.setPhone(JsonUtils.getString(json, "Phone"));

        // A code of 8 or more characters is kept as it is. A shorter code is read as hex, with 0
        // as the fallback, and formatted again as 8 upper-case hex digits, so "1a2" read as 418
        // becomes "000001A2".
        if (this.systemCode != null && this.systemCode.length() < 8) {
            // Pad short system codes to 8 hex digits
            String oldCode = this.systemCode;
            long code = ParseUtil.parseLongRadixOrDefault(oldCode, 16, 0);
            this.systemCode = String.format(Locale.US, "%08X", code);
        }

        JSONObject logo = JsonUtils.getJsonObject(json, "Logo");
        if (logo != null) {
            byte[] logoData = JsonUtils.getBytes(logo, "BinaryData");
            // The logo date is stored even when BinaryData is absent, so it can change without a
            // new file being written.
            long logoDate = JsonUtils.getDateMillis(logo, "BinaryUpdateDate");
            setLastLogoUpdate(logoDate);

            // If we received data, write it out
            if (logoData != null) FileStore.write(getLogoFileName(), logoData);
        }

        JSONArray array = JsonUtils.getJsonArray(json, "Images");
        // Replaces the previous photo list, and each photo is given this owner's id, set at the
        // start of this method, before its binary is written.
        this.images = JsonUtils.parseList(TrOwnerPhoto.class, array);
        if (this.images != null) {
            for (TrOwnerPhoto photo : this.images) {
                photo.ownerId = this.id;

                // If we received data, write it out
                if (photo.binaryData != null) FileStore.write(photo.getImageFileName(), photo.binaryData);
            }
        }
    }

    @Override
    public final String getTableName() { return "tr_owner_data"; }

    @Override
    public String[] getColumns() {
        // web_url is last here and in getColumnTypes. The two arrays are parallel and must keep the
        // same order and length.
        return new String[] {"id", "name", "system_code", "address", "email", "phone", "last_logo_update", "logo_path", "web_url"};
    }

    /**
     * There is one key, matched by getKeyWhereClause, and a null id becomes the text "null".
     */
    @Override
    public final String[] getKeys() { return new String[] { String.valueOf(getId()) }; }

    @Override
    public final String getKeyWhereClause() { return "id = ?"; }

    @Override
    public final String getPrimaryKeyColumns() { return null; }

    @Override
    public String[] getColumnTypes() {
        ArrayList<String> columnNames = new ArrayList<>();
        columnNames.add("INTEGER PRIMARY KEY AUTOINCREMENT");
        columnNames.add("TEXT");
        columnNames.add("TEXT");
        columnNames.add("TEXT");
        columnNames.add("TEXT");
        columnNames.add("TEXT");
        columnNames.add("INTEGER(8)");
        columnNames.add("TEXT");
        columnNames.add("TEXT");

        return CodecUtil.toArray(columnNames);
    }

    /**
     * Reads every column except logo_path and leaves images as it was.
     */
    @Override
    public void readFrom(Cursor cursor) {
        setId(cursor.getLong(cursor.getColumnIndex("id")));
        setName(cursor.getString(cursor.getColumnIndex("name")));
        setSystemCode(cursor.getString(cursor.getColumnIndex("system_code")));
        setAddress(cursor.getString(cursor.getColumnIndex("address")));
        setWebUrl(cursor.getString(cursor.getColumnIndex("web_url")));
        setEmail(cursor.getString(cursor.getColumnIndex("email")));
        setPhone(cursor.getString(cursor.getColumnIndex("phone")));
        setLastLogoUpdate(cursor.getLong(cursor.getColumnIndex("last_logo_update")));
    }

    @Override
    public void readFromParcel(Parcel in) { EntityUtil.readFromParcel(this, in); }
    @Override
    public void writeJsonToParcel(Parcel dest, int flags) { EntityUtil.writeToParcel(this, dest, flags); }

    /**
     * Falls back to the default Object text if formatting throws.
     */
    @Override
    public String toString() {
        try {
            return String.format(Locale.US, "id: %d, name: %s, systemCode: %s, phone: %s, address: %s, webUrl: %s, lastLogoUpdate: %s", id, name, systemCode, phone, address, webUrl, UtcDates.formatUtcMillis(this.lastLogoUpdate));
        } catch (Exception exception) { return super.toString(); }
    }
}
