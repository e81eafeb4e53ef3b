package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Holds information about an access device and authorization data.
 */
public final class AccessDevice implements Parcelable {

    /**
     * Compares two access devices by average RSSI value.
     *
     * @param ascending true for ascending sort order; false for descending
     * @return The comparator that was generated
     */
    public static Comparator<AccessDevice> comparatorByRssi(final boolean ascending) {
        // Orders devices by their smoothed average RSSI, not by the last raw reading.
        return new Comparator<AccessDevice>() {
            @Override
            public int compare(AccessDevice lhs, AccessDevice rhs) {
                // A null on either side compares as equal. Both averages must be non-null, because
                // compareRssi unboxes them.
                if ((lhs != null) && (rhs != null)) {
                    final Integer lr = lhs.getAverageRssi();
                    final Integer rr = rhs.getAverageRssi();
                    return compareRssi(lr, rr, ascending);
                }
                return 0;
            }
        };
    }

    /**
     * Serial number of the peripheral
     */
    private String serialNumber;
    /**
     * Name of the peripheral
     */
    private String deviceName;
    /**
     * Descriptio of the peripheral
     */
    private String deviceDescription;
    /**
     * Access Category Name to be displayed
     */
    private String accessCategory;
    /**
     * Access Category Description to be displayed
     */
    private String accessCategoryDescription;
    /**
     * The access start.
     */
    private Long accessStartDate;
    /**
     * The access end.
     */
    private Long accessEndDate;
    /**
     * Unique card ID.
     */
    private Long permissionId;
    /**
     * Name of the permission.
     */
    private String permissionName;
    /**
     * Description of the permission.
     */
    private String permissionDescription;
    /**
     * The name of the owner associated with the card.
     */
    private String ownerName;
    /**
     * Set ID associated the owner
     */
    private String setId;
    /**
     * Card category name
     */
    private String cardCategoryName;
    /**
     * Card category description
     */
    private String cardCategoryDescription;
    /**
     * Unauthenticated access control cookie
     */
    private AccessCookie authCookie;
    /**
     * Last RSSI value measured by the device.
     */
    private Integer lastRssiValue;
    /**
     * Average RSSI value measured by the device.
     */
    private Integer averageRssiValue;
    /**
     * Timestamp when the device was first seen.
     */
    private Long firstSeenTime;
    /**
     * Timestamp when the device was last seen.
     */
    private Long lastUpdated;
    /**
     * True if device is considered new.
     */
    private Boolean isNew;
    /**
     * True if device is currently within the intent region.
     */
    private boolean isWithinIntentRegion;
    /**
     * Timestamp when the device entered the intent region, if available.
     */
    private Long regionEntryTime;
    /**
     * True if device just entered the intent region, if known.
     */
    private boolean didEnterIntentRegion;
    /**
     * True if device just exited the intent region, if known.
     */
    private boolean didExitIntentRegion;
    /**
     * Peripheral object associated with device.
     */
    private TrackerBeaconPacket peripheral;
    /**
     * Last know latitude
     */
    private Double latitude;
    /**
     * Last know longitude
     */
    private Double longitude;
    /**
     * Additional key/value metadata.
     */
    private final HashMap<String, String> metaData = new HashMap<>();
    /**
     * True if the device has a known KDP cookie
     */
    private boolean hasKdp;
    /**
     * True if the device has a known KOP cookie
     */
    private boolean hasKop;
    /**
     * Is the authCookie the KDP cookie?
     */
    private boolean isKdp;
    /**
     * Is the authCookie the KOP cookie?
     */
    private boolean isKop;
    /**
     * System code taken from the peripheral or the last sighting.
     */
    long brokerSystemCode;
    /**
     * Last sighting seen by the device
     */
    SessionData sighting;

    /**
     * Default constructor.
     */
    protected AccessDevice() {
        // Defaults
        isNew = true;
    }

