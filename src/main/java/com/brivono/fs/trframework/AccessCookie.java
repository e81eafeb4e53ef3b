package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.util.Base64;
import android.util.JsonReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Represents an access cookie
 */
final class AccessCookie implements JsonParcelable, DbRecord {

    /**
     * Final and never replaced, only cleared and refilled. getMetaData hands out this live map, so
     * changes made by callers change the cookie itself.
     */
    private final HashMap<String, String> metaData;

    /**
     * Constructor
     */
    public AccessCookie() {
        super();
        metaData = new HashMap<>();
    }

    /**
     * Init (or reset) local fields
     */
    private void reset() {

        // Reset basic cookie properties
        number = null;
        type = null;
        data = null;
        serialNumber = null;
        systemCode = null;
        accessStart = null;
        accessEnd = null;

        // Reset extra fields
        deviceName = null;
        deviceDesc = null;
        accessCategory = null;
        accessCategoryDesc = null;
        ownerName = null;
        permissionId = null;
        permissionName = null;
        permissionDesc = null;
        cardCategoryName = null;
        cardCategoryDesc = null;
        setId = null;
        latitude = null;
        longitude = null;

        // Reset META-DATA
        metaData.clear();
    }

    /**
     * Cookie number
     */
    private Integer number;

    /**
     * Cookie Type
     */
    private Integer type;

    /**
     * Cookie Data in native format
     */
    private byte[] data;

    /**
     * Optional cookie components
     */
    private Long serialNumber;
    private Long systemCode;
    private Long accessStart;
    private Long accessEnd;

    /**
     * Device Name (Extra Parameter)
     */
    private String deviceName;

    /**
     * Device Description (Extra Parameter)
     */
    private String deviceDesc;

    /**
     * Access Category Name (Extra Parameter)
     */
    private String accessCategory;

    /**
     * Access Category Description (Extra Parameter)
     */
    private String accessCategoryDesc;

    /**
     * Owner name (Extra Parameter)
     */
    private String ownerName;

    /**
     * Permission Id (Extra Parameter)
     */
    private Long permissionId;

    /**
     * Permission Name (Extra Parameter)
     */
    private String permissionName;

    /**
     * Permission Description (Extra Parameter)
     */
    private String permissionDesc;

    /**
     * Card Category Name
     */
    private String cardCategoryName;

    /**
     * Card Category Description
     */
    private String cardCategoryDesc;

    /**
     * Cookie SetID (if any)
     */
    private String setId;

    /**
     * Latitude (Extra Parameter)
     */
    private Double latitude;

    /**
     * Longitude (Extra Parameter)
     */
    private Double longitude;

    /**
     * Cookie number (index)
     */
    public final Integer getNumber() {
        return number;
    }

    /**
     * Cookie number (index)
     */
    public final void setNumber(Integer number) {
        this.number = number;
    }

    /**
     * Get Cookie type
     */
    public final Integer getType() {
        return type;
    }

    /**
     * Set Cookie type
     */
    public final void setType(Integer type) {
        this.type = type;
    }

    /**
     * Cookie data in native format
     */
    public final byte[] getData() {
        return data;
    }

    /**
     * Set cookie data
     */
    public final void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Serial number
     */
    public final Long getSerialNumber() {
        return serialNumber;
    }

    /**
     * Set serial number
     */
    public final void setSerialNumber(Long serialNumber) {
        this.serialNumber = serialNumber;
    }

    /**
     * System code
     */
    public final Long getSystemCode() {
        return systemCode;
    }

    /**
     * Set system code
     */
    public final void setSystemCode(Long systemCode) {
        this.systemCode = systemCode;
    }

    /**
     * Access start date
     */
    public final Long getAccessStart() {
        return accessStart;
    }

    /**
     * Set access start date
     */
    public final void setAccessStart(Long accessStart) {
        this.accessStart = accessStart;
    }

    /**
     * Access end date
     */
    public final Long getAccessEnd() {
        return accessEnd;
    }

    /**
     * Set access end date
     */
    public final void setAccessEnd(Long accessEnd) {
        this.accessEnd = accessEnd;
    }

    /**
     * Device name (Extra Parameter)
     */
    public final String getDeviceName() {
        return deviceName;
    }

