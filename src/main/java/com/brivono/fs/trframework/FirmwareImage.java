package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Update image data
 */
class FirmwareImage implements JsonParcelable, DbRecord {

    /**
     * Firmware image Id
     */
    private Long firmwareImageId;

    /**
     * Firmware set ID
     */
    private Long firmwareSetId;

    /**
     * Image data
     */
    private String image;

    /**
     * Modified date
     */
    private Long modifiedDate;

    /**
     * Modified by
     */
    private String modifiedBy;

    /**
     * Name
     */
    private String name;

    /**
     * Version
     */
    private String version;

    /**
     * Firmware component
     */
    private DeviceType firmwareComponent;

    /**
     * Owner id
     */
    private Long ownerId;

    /**
     * Parsed version major
     */
    private Integer versionMajor;

    /**
     * Parsed version minor
     */
    private Integer versionMinor;

    /**
     * Parse a "major.minor" version string into its parts
     */
    private void parseVersion() {
        // Sets the parts only when the version has exactly two dot-separated pieces, e.g. "2.15"
        // gives major 2 and minor 15. "2", "2.15.1" or "" set nothing. A non-numeric piece is
        // logged, not thrown; "2.x" still sets major 2 before failing, leaving minor unchanged.
        try {
            String version = getVersion();
            if ((version != null) && (version.length() > 0)) {
                // split takes a regular expression, so the dot is escaped; a bare "." would match
                // every character.
                String sp[] = version.split("\\.");
                if (sp.length == 2) {
                    setVersionMajor(Integer.valueOf(sp[0], 10));
                    setVersionMinor(Integer.valueOf(sp[1], 10));
                }
            }
        } catch (Exception e) {
            FrameworkLogger.logErrorThrowable(FirmwareImage.class, "parseVersion", e);
        }
    }

    // ----------------------------------------------------------------- Getters

    Long getModifiedDate() {
        return modifiedDate;
    }

    String getModifiedBy() {
        return modifiedBy;
    }

    String getName() {
        return name;
    }

    String getVersion() {
        return version;
    }

    DeviceType getFirmwareComponent() {
        return firmwareComponent;
    }

    Long getOwnerId() {
        return ownerId;
    }

    Integer getVersionMajor() {
        return versionMajor;
    }

    Integer getVersionMinor() {
        return versionMinor;
    }

    Long getFirmwareImageId() {
        return firmwareImageId;
    }

    Long getFirmwareSetId() {
        return firmwareSetId;
    }

    String getImage() {
        return image;
    }

    // ----------------------------------------------------------------- Setters

    void setFirmwareImageId(Long firmwareImageId) {
        this.firmwareImageId = firmwareImageId;
    }

    void setFirmwareSetId(Long firmwareSetId) {
        this.firmwareSetId = firmwareSetId;
    }