    /**
     * Creates an instance from a parcel.
     *
     * @param in Parcel to init from
     */
    private AccessDevice(Parcel in) {
        // The parcel carries the whole device as one JSON string, written by writeToParcel. If the
        // string does not parse, every field keeps its Java default; isNew stays null because the
        // default constructor is not run.
        final JSONObject o = JsonUtils.parseObject(in.readString());
        if (o != null) {
            readFromJson(o);
        }
    }

    /**
     * Gets the current amount of time since region entry.
     *
     * @return Milliseconds elapsed since the device entered the region.
     */
    private long elapsedSinceRegionEntry() {
        final long now = System.currentTimeMillis();
        // regionEntryTime must be non-null here; updateIntentRegion sets it before calling.
        return now - regionEntryTime;
    }

    /**
     * Creates an AccessDevice instance from a JSON value, if possible.
     *
     * @param array JSONObject to read from
     * @param key   Value to search for in JSONObject
     * @return An AccessDevice instance from the JSONObject.
     */
    static AccessDevice fromJsonValue(final JSONObject array, Object key) {
        // key must be non-null. A missing or non-object value yields null through fromJson.
        return fromJson(JsonUtils.getValue(JSONObject.class, array, key.toString()));
    }

    /**
     * Updates the location state of a device in relation to a predefined region.
     *
     * @param intentRegionRssi         Value representing a region of proximity.
     * @param intentRegionDelaySeconds Value representing a delay.
     */
    private void updateIntentRegion(float intentRegionRssi, float intentRegionDelaySeconds) {
        // The previous state is captured before anything changes, so the enter and exit flags
        // below can be derived from it.
        final Boolean wasWithin = isWithinIntentRegion;
        // A zero threshold or a zero delay turns the region off. The negated comparison also puts
        // the device outside when the threshold is NaN. averageRssiValue is always set by
        // updateRssi before this runs.
        if ((intentRegionRssi == 0) ||
                (intentRegionDelaySeconds == 0) ||
                !(averageRssiValue >= intentRegionRssi)) {
            // Less than the threshold
            regionEntryTime = null;
            isWithinIntentRegion = false;
        } else {
            // The entry time is stamped only on the first reading at or above the threshold. Later
            // readings keep it, so the delay counts from the first crossing.
            if (regionEntryTime == null) {
                regionEntryTime = System.currentTimeMillis();
            }
            final long elapsed = elapsedSinceRegionEntry();
            // The device counts as within only after staying above the threshold longer than the
            // delay. On the reading that first crosses, elapsed is zero, so the device is still
            // reported outside.
            if (elapsed > intentRegionDelaySeconds * 1000) {
                isWithinIntentRegion = true;
            } else {
                isWithinIntentRegion = false;
            }
        }
        final boolean is = isWithinIntentRegion;
        // These flags are edge-triggered: each is true only on the update where the state flips.
        // Both are false on the next update unless the state flips again.
        didExitIntentRegion = wasWithin && !is;
        didEnterIntentRegion = !wasWithin && is;
    }