    /**
     * Set device name
     */
    public final void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Device description (Extra Parameter)
     */
    public final String getDeviceDesc() {
        return deviceDesc;
    }

    /**
     * Set device description
     */
    public final void setDeviceDesc(String deviceDesc) {
        this.deviceDesc = deviceDesc;
    }

    /**
     * Access category name (Extra Parameter)
     */
    public final String getAccessCategory() {
        return accessCategory;
    }

    /**
     * Set access category name
     */
    public final void setAccessCategory(String accessCategory) {
        this.accessCategory = accessCategory;
    }

    /**
     * Access category description (Extra Parameter)
     */
    public final String getAccessCategoryDesc() {
        return accessCategoryDesc;
    }

    /**
     * Set access category description
     */
    public final void setAccessCategoryDesc(String accessCategoryDesc) {
        this.accessCategoryDesc = accessCategoryDesc;
    }

    /**
     * Owner name (Extra Parameter)
     */
    public final String getOwnerName() {
        return ownerName;
    }

    /**
     * Set owner name
     */
    public final void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    /**
     * Permission id (Extra Parameter)
     */
    public final Long getPermissionId() {
        return permissionId;
    }

    /**
     * Set permission id
     */
    public final void setPermissionId(Long permissionId) {
        this.permissionId = permissionId;
    }

    /**
     * Permission name (Extra Parameter)
     */
    public final String getPermissionName() {
        return permissionName;
    }

    /**
     * Set permission name
     */
    public final void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    /**
     * Permission description (Extra Parameter)
     */
    public final String getPermissionDesc() {
        return permissionDesc;
    }

    /**
     * Set permission description
     */
    public final void setPermissionDesc(String permissionDesc) {
        this.permissionDesc = permissionDesc;
    }

    /**
     * Card Category Name
     */
    public final String getCardCategoryName() {
        return cardCategoryName;
    }

    /**
     * Set Card Category Name
     */
    public final void setCardCategoryName(String cardCategoryName) {
        this.cardCategoryName = cardCategoryName;
    }

    /**
     * Card Category Description
     */
    public final String getCardCategoryDesc() {
        return cardCategoryDesc;
    }

    /**
     * Set Card Category Description
     */
    public final void setCardCategoryDesc(String cardCategoryDesc) {
        this.cardCategoryDesc = cardCategoryDesc;
    }

    /**
     * Cookie SetID (if any)
     */
    public final String getSetId() {
        return setId;
    }

    /**
     * Set Cookie SetID (if any)
     */
    public final void setSetId(String setId) {
        this.setId = setId;
    }

    /**
     * Device latitude (Extra Parameter)
     */
    public final Double getLatitude() {
        return latitude;
    }

    /**
     * Set device latitude
     */
    public final void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    /**
     * Device longitude (Extra Parameter)
     */
    public final Double getLongitude() {
        return longitude;
    }

    /**
     * Set device longitude
     */
    public final void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Meta-Data
     */
    public final HashMap<String, String> getMetaData() {
        return metaData;
    }

    /**
     * Replaces the meta-data with the given key-value records
     */
    protected final void setMetaDataFrom(final ArrayList<CookieMetaData> values) {
        // Replaces all current entries. When two records share a key, the later one wins, and a
        // null list throws after the map is already cleared.
        getMetaData().clear();
        for (final CookieMetaData metaData : values) {
            getMetaData().put(metaData.getKey(), metaData.getValue());
        }
    }

    /**
     * Extracts the cookie number from the binary cookie data
     */
    public static int readNumber(final byte[] data) {
        return ByteReader.readUInt16(1, data, 0);
    }

    /**
     * Extracts the cookie type from the binary cookie data
     */
    public static int readType(final byte[] data) {
        // The type byte at offset 2 selects the layout used by readSystemCode, readSerialNumber
        // and parseRawData.
        return ByteReader.readUInt8(data, 2);
    }

    /**
     * Extracts the cookie system code from the binary cookie data
     */
    public static long readSystemCode(final byte[] data) {
        // Where the system code sits depends on the type: offset 8 for type 0, and offset 4 for
        // types 5, 0x31 and 0x33. Any other type returns 0, which cannot be told apart from a real
        // code of zero.
        final int type = readType(data);
        int position = 0;
        switch (type) {
            case 0: {
                position = 8;
                break;
            }
            case 5:
            case 0x31:
            case 0x33: {
                position = 4;
                break;
            }
            default: {
                // No Operation Requested
                return 0;
            }
        }
        return ByteReader.readUInt32(1, data, position);
    }