    void setModifiedDate(Long modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    void setModifiedBy(String modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    void setName(String name) {
        this.name = name;
    }

    void setVersion(String version) {
        this.version = version;
    }

    void setFirmwareComponent(DeviceType firmwareComponent) {
        this.firmwareComponent = firmwareComponent;
    }

    void setOwnerId(Long ownerId) {
        this.ownerId = ownerId;
    }

    void setVersionMajor(Integer versionMajor) {
        this.versionMajor = versionMajor;
    }

    void setVersionMinor(Integer versionMinor) {
        this.versionMinor = versionMinor;
    }

    void setImage(String image) {
        this.image = image;
    }

    // ----------------------------------------------------------------- Object

    /**
     * Returns a string representation of the object.
     */
    @Override
    public String toString() {
        try {
            // A null id or setId prints as "null" under %d; any formatting failure falls back to
            // the default Object string.
            return String.format(Locale.US, "id: %d, setId: %d, name: %s, version: %s", this.firmwareImageId, this.firmwareSetId, this.name, this.version);
        } catch (Exception e) {
            return super.toString();
        }
    }

    // ----------------------------------------------------------------- DbRecord

    /**
     * DbRecord: Get table name
     *
     * @return the name of the table
     */
    @Override
    public final String getTableName() {
        return "tr_firmware_image";
    }

    /**
     * DbRecord: Get table columns
     *
     * @return an array of columns names
     */
    @Override
    public String[] getColumns() {
        // Order and count must match getColumnTypes, which pairs each column with its type by
        // position.
        return new String[] { "firmware_image_id", "firmware_set_id", "image", "modified_date", "modified_by", "name", "version", "firmware_component", "owner_id", "version_major", "version_minor" };
    }

    /**
     * DbRecord: Primary key values
     *
     * @return an array of key values
     */
    @Override
    public final String[] getKeys() {
        // A null id becomes the text "null" here.
        return new String[] { String.valueOf(getFirmwareImageId()) };
    }

    /**
     * DbRecord: Primary key column name
     *
     * @return the primary key column name
     */
    @Override
    public final String getPrimaryKeyColumns() {
        // Returns the bare key column; the "= ?" form used to select one row comes from
        // getKeyWhereClause.
        return "firmware_image_id";
    }

    /**
     * DbRecord: Where clause matching the primary key
     *
     * @return where clause for the primary key
     */
    @Override
    public final String getKeyWhereClause() {
        // The single placeholder is bound with the one value from getKeys.
        return String.format("%s = ?", "firmware_image_id");
    }

    /**
     * DbRecord: Get table column types
     *
     * @return an array with column types
     */
    @Override
    public String[] getColumnTypes() {
        // Column types, one per entry of getColumns and in the same order; changing one list means
        // changing the other.
        return new String[] { "INTEGER(8)", "INTEGER(8)", "TEXT", "INTEGER(8)", "TEXT", "TEXT", "TEXT", "INTEGER(1)", "INTEGER(8)", "INTEGER(4)", "INTEGER(4)" };
    }

    /**
     * DbRecord: Convert record to ContentValues for database
     *
     * @return a ContentValues value initialized from this object
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        ContentValuesUtils.putLong(values, "firmware_image_id", getFirmwareImageId());
        ContentValuesUtils.putLong(values, "firmware_set_id", getFirmwareSetId());
        ContentValuesUtils.putString(values, "image", getImage());
        ContentValuesUtils.putLong(values, "modified_date", getModifiedDate());
        ContentValuesUtils.putString(values, "modified_by", getModifiedBy());
        ContentValuesUtils.putString(values, "name", getName());
        ContentValuesUtils.putString(values, "version", getVersion());
        // The firmware component must be set before this call; a null component throws here.
        ContentValuesUtils.putInteger(values, "firmware_component", getFirmwareComponent().getCode());
        ContentValuesUtils.putLong(values, "owner_id", getOwnerId());
        ContentValuesUtils.putInteger(values, "version_major", getVersionMajor());
        ContentValuesUtils.putInteger(values, "version_minor", getVersionMinor());
        return values;
    }

    /**
     * DbRecord: Convert record from database
     *
     * @param cr cursor position that points to the local values
     */
    @Override
    public void readFrom(Cursor cr) {
        setFirmwareImageId(cr.getLong(cr.getColumnIndex("firmware_image_id")));
        setFirmwareSetId(cr.getLong(cr.getColumnIndex("firmware_set_id")));
        setImage(cr.getString(cr.getColumnIndex("image")));
        setModifiedDate(cr.getLong(cr.getColumnIndex("modified_date")));
        setModifiedBy(cr.getString(cr.getColumnIndex("modified_by")));
        setName(cr.getString(cr.getColumnIndex("name")));
        setVersion(cr.getString(cr.getColumnIndex("version")));
        // Stored as a numeric code and mapped back through DeviceType.fromCode, mirroring getCode
        // on write.
        setFirmwareComponent(DeviceType.fromCode(cr.getInt(cr.getColumnIndex("firmware_component"))));
        setOwnerId(cr.getLong(cr.getColumnIndex("owner_id")));
        setVersionMajor(cr.getInt(cr.getColumnIndex("version_major")));
        setVersionMinor(cr.getInt(cr.getColumnIndex("version_minor")));
    }

    // -------------------------------------------------------------- JsonParcelable

    /**
     * JsonParcelable: To JSONObject
     *
     * @return converted JSONObject
     */
    @Override
    public JSONObject toJson() {
        // Field mapping for JSON and Parcel is left to EntityUtil.
        return EntityUtil.createJson(this);
    }

    /**
     * JsonParcelable: Parse from JSON
     */
    @Override
    public final void fromJson(JSONObject jobj) {
        // Key strings must match the incoming JSON field names exactly, spelling included.
        setFirmwareImageId(JsonUtils.getLong(jobj, "FirmwareImage_ID"));
        setFirmwareSetId(JsonUtils.getLong(jobj, "FirmwareSet_ID"));
        setName(JsonUtils.getString(jobj, "Name"));
        setVersion(JsonUtils.getString(jobj, "Version"));
        setModifiedBy(JsonUtils.getString(jobj, "ModifiedBy"));
        setModifiedDate(JsonUtils.getDate(jobj, "ModifedDate"));
        setImage(JsonUtils.getString(jobj, "Image"));
        // Must follow setName, since the component is looked up from the name label.
        setFirmwareComponent(DeviceType.fromLabel(getName()));
        // Cleared first so a missing or malformed version leaves both parts null rather than
        // keeping earlier values.
        setVersionMajor(null);
        setVersionMinor(null);
        parseVersion();
    }

    /**
     * JsonParcelable: Write to Parcel
     *
     * @param out the Parcel to write
     */
    @Override
    public void writeJsonToParcel(Parcel out, int flags) {
        EntityUtil.writeToParcel(this, out, flags);
    }

    /**
     * JsonParcelable: Read from Parcel
     *
     * @param in the parcel to read from
     */
    @Override
    public void readFromParcel(Parcel in) {
        EntityUtil.readFromParcel(this, in);
    }
}