    /**
     * Updates the average RSSI value for a Device. Also updates the last reference timestamp.
     *
     * @param rssi       Device RSSI value (varies when Device is moved nearer or farther)
     * @param scanConfig ScanConfig instance
     */
    private void updateRssi(final int rssi, final ScanConfig scanConfig) {
        // With no scanConfig, ratio 0 makes the average equal the raw reading, and rssiNear 0
        // turns the intent region off.
        float ratio = 0f;
        float rssiNear = 0f;
        float delay = 0f;
        if (scanConfig != null) {
            ratio = scanConfig.getFilterRatio();
            rssiNear = scanConfig.getRssiNear();
            delay = scanConfig.getIntentToOpenTime(); // intent to open time (delay time)
        }

        // A reading of 127 is treated as -127
        final int _rssi = (rssi == 127) ? -127 : rssi;
        // The first reading seeds the average, so a new device starts at its own reading instead
        // of drifting up from zero.
        final int average = (averageRssiValue != null) ? averageRssiValue : _rssi;
        // A ratio outside 0..1, including NaN, falls back to 0.5.
        if (!((ratio >= 0) && (ratio <= 1))) {
            // Default to 0.5
            ratio = 0.5f;
        }
        final float afactor = ratio;
        final float mfactor = 1.0f - afactor;
        // Exponential smoothing: ratio is the weight of the old average. With ratio 0.75, an old
        // average of -60 and a reading of -80 give 0.25*-80 + 0.75*-60 = -65. The int cast
        // truncates toward zero, so -65.5 becomes -65.
        averageRssiValue = (int) ((mfactor * _rssi) + (afactor * average));
        final Long current = System.currentTimeMillis();
        lastUpdated = current;
        // firstSeenTime is set once and only when a scanConfig is given; later updates never move
        // it.
        if ((firstSeenTime == null) && (scanConfig != null)) {
            firstSeenTime = current;
        }
        // Region state is re-evaluated on every reading, using the average just computed.
        updateIntentRegion(rssiNear, delay);
    }

    /**
     * Both values must be non-null; unboxing a null Integer throws NullPointerException. Equal
     * values return 0 whatever the direction.
     */
    private static int compareRssi(final Integer lr, final Integer rr, final boolean ascending) {
        if (lr < rr) {
            return ascending ? -1 : 1;
        } else if (lr > rr) {
            return ascending ? 1 : -1;
        }
        return 0;
    }

    /**
     * Revives a new Device instance from JSON data.
     *
     * @param json The JSON data that will be sued to create a new Device
     * @return A Device instance
     */
    static AccessDevice fromJson(JSONObject json) {
        // A null JSON object gives null rather than an empty device. readFromJson overwrites the
        // isNew default set by the constructor.
        if (json != null) {
            final AccessDevice dev = new AccessDevice();
            dev.readFromJson(json);
            return dev;
        }
        return null;
    }

    /**
     * Gets the latitude of this device if available.
     *
     * @return Value representing latitude in decimal degrees
     */
    public final Double getLatitude() {
        return latitude;
    }

    /**
     * Gets the longitude of this device if available.
     *
     * @return Value representing longitude in decimal degrees
     */
    public final Double getLongitude() {
        return longitude;
    }

    /**
     * Gets the peripheral's event data.
     *
     * @return Value representing the raw bytes, or null
     */
    public byte[] getEventData() {
        if (peripheral != null) {
            return peripheral.getManufacturerData();
        }
        return null;
    }

    /**
     * Gets the peripheral's event counter.
     *
     * @return Value from the peripheral, or null
     */
    public Integer getEventCounter() {
        if (peripheral != null) {
            return peripheral.getEventCounter();
        }
        return null;
    }

    /**
     * Gets the serial number of this device if available.
     *
     * @return Value representing serial number as a String object
     */
    public final String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Gets the serial number of this device if available.
     *
     * @return Value representing serial number as a Long object
     */
    public final Long getSerialNumberAsLong() {
        // serialNumber must hold a decimal number. Null or any other text throws
        // NumberFormatException.
        return Long.valueOf(serialNumber);
    }

    /**
     * Gets the elapsed time since the last update of an instance og Device.
     *
     * @return Time elapsed since last Device update in a long format
     */
    public final Long getTimeSinceUpdate() {
        // Null until the device has been updated or touched at least once.
        if (lastUpdated != null) {
            final long now = System.currentTimeMillis();
            return Long.valueOf(now - lastUpdated);
        }
        return null;
    }

    /**
     * Gets the unique card ID.
     *
     * @return Value representing the card ID as a Long object
     */
    public final Long getPermissionId() {
        return permissionId;
    }

    /**
     * Checks whether authorization data is present.
     *
     * @return True if an auth cookie is set
     */
    public final boolean hasAuthCookie() {
        return authCookie != null;
    }