    /**
     * Extracts the cookie serial number from the binary cookie data
     */
    public static long readSerialNumber(final byte[] data) {
        // Types 0, 6, 0x30 and 0x34 carry a serial number at offset 4, and every other type yields
        // 0. Type 0 therefore has its serial at 4 and its system code at 8.
        final int type = readType(data);
        long id = 0;
        switch (type) {
            case 0:
            case 6:
            case 0x30:
            case 0x34:
                id = ByteReader.readUInt32(1, data, 4);
                break;
        }
        return id;
    }

    /**
     * Formats the system code as a 4 hex digits string
     */
    public static String formatSystemCode(final long systemCode) {
        // Example: 26 gives "1a", padded to "001A". A negative value gives 16 hex digits from
        // Long.toHexString.
        String code = Long.toHexString(systemCode);
        code = CodecUtil.padLeft(code, '0', 4).toUpperCase();
        return code;
    }

    /**
     * <b>INTERNAL USE ONLY</b>
     * <p>
     * Adds the columns needed to support the cookie card category.
     */
    static ArrayList<String> cardCategoryColumns() {
        // Only builds the statements; the caller runs them. Names and types must match the card
        // category entries in getColumns and getColumnTypes.
        final ArrayList<String> commands = new ArrayList<>();
        commands.add(SqlTableBuilder.addColumn(
                "tr_cookie",
                "card_category_name",
                "TEXT"));

        commands.add(SqlTableBuilder.addColumn(
                "tr_cookie",
                "card_category_desc",
                "TEXT"));
        return commands;
    }

    /**
     * <b>INTERNAL USE ONLY</b>
     * <p>
     * Builds the SQL statements that rebuild the cookies table with the base columns.
     */
    static ArrayList<String> buildMigrationV1() {
        // Order matters. The rename frees the name tr_cookie for the new table, and the copy must
        // run before the old table is dropped. Only the base columns are created and copied, so
        // data in any other column does not survive this rebuild.
        final ArrayList<String> commands = new ArrayList<>();

        // Make a copy of the current table
        commands.add(SqlTableBuilder.renameTable(
                "tr_cookie",
                "tr_cookie_old"));

        // Create the new table
        commands.add(SqlTableBuilder.createTable(
                "tr_cookie",
                baseColumnTypes(),
                null));

        // Copy the contents from the old table
        commands.add(SqlTableBuilder.copyRows(
                "tr_cookie_old",
                "tr_cookie",
                baseColumnNames()));

        // Drop the old table
        commands.add(SqlTableBuilder.dropTable(
                "tr_cookie_old"));
        return commands;
    }

    /**
     * <b>INTERNAL USE ONLY</b>
     * <p>
     * Adds the columns needed to support cookie set ID.
     */
    static ArrayList<String> setIdColumns() {
        // Adds set_id as TEXT, matching its entry in getColumnTypes.
        final ArrayList<String> commands = new ArrayList<>();
        commands.add(SqlTableBuilder.addColumn(
                "tr_cookie",
                "set_id",
                "TEXT"));
        return commands;
    }

    /**
     * <b>INTERNAL USE ONLY</b>
     * <p>
     * Builds the SQL statements that rebuild the cookie table with the Card Category columns.
     */
    static ArrayList<String> buildMigrationV3() {
        // Same rename, create, copy, drop sequence as buildMigrationV1, with its own temporary
        // name. The copy names the card category columns, so the old table is expected to have
        // them already.
        final ArrayList<String> commands = new ArrayList<>();

        // Make a copy of the current table
        commands.add(SqlTableBuilder.renameTable(
                "tr_cookie",
                "tr_cookie_old_v3"));

        // Create the new table
        commands.add(SqlTableBuilder.createTable(
                "tr_cookie",
                columnTypesWithCard(),
                null));

        // Copy the contents from the old table
        commands.add(SqlTableBuilder.copyRows(
                "tr_cookie_old_v3",
                "tr_cookie",
                columnNamesWithCard()));

        // Drop the old table
        commands.add(SqlTableBuilder.dropTable(
                "tr_cookie_old_v3"));
        return commands;
    }

    /**
     * <b>INTERNAL USE ONLY</b>
     * <p>
     * Adds the columns needed to support device GPS latitude and longitude.
     */
    static ArrayList<String> latitudeLongitudeColumns() {
        // REAL matches the getColumnTypes entries that readDouble and putDouble work with.
        final ArrayList<String> commands = new ArrayList<>();

        // Add the latitude column
        commands.add(SqlTableBuilder.addColumn(
                "tr_cookie",
                "latitude",
                "REAL"));

        // Add the longitude column
        commands.add(SqlTableBuilder.addColumn(
                "tr_cookie",
                "longitude",
                "REAL"));
        return commands;
    }

    /**
     * <b>INTERNAL USE ONLY</b>
     * <p>
     * Builds the SQL statements that rebuild the cookie table with the set ID column.
     */
    static ArrayList<String> buildMigrationV4() {
        // columnTypesWithSetId has no latitude or longitude, so this rebuild leaves the table
        // without them. latitudeLongitudeColumns is the step that adds them.
        final ArrayList<String> commands = new ArrayList<>();
        // Make a copy of the current table
        commands.add(SqlTableBuilder.renameTable(
                "tr_cookie",
                "tr_cookie_old_v4"));
        // Create the new table
        commands.add(SqlTableBuilder.createTable(
                "tr_cookie",
                columnTypesWithSetId(),
                null));
        // Copy the contents from the old table, add set_id at the end
        commands.add(SqlTableBuilder.copyRows(
                "tr_cookie_old_v4",
                "tr_cookie",
                columnNamesWithSetId()));
        // Drop the old table
        commands.add(SqlTableBuilder.dropTable(
                "tr_cookie_old_v4"));
        return commands;
    }

    /**
     * <b>INTERNAL USE ONLY</b>
     * List of columns to copy to new table structure.
     */
    private static String[] baseColumnNames() {
        // Must list exactly the keys of baseColumnTypes. A name missing here is created in the new
        // table but left empty by the copy.
        return new String[] {
                "number",
                "type",
                "data",
                "serial_number",
                "system_code",
                "access_start",
                "access_end",
                "device_name",
                "device_desc",
                "access_category",
                "access_category_desc",
                "owner_name",
                "permission_id",
                "permission_name",
                "permission_desc"
        };
    }

    /**
     * <b>INTERNAL USE ONLY</b>
     * List of columns to copy after the card category was added to the table
     */
    private static String[] columnNamesWithCard() {
        return new String[] {
                "number",
                "type",
                "data",
                "serial_number",
                "system_code",
                "access_start",
                "access_end",
                "device_name",
                "device_desc",
                "access_category",
                "access_category_desc",
                "owner_name",
                "permission_id",
                "permission_name",
                "permission_desc",
                "card_category_name",
                "card_category_desc"
        };
    }

    /**
     * <b>INTERNAL USE ONLY</b>
     * List of columns to copy after the set ID was added to the table
     */
    private static String[] columnNamesWithSetId() {
        return new String[] {
                "number",
                "type",
                "data",
                "serial_number",
                "system_code",
                "access_start",
                "access_end",
                "device_name",
                "device_desc",
                "access_category",
                "access_category_desc",
                "owner_name",
                "permission_id",
                "permission_name",
                "permission_desc",
                "card_category_name",
                "card_category_desc",
                "set_id"
        };
    }

    /**
     * <b>INTERNAL USE ONLY</b>
     * List of columns to create to old table structure.
     */
    private static Map<String, String> baseColumnTypes() {
        // HashMap keeps no insertion order, so the listing order here says nothing about column
        // order in the created table. The copies match columns by name.
        final Map<String, String> columns = new HashMap<>();

        columns.put("number", "INTEGER(4)");
        columns.put("type", "INTEGER(4)");
        columns.put("data", "BLOB");
        columns.put("serial_number", "INTEGER(4)");
        columns.put("system_code", "INTEGER(4)");
        columns.put("access_start", "INTEGER(8)");
        columns.put("access_end", "INTEGER(8)");
        columns.put("device_name", "TEXT");
        columns.put("device_desc", "TEXT");
        columns.put("access_category", "TEXT");
        columns.put("access_category_desc", "TEXT");
        columns.put("owner_name", "TEXT");
        columns.put("permission_id", "INTEGER(4)");
        columns.put("permission_name", "TEXT");
        columns.put("permission_desc", "TEXT");
        return columns;
    }