    /**
     * Checks if this Devices' peripheral reports its door open.
     *
     * @return Value indicating whether this Devices' peripheral reports its door open.
     */
    public final boolean isDoorOpen() {
        return (peripheral != null) && peripheral.isDoorOpen();
    }

    /**
     * Checks if this Devices' peripheral reports its door unlocked.
     *
     * @return Value indicating whether or not this Devices' peripheral reports its door unlocked
     */
    public final boolean isDoorUnlocked() {
        return (peripheral != null) && peripheral.isDoorUnlocked();
    }

    /**
     * Checks if this Devices' peripheral reports its deadbolt (privacy bolt) thrown.
     *
     * @return Value indicating whether or not this Devices' peripheral reports its deadbolt thrown
     */
    public final boolean isDeadbolt() {
        return (peripheral != null) && peripheral.isDeadbolt();
    }

    /**
     * Checks if this Devices' peripheral reports that its clock (RTC) needs a reset.
     *
     * @return Value indicating whether or not this Devices' peripheral needs an RTC reset
     */
    public final boolean isRtcReset() {
        return (peripheral != null) && peripheral.isRtcReset();
    }

    /**
     * Updates the device information with beacon and cookie data.
     *
     * @param beacon       Beacon instance to update with
     * @param authCookie   AuthCookie instance to update with
     * @param scanConfig ScanConfig instance
     */
    protected void updateFromRecord(TrackerBeaconPacket beacon, AccessCookie authCookie, final ScanConfig scanConfig) {
        // The beacon and cookie replace the previous ones even when null.
        peripheral = beacon;

        this.authCookie = authCookie;

        // Cleared so keys from an earlier cookie do not survive; it is refilled only from the new
        // cookie.
        metaData.clear();

        // A missing beacon is recorded as -127, so the average is pulled down toward that value.
        lastRssiValue = (beacon != null) ? beacon.getRssi() : -127;
        // Without a cookie, all cookie-derived fields keep their previous values.
        if (authCookie != null) {
            serialNumber = String.valueOf(authCookie.getSerialNumber());
            deviceName = authCookie.getDeviceName();
            deviceDescription = authCookie.getDeviceDesc();
            // Access
            accessCategory = authCookie.getAccessCategory();
            accessCategoryDescription = authCookie.getAccessCategoryDesc();
            ownerName = authCookie.getOwnerName();
            permissionId = authCookie.getPermissionId();
            permissionName = authCookie.getPermissionName();
            permissionDescription = authCookie.getPermissionDesc();
            accessStartDate = authCookie.getAccessStart();
            accessEndDate = authCookie.getAccessEnd();
            cardCategoryName = authCookie.getCardCategoryName();
            cardCategoryDescription = authCookie.getCardCategoryDesc();
            setId = authCookie.getSetId();
            latitude = authCookie.getLatitude();
            longitude = authCookie.getLongitude();
            // Metadata
            metaData.putAll(authCookie.getMetaData());
            // Cookie type 52 marks a KDP cookie, 51 a KOP cookie
            final int cookieType = (authCookie.getType() != null) ? authCookie.getType() : -1;
            // isKdp and isKop are only ever set true here, never cleared. Once a cookie of either
            // type has been seen, the flag persists across later updates.
            switch (cookieType) {
                case 52:
                    isKdp = true;
                    break;
                case 51:
                    isKop = true;
                    break;
                default:
                    break;
            }
            // A KOP cookie with serial "0" gives up its serial so that the beacon serial below can
            // fill it.
            if (isKop && ("0".equalsIgnoreCase(serialNumber))) {
                serialNumber = null;
            }
        }
        // The beacon serial is used only when the cookie left the serial empty; a cookie serial
        // takes precedence.
        if ((beacon != null) && (ByteStrings.isEmpty(serialNumber))) {
            serialNumber = String.valueOf(beacon.getSerialNumber());
        }
        // The system code is taken only from a valid beacon; otherwise the previous code is kept.
        if ((beacon != null) && beacon.isValid()) {
            brokerSystemCode = beacon.getSystemCode();
        }
        // Runs last, so the average and region state use the reading stored above.
        updateRssi(lastRssiValue, scanConfig);
    }