    /**
     * <b>INTERNAL USE ONLY</b>
     * List of columns to create after the card category was added to the table
     */
    private static Map<String, String> columnTypesWithCard() {
        // baseColumnTypes builds a new map on every call, so these additions never leak into later
        // base results.
        final Map<String, String> columns = baseColumnTypes();
        columns.put("card_category_name", "TEXT");
        columns.put("card_category_desc", "TEXT");
        return columns;
    }

    /**
     * <b>INTERNAL USE ONLY</b>
     * List of columns to create after the set ID was added to the table
     */
    private static Map<String, String> columnTypesWithSetId() {
        final Map<String, String> columns = columnTypesWithCard();
        columns.put("set_id", "TEXT");
        return columns;
    }

    /**
     * Errors are logged as warnings and never rethrown. A failure part way leaves the fields read
     * so far set and the rest null.
     */
    public final void fillFromJsonReader(JsonReader reader) {
        // reset runs before the null check, so a null reader still leaves an empty cookie. Any new
        // field must also be cleared in reset, or a reused instance keeps values from its previous
        // fill.
        try {
            // Begin with a fresh state
            reset();

            // Sanity Check
            if (reader == null) {
                return;
            }

            // Deserialize the properties
            reader.beginObject();

            // Property names are case-sensitive, and any name not matched below has its value
            // skipped.
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    // parseRawData touches only number, type, serial, system code, data and the
                    // access range. "Data" may therefore come before or after the descriptive
                    // fields without overwriting them.
                    case "Data":
                        // Parse binary data
                        String value = reader.nextString();
                        if (value != null) {
                            // Input that is not valid Base64 throws IllegalArgumentException,
                            // which ends parsing of the whole object at this point.
                            byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
                            parseRawData(bytes);
                        }
                        break;
                    case "DeviceName":
                        setDeviceName(reader.nextString());
                        break;
                    case "DeviceNameDescription":
                        setDeviceDesc(reader.nextString());
                        break;
                    case "AccessCategoryName":
                        setAccessCategory(reader.nextString());
                        break;
                    case "AccessCategoryDescription":
                        setAccessCategoryDesc(reader.nextString());
                        break;
                    case "DeviceOwnerName":
                        setOwnerName(reader.nextString());
                        break;
                    case "PermissionId":
                        // A value that is not a whole number throws and stops the remaining
                        // properties from being read.
                        setPermissionId(reader.nextLong());
                        break;
                    case "PermissionName":
                        setPermissionName(reader.nextString());
                        break;
                    case "PermissionDescription":
                        setPermissionDesc(reader.nextString());
                        break;
                    case "CardCategoryName":
                        setCardCategoryName(reader.nextString());
                        break;
                    case "CardCategoryDescription":
                        setCardCategoryDesc(reader.nextString());
                        break;
                    case "SetID":
                        setSetId(reader.nextString());
                        break;
                    case "GPSLatitude":
                        setLatitude(reader.nextDouble());
                        break;
                    case "GPSLongitude":
                        setLongitude(reader.nextDouble());
                        break;
                    case "MetaData":
                        // Replaces whatever metadata the cookie already holds.
                        parseMetaData(reader);
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();
        } catch (Exception ex) {
            FrameworkLogger.logWarningThrowable(AccessCookie.class, "fillFromJsonReader", ex);
        }
    }

    /**
     * Parses a JSON object of string values and stores all of them in
     * the internal meta-data.
     */
    private void parseMetaData(android.util.JsonReader reader) {
        // A null reader leaves the metadata untouched. Otherwise the map is cleared first, so a
        // value that is not a string or number throws and keeps only the entries read before it.
        if (reader != null) {
            try {
                getMetaData().clear();
                reader.beginObject();
                while (reader.hasNext()) {
                    String key = reader.nextName();
                    String value = reader.nextString();
                    getMetaData().put(key, value);
                }
                reader.endObject();
            }
            catch (Exception ex) {
                FrameworkLogger.logWarningThrowable(AccessCookie.class, "parseMetaData", ex);
            }
        }
    }

    /**
     * Parses the binary cookie data and updates the cookie properties.
     */
    public final void parseRawData(final byte[] bytes) {
        // Null bytes leave every field unchanged. The access range is reset to null and only set
        // again for types 0x34 and 0x01. Every other type returns early with both left null.
        if (bytes != null) {
            final int number = AccessCookie.readNumber(bytes);
            final int type = AccessCookie.readType(bytes);
            final long serialNumber = AccessCookie.readSerialNumber(bytes);
            final long systemCode = AccessCookie.readSystemCode(bytes);

            setNumber(number);
            setType(type);
            setSerialNumber(serialNumber);
            setSystemCode(systemCode);
            setData(bytes);
            setAccessStart(null);
            setAccessEnd(null);

            // Update Extra Properties
            final long base = UtcDates.utcMillis(2000, 1, 1, 0, 0, 0);

            // Local variables
            long aStart = 0;
            long aEnd = 0;
            long offset;
            int duration;

            switch (type) {
                case 0x34: {
                    final MessageFrame frame = new MessageFrame();
                    frame.parse(bytes);

                    long quarterMillis = AccessCookie.quarterHourMillis;
                    // The version acts as a shift in quarter hours that is subtracted from both
                    // dates. For example, version 4 gives 4 × 900,000 = 3,600,000 ms, so one hour
                    // earlier.
                    offset = quarterMillis * frame.version;
                    duration = frame.counter;

                    // Start is set only when the frame carries a timestamp, but end is still set
                    // below.
                    if (frame.hasTimestamp) {
                        aStart = base + (quarterMillis * frame.timestamp) - offset;
                        setAccessStart(aStart);
                    }
                    break;
                }
                case 0x01: {
                    long quarterMillis = AccessCookie.quarterHourMillis;
                    // Example: version 0 and activate value 96 give start = base + 96 × 900,000 =
                    // base + 86,400,000 ms, one day after the base.
                    offset = quarterMillis * ByteReader.readUInt8(bytes, AccessCookie.offsetCookieVersion);
                    int quarterHour = ByteReader.readUInt24At(1, bytes, AccessCookie.offsetActivateValue);
                    duration = ByteReader.readUInt24At(1, bytes, AccessCookie.offsetCounterValue);
                    aStart = base + (quarterMillis * quarterHour) - offset;
                    setAccessStart(aStart);
                    break;
                }
                default:
                    return;
            }

            // The counter is counted from the base, like the start, not from the start. Counter
            // 192 with offset 0 gives base + 172,800,000 ms, two days after the base.
            // quarterHourMillis is a long, so the product is computed in long and cannot overflow
            // int.
            aEnd = base + (AccessCookie.quarterHourMillis * duration) - offset;
            setAccessEnd(aEnd);
        }
    }

    /**
     * Offset of the Cookie Version
     */
    private static final int offsetCookieVersion = 25;

    /**
     * Offset of the Activate Value (15 minutes units from Jan 1st 2000, UTC)
     */
    private static final int offsetActivateValue = 26;

    /**
     * Offset of he Counter Value
     */
    private static final int offsetCounterValue = 29;

    /**
     * Quarter of hour
     */
    private static final long quarterHourMillis = 15L * 60L * 1000L;

    /**
     * Converts this cookie to a JSON Object
     */
    @Override
    public JSONObject toJson() {
        return EntityUtil.createJson(this);
    }