    /**
     * Assign the last updated value to current system time.
     */
    void touch() {
        // Refreshes only the timestamp; RSSI and region state are unchanged.
        lastUpdated = System.currentTimeMillis();
    }

    /**
     * Returns 0;
     *
     * @return int value of 0
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Does nothing when there is no peripheral.
     */
    void setPeripheralSystemCode(long systemCode) {
        if (peripheral != null) {
            peripheral.setSystemCode(systemCode);
        }
    }

    /**
     * Copies the RSSI values, region state and last update time from another device.
     *
     * @param copyFrom Source device
     */
    void copyRadioState(AccessDevice copyFrom) {
        // copyFrom must be non-null. The region entry time and the enter and exit flags are not
        // copied, so they keep this device's values.
        isWithinIntentRegion = copyFrom.isWithinIntentRegion;
        averageRssiValue = copyFrom.averageRssiValue;
        lastRssiValue = copyFrom.lastRssiValue;
        lastUpdated = copyFrom.lastUpdated;
    }

    void setAuthCookie(final AccessCookie authCookie) {
        this.authCookie = authCookie;
    }

    /**
     * sighting must be non-null. The system code it sets replaces any code taken from a beacon.
     */
    final void updateFromSighting(final SessionData sighting) {
        this.sighting = sighting;
        lastUpdated = System.currentTimeMillis();
        brokerSystemCode = sighting.systemCode;
    }

    /**
     * Key names here must match the ones toJson writes, or the value is lost on a parcel round
     * trip.
     */
    void readFromJson(JSONObject json) {
        serialNumber = JsonUtils.getString(json, "serialNumber");
        deviceName = JsonUtils.getString(json, "deviceName");
        deviceDescription = JsonUtils.getString(json, "deviceDescription");
        lastRssiValue = JsonUtils.getInt(json, "lastRssiValue");
        averageRssiValue = JsonUtils.getInt(json, "averageRssiValue");
        accessCategory = JsonUtils.getString(json, "accessCategory");
        accessCategoryDescription = JsonUtils.getString(json, "accessCategoryDescription");
        accessStartDate = JsonUtils.getLong(json, "accessStartDate");
        accessEndDate = JsonUtils.getLong(json, "accessEndDate");
        ownerName = JsonUtils.getString(json, "ownerName");
        lastUpdated = JsonUtils.getLong(json, "lastUpdated");
        permissionId = JsonUtils.getLong(json, "permissionId");
        permissionName = JsonUtils.getString(json, "permissionName");
        permissionDescription = JsonUtils.getString(json, "permissionDescription");
        cardCategoryName = JsonUtils.getString(json, "cardCategoryName");

        cardCategoryDescription = JsonUtils.getString(json, "cardCategoryDescription");
        setId = JsonUtils.getString(json, "setId");
        latitude = JsonUtils.getDouble(json, "latitude", null);
        longitude = JsonUtils.getDouble(json, "longitude", null);
        isNew = JsonUtils.getBoolean(json, "isNew");
        brokerSystemCode = JsonUtils.getLong(json, "brokerSystemCode");
        isWithinIntentRegion = JsonUtils.getBoolean(json, "isWithinIntentRegion");
        didEnterIntentRegion = JsonUtils.getBoolean(json, "didEnterIntentRegion");
        didExitIntentRegion = JsonUtils.getBoolean(json, "didExitIntentRegion");
        hasKdp = JsonUtils.getBoolean(json, "has_kdp");
        hasKop = JsonUtils.getBoolean(json, "has_kop");
        isKdp = JsonUtils.getBoolean(json, "is_kdp");
        isKop = JsonUtils.getBoolean(json, "is_kop");
        final String cookHex = JsonUtils.getString(json, "authCookie");
        final byte[] cookie = CodecUtil.fromHex(cookHex);
        // The cookie is replaced only when the hex decodes; otherwise any existing authCookie is
        // kept.
        if (cookie != null) {
            authCookie = new AccessCookie();
            authCookie.parseRawData(cookie);
        }
        // Reset first so that a JSON object without "peripheral" clears the old one.
        peripheral = null;
        final JSONObject pjo = JsonUtils.getValue(JSONObject.class, json, "peripheral");
        if (pjo != null) {
            peripheral = new TrackerBeaconPacket();
            peripheral.fromJson(pjo);
        }
        final JSONObject mdo = JsonUtils.getJsonObject(json, "metaData");
        final HashMap<String, String> md = JsonUtils.toStringMap(mdo);
        // Metadata is replaced as a whole, not merged.
        metaData.clear();
        if (md != null) {
            metaData.putAll(md);
        }
    }