    /**
     * Fills this cookie from the supplied JSON Object
     */
    @Override
    public final void fromJson(JSONObject jsonObject) {
        // Unlike fillFromJsonReader, this does not call reset and never touches the metadata. Each
        // field takes whatever JsonUtils returns for its key, and the coordinates fall back to
        // null.
        this.parseRawData(JsonUtils.getByteArray(jsonObject, "Data"));
        this.setDeviceName(JsonUtils.getString(jsonObject, "DeviceName"));
        this.setDeviceDesc(JsonUtils.getString(jsonObject, "DeviceNameDescription"));
        this.setAccessCategory(JsonUtils.getString(jsonObject, "AccessCategoryName"));
        this.setAccessCategoryDesc(JsonUtils.getString(jsonObject, "AccessCategoryDescription"));
        this.setOwnerName(JsonUtils.getString(jsonObject, "DeviceOwnerName"));
        this.setPermissionId(JsonUtils.getLong(jsonObject, "PermissionId"));
        this.setPermissionName(JsonUtils.getString(jsonObject, "PermissionName"));
        this.setPermissionDesc(JsonUtils.getString(jsonObject, "PermissionDescription"));
        this.setCardCategoryName(JsonUtils.getString(jsonObject, "CardCategoryName"));
        this.setCardCategoryDesc(JsonUtils.getString(jsonObject, "CardCategoryDescription"));
        this.setSetId(JsonUtils.getString(jsonObject, "SetID"));
        this.setLatitude(JsonUtils.getDouble(jsonObject, "GPSLatitude", null));
        this.setLongitude(JsonUtils.getDouble(jsonObject, "GPSLongitude", null));
    }

    @Override
    public void readFromParcel(Parcel in) {
        EntityUtil.readFromParcel(this, in);
    }

    @Override
    public void writeJsonToParcel(Parcel dest, int flags) {
        EntityUtil.writeToParcel(this, dest, flags);
    }

    @Override
    public final String getTableName() {
        return "tr_cookie";
    }

    @Override
    public final String[] getColumns() {
        return new String[] {
                "number",
                "type",
                "data",
                "serial_number",
                "system_code",
                "access_start",
                "access_end",
                "device_name",
                "device_desc",
                "access_category",
                "access_category_desc",
                "owner_name",
                "permission_id",
                "permission_name",
                "permission_desc",
                "card_category_name",
                "card_category_desc",
                "set_id",
                "latitude",
                "longitude"
        };
    }

    /**
     * The number is the row key for "number = ?". A null number becomes the string "null" through
     * String.valueOf.
     */
    @Override
    public final String[] getKeys() {
        return new String[] {
                String.valueOf(this.getNumber())
        };
    }

    @Override
    public final String[] getColumnTypes() {
        // One SQL type per getColumns entry, in the same order.
        return new String[] {
                "INTEGER(4)", // number
                "INTEGER(4)", // type
                "BLOB",       // data
                "INTEGER(4)", // serial
                "INTEGER(4)", // sys
                "INTEGER(8)", // start
                "INTEGER(8)", // end
                "TEXT",       // device
                "TEXT",       // description
                "TEXT",       // category
                "TEXT",       // description
                "TEXT",       // owner name
                "INTEGER(4)", // permission id
                "TEXT",       // permission name
                "TEXT",       // permission description
                "TEXT",       // card category name
                "TEXT",       // card category description
                "TEXT",       // cookie set id
                "REAL",       // latitude
                "REAL",       // longitude
        };
    }

    /**
     * Only latitude and longitude keep SQL NULL as null. Every other numeric column is read into a
     * primitive, so an unset access date comes back as a number, not null.
     */
    @Override
    public final void readFrom(final Cursor cursor) {
        final int number = cursor.getInt(cursor.getColumnIndex("number"));
        final int type = cursor.getInt(cursor.getColumnIndex("type"));
        final byte[] data = cursor.getBlob(cursor.getColumnIndex("data"));
        final long serialNumber = cursor.getLong(cursor.getColumnIndex("serial_number"));
        final long systemCode = cursor.getLong(cursor.getColumnIndex("system_code"));
        final long accessStart = cursor.getLong(cursor.getColumnIndex("access_start"));
        final long accessEnd = cursor.getLong(cursor.getColumnIndex("access_end"));
        final String device = cursor.getString(cursor.getColumnIndex("device_name"));
        final String deviceDesc = cursor.getString(cursor.getColumnIndex("device_desc"));
        final String category = cursor.getString(cursor.getColumnIndex("access_category"));
        final String categoryDesc = cursor.getString(cursor.getColumnIndex("access_category_desc"));
        final String owner = cursor.getString(cursor.getColumnIndex("owner_name"));
        final long permission = cursor.getLong(cursor.getColumnIndex("permission_id"));
        final String permissionName = cursor.getString(cursor.getColumnIndex("permission_name"));
        final String permissionDesc = cursor.getString(cursor.getColumnIndex("permission_desc"));
        final String cardCategoryName = cursor.getString(cursor.getColumnIndex("card_category_name"));
        final String cardCategoryDesc = cursor.getString(cursor.getColumnIndex("card_category_desc"));
        final String setId = cursor.getString(cursor.getColumnIndex("set_id"));
        final Double latitude = readDouble(cursor, "latitude");
        final Double longitude = readDouble(cursor, "longitude");

        this.setNumber(number);
        this.setType(type);
        this.setData(data);
        this.setSerialNumber(serialNumber);
        this.setSystemCode(systemCode);
        this.setAccessStart(accessStart);
        this.setAccessEnd(accessEnd);
        this.setDeviceName(device);
        this.setDeviceDesc(deviceDesc);
        this.setAccessCategory(category);
        this.setAccessCategoryDesc(categoryDesc);
        this.setOwnerName(owner);
        this.setPermissionId(permission);
        this.setPermissionName(permissionName);
        this.setPermissionDesc(permissionDesc);
        this.setCardCategoryName(cardCategoryName);
        this.setCardCategoryDesc(cardCategoryDesc);
        this.setSetId(setId);
        this.setLatitude(latitude);
        this.setLongitude(longitude);
    }

    /**
     * The isNull check lets missing coordinates stay null instead of becoming 0.0.
     */
    private Double readDouble(final Cursor cursor, final String columnName) {
        final int index = cursor.getColumnIndex(columnName);
        return cursor.isNull(index) ? null : cursor.getDouble(index);
    }

    @Override
    public final String getKeyWhereClause() {
        return String.format(
                "%s = ?",
                "number"
        );
    }

    @Override
    public final String getPrimaryKeyColumns() {
        return "number";
    }

    @Override
    public final ContentValues toContentValues() {
        // Column names must match getColumns exactly, since readFrom looks them up by these same
        // names.
        final ContentValues values = new ContentValues();
        ContentValuesUtils.putInteger(values, "number", this.getNumber());
        ContentValuesUtils.putInteger(values, "type", this.getType());
        ContentValuesUtils.putBlob(values, "data", this.getData());
        ContentValuesUtils.putLong(values, "serial_number", this.getSerialNumber());
        ContentValuesUtils.putLong(values, "system_code", this.getSystemCode());
        ContentValuesUtils.putLong(values, "access_start", this.getAccessStart());
        ContentValuesUtils.putLong(values, "access_end", this.getAccessEnd());
        ContentValuesUtils.putString(values, "device_name", this.getDeviceName());
        ContentValuesUtils.putString(values, "device_desc", this.getDeviceDesc());
        ContentValuesUtils.putString(values, "access_category", this.getAccessCategory());
        ContentValuesUtils.putString(values, "access_category_desc", this.getAccessCategoryDesc());
        ContentValuesUtils.putString(values, "owner_name", this.getOwnerName());
        ContentValuesUtils.putLong(values, "permission_id", this.getPermissionId());
        ContentValuesUtils.putString(values, "permission_name", this.getPermissionName());
        ContentValuesUtils.putString(values, "permission_desc", this.getPermissionDesc());
        ContentValuesUtils.putString(values, "card_category_name", this.getCardCategoryName());
        ContentValuesUtils.putString(values, "card_category_desc", this.getCardCategoryDesc());
        ContentValuesUtils.putString(values, "set_id", this.getSetId());
        ContentValuesUtils.putDouble(values, "latitude", this.getLatitude());
        ContentValuesUtils.putDouble(values, "longitude", this.getLongitude());
        return values;
    }

    /**
     * Debugging
     */
    @Override
    public String toString() {
        try {
            // A null type or system code throws on unboxing, and the catch then returns
            // Object.toString instead.
            String hex = Integer.toHexString(this.type.intValue());
            String system = AccessCookie.formatSystemCode(this.systemCode.longValue());

            return String.format(Locale.US,
                    "num=%d, type=%s, serial=%d, sys=%s, data=%s",
                    this.number, hex, this.serialNumber, system, CodecUtil.toHex(this.data));
         }
        catch (Exception ex) {
            return super.toString();
        }
    }
}