    void setHasKdp(boolean value) {
        hasKdp = value;
    }

    TrackerBeaconPacket getPeripheral() {
        return peripheral;
    }

    void setHasKop(boolean value) {
        hasKop = value;
    }

    final AccessCookie getAuthCookie() {
        return authCookie;
    }

    final float getElapsedSeconds() {
        final Long elapsed = getTimeSinceUpdate();
        // Milliseconds to seconds: 2500 ms gives 2.5. Never-updated devices report 0.
        return (elapsed != null) ? (elapsed / 1000f) : 0f;
    }

    final long getLastUpdatedOrZero() {
        final Long elapsed = getLastUpdated();
        // 0 when the device has never been updated.
        return (elapsed != null) ? elapsed : 0;
    }

    final int getAverageRssiOrMin() {
        final Integer rssi = getAverageRssi();
        // Devices without an average get Integer.MIN_VALUE, so they sort below any real reading.
        return (rssi != null) ? rssi : Integer.MIN_VALUE;
    }

    /**
     * regionEntryTime, firstSeenTime and sighting are not written, so they do not survive JSON or
     * parcel round trips.
     */
    JSONObject toJson() {
        final JSONObject result = new JSONObject();
        JsonUtils.put(result, "serialNumber", serialNumber);
        JsonUtils.put(result, "deviceName", deviceName);
        JsonUtils.put(result, "deviceDescription", deviceDescription);
        JsonUtils.put(result, "lastRssiValue", lastRssiValue);
        JsonUtils.put(result, "averageRssiValue", averageRssiValue);
        JsonUtils.put(result, "accessCategory", accessCategory);
        JsonUtils.put(result, "accessCategoryDescription", accessCategoryDescription);
        JsonUtils.put(result, "accessStartDate", accessStartDate);
        JsonUtils.put(result, "accessEndDate", accessEndDate);
        JsonUtils.put(result, "ownerName", ownerName);
        JsonUtils.put(result, "lastUpdated", lastUpdated);
        JsonUtils.put(result, "permissionId", permissionId);
        JsonUtils.put(result, "permissionName", permissionName);
        JsonUtils.put(result, "permissionDescription", permissionDescription);
        JsonUtils.put(result, "cardCategoryName", cardCategoryName);

        JsonUtils.put(result, "cardCategoryDescription", cardCategoryDescription);
        JsonUtils.put(result, "setId", setId);
        JsonUtils.put(result, "latitude", latitude);
        JsonUtils.put(result, "longitude", longitude);
        JsonUtils.put(result, "isNew", isNew);
        JsonUtils.put(result, "brokerSystemCode", brokerSystemCode);
        JsonUtils.put(result, "isWithinIntentRegion", isWithinIntentRegion);
        JsonUtils.put(result, "didEnterIntentRegion", didEnterIntentRegion);
        JsonUtils.put(result, "didExitIntentRegion", didExitIntentRegion);
        JsonUtils.put(result, "has_kdp", hasKdp);
        JsonUtils.put(result, "has_kop", hasKop);
        JsonUtils.put(result, "is_kdp", isKdp);
        JsonUtils.put(result, "is_kop", isKop);
        // The cookie is stored as hex of its raw data; readFromJson rebuilds it with parseRawData.
        if (authCookie != null) {
            JsonUtils.put(result, "authCookie", CodecUtil.toHex(authCookie.getData()));
        }
        if (peripheral != null) {
            JsonUtils.put(result, "peripheral", peripheral.toJson());
        }
        if (metaData != null) {
            final JSONObject nmd = JsonUtils.toJsonObject(metaData);
            JsonUtils.put(result, "metaData", nmd);
        }
        return result;
    }

    @Override
    public String toString() {
        try {
            // Locale.US keeps number formatting stable. A null permissionId prints as "null" under
            // %d.
            return String.format(Locale.US,
                    "SerialNumber: %s, Name: %s, Desc: %s, AccessCategory: %s, AccessCategoryDesc: %s, Owner: %s, PermissionId: %d, PermissionName: %s, PermissionDesc: %s, CardCategoryName: %s, CardCategoryDescription: %s",
                    serialNumber,
                    deviceName,
                    deviceDescription,
                    accessCategory,
                    accessCategoryDescription,
                    ownerName,
                    permissionId,
                    permissionName,
                    permissionDescription,
                    cardCategoryName,
                    cardCategoryDescription);
        } catch (Exception ignored) {
        }
        // Reached only if formatting throws.
        return super.toString();
    }

    /**
     * Gets the average RSSI value of this device if available.
     *
     * @return Value representing average RSSI value
     */
    public final Integer getAverageRssi() {
        return averageRssiValue;
    }

    /**
     * Gets the description of this device if available.
     *
     * @return Value representing device description
     */
    public final String getDeviceDescription() {
        return deviceDescription;
    }

    /**
     * Gets the device name if available.
     *
     * @return Value representing the device name
     */
    public final String getDeviceName() {
        return deviceName;
    }

    /**
     * Performs writeable parcel operations to this instance of AccessDevice
     *
     * @param dest  Parcel object to write to
     * @param flags Additional flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole state travels as one JSON string, and flags are ignored. Anything toJson
        // leaves out is lost across a parcel.
        final String out = toJson().toString();
        dest.writeString(out);
    }

    /**
     * Creator used to rebuild AccessDevice instances from parcels.
     */
    public static final Parcelable.Creator<AccessDevice> CREATOR =
            new Parcelable.Creator<AccessDevice>() {
                /**
                 * Creates an AccessDevice instance from a Parcel
                 *
                 * @param in The Parcel object to read from
                 * @return An AccessDevice instance
                 */
                @Override
                public AccessDevice createFromParcel(final Parcel in) {
                    return new AccessDevice(in);
                }

                /**
                 * Creates an array of AccessDevice objects
                 *
                 * @param size Size of the array
                 * @return An array of AccessDevice objects
                 */
                @Override
                public AccessDevice[] newArray(final int size) {
                    return new AccessDevice[size];
                }
            };

    /**
     * Reflects whether or not this Device just entered a specified region in space.
     *
     * @return Value indicating whether device just entered region
     */
    public final boolean isDidEnterIntentRegion() {
        return didEnterIntentRegion;
    }

    /**
     * Reflects whether or not this Device just exited a specified region in space.
     *
     * @return Value indicating whether device just exited region
     */
    public final boolean isDidExitIntentRegion() {
        return didExitIntentRegion;
    }

    /**
     * Gets the last update time of this Device instance.
     *
     * @return Date and time of the last update in long format.
     */
    public final Long getLastUpdated() {
        return lastUpdated;
    }
}
