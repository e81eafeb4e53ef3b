package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Represents a beacon device.
 */
public final class BeaconDevice implements Parcelable {

	/**
	 * This is one shared array, returned whenever no valid UUID is stored. Callers must not modify
	 * what getIBeaconUuid returns.
	 */
	static class EmptyUuidHolder {
		final static byte[] ZERO_UUID = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	}

	/**
	 * Names the various fields of a device.
	 */
	private enum DeviceField {
		/**
		 * The constant names are the JSON keys used for parceling. Renaming one makes previously
		 * written parcels lose that field.
		 */
		accessCategoryId, ownerId, beaconPeriodMs, beaconTxPower, description, deviceName, deviceNameId, gpsLatitude, gpsLongitude, iBeaconEnabled, eventDataEnabled, iBeaconUuid, iBeaconMajor, iBeaconMinor, iBeaconPower, assignedDeviceSerial, owner,
	}

	/**
	 * A parcel carries the device as a single JSON string, written by writeToParcel and read back
	 * by the private constructor.
	 */
	public static final Parcelable.Creator<BeaconDevice> CREATOR = new Parcelable.Creator<BeaconDevice>() {
		public BeaconDevice createFromParcel(Parcel in) {
			return new BeaconDevice(in);
		}

		public BeaconDevice[] newArray(int size) {
			return new BeaconDevice[size];
		}
	};

	/**
	 * The broker beacon period in milliseconds.
	 */
	private Integer beaconPeriodMs;

	/**
	 * The broker beacon Tx power.
	 */
	private Integer beaconTxPower;

	/**
	 * Optional description of the device.
	 */
	private String description;

	/**
	 * The name of the device.
	 */
	private String deviceName;

	/**
	 * The ID for the device name.
	 */
	private Long deviceNameId;

	/**
	 * The identifier of the owner of the device.
	 */
	private Long ownerId;

	/**
	 * The access category ID of the device.
	 */
	private Long accessCategoryId;

	/**
	 * The GPS latitude.
	 */
	private Double gpsLatitude;

	/**
	 * The GPS longitude.
	 */
	private Double gpsLongitude;

	/**
	 * The enabled event data, represented as a string.
	 */
	private String eventDataEnabled;

	/**
	 * The value that represents whether iBeacon is enabled or not.
	 */
	private Boolean iBeaconEnabled;

	/**
	 * The iBeacon UUID.
	 */
	private byte[] iBeaconUuid;

	/**
	 * The iBeacon Major.
	 */
	private Integer iBeaconMajor;

	/**
	 * The iBeacon Minor.
	 */
	private Integer iBeaconMinor;

	/**
	 * The iBeacon power.
	 */
	private Byte iBeaconPower;

	/**
	 * The assigned device serial number.
	 */
	private Long assignedDeviceSerial;

	/**
	 * The set to which this device belongs.
	 */
	private Owner owner;

	/**
	 * Initializes a new instance of the BeaconDevice class.
	 */
	private BeaconDevice(Parcel in) {

		String payload = in.readString();
		JSONObject root = JsonUtils.parse(payload);

		// An unparsable payload leaves every field null.
		if (root != null) {
			readFromJson(root);
		}
	}

	/* package */BeaconDevice(DeviceNameEntity device, Owner owner) {

		// assignedDeviceSerial is not taken from the entity. It stays null until
		// setAssignedDeviceSerial is called.
		this.owner = owner;

		accessCategoryId = device.getAccessCategoryId();
		ownerId = device.getOwnerId();
		beaconPeriodMs = device.getBeaconPeriodMs();
		beaconTxPower = device.getBeaconTxPower();
		description = device.getDescription();
		deviceName = device.getDeviceName();
		deviceNameId = device.getDeviceNameId();
		gpsLatitude = device.getGpsLatitude();
		gpsLongitude = device.getGpsLongitude();
		eventDataEnabled = device.getEventDataEnabled();
		iBeaconEnabled = device.getIbeaconEnabled();
		iBeaconUuid = device.getIbeaconUuid();
		iBeaconMajor = device.getIbeaconMajor();
		iBeaconMinor = device.getIbeaconMinor();
		iBeaconPower = device.getIbeaconPower();
	}

	/* package */int getBeaconPeriodMs() {
		// An unset period falls back to 1024 ms, the same default InstallSession.createTransport
		// uses.
		return beaconPeriodMs != null ? beaconPeriodMs : 1024;
	}

	/* package */void setAssignedDeviceSerial(Long value) {
		this.assignedDeviceSerial = value;
	}

	/* package */int getBeaconTxPower() {
		// An unset Tx power falls back to 100, the same default InstallSession.createTransport
		// uses.
		return beaconTxPower != null ? beaconTxPower : 100;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/* package */int getIBeaconMajor() {
		return iBeaconMajor != null ? iBeaconMajor : 0;
	}

	/* package */int getIBeaconMinor() {
		return iBeaconMinor != null ? iBeaconMinor : 0;
	}

	/* package */byte getIBeaconPower() {
		return iBeaconPower != null ? iBeaconPower : 0;
	}

	/* package */byte[] getIBeaconUuid() {
		// Only a 16-byte value counts as a UUID. Anything else yields the shared all-zero array.
		return iBeaconUuid != null && iBeaconUuid.length == 16 ? iBeaconUuid : EmptyUuidHolder.ZERO_UUID;
	}

	/**
	 * Gets a value indicating whether iBeacon is enabled.
	 * 
	 * @return true if iBeacon is enabled.
	 */
	/* package */boolean isIBeaconEnabled() {
		return iBeaconEnabled != null ? iBeaconEnabled : false;
	}

	/**
	 * Gets the name of the device
	 * 
	 * @return The name of the device.
	 */
	public String getDeviceName() {
		return deviceName;
	}

	/**
	 * Gets the ID for the name
	 * 
	 * @return The ID for the name.
	 */
	public Long getDeviceNameId() {
		return deviceNameId;
	}

	/**
	 * Gets the enabled event data.
	 * 
	 * @return The enabled event data as a string.
	 */
	public String getEventDataEnabled() {
		return eventDataEnabled;
	}

	/**
	 * Gets the owner of the device
	 * 
	 * @return The owner.
	 */
	public Owner getOwner() {
		return owner;
	}

	public void setOwner(Owner value) {
		owner = value;
	}

	/**
	 * Returns a string that represents the current object.
	 * 
	 * @return A string that represents the current object.
	 */
	@Override
	public String toString() {

		String ret = null;

		try {
			// With %d, a null Long argument prints as "null" rather than failing.
			ret = String.format(Locale.US, "deviceName: %s, deviceNameId: %d, ownerId: %d", deviceName, deviceNameId, ownerId);
		} catch (Exception e) {
			// fall back and invoke the default implementation
			ret = super.toString();
		}

		return ret;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		JSONObject root = toJson();
		// The whole device goes out as one JSON string, owner included, so the reader must parse
		// it with the same keys.
		dest.writeString(root.toString());
	}

	private void readFromJson(JSONObject root) {

		accessCategoryId = JsonUtils.getLong(root, DeviceField.accessCategoryId.name());
		ownerId = JsonUtils.getLong(root, DeviceField.ownerId.name());
		beaconPeriodMs = JsonUtils.getInt(root, DeviceField.beaconPeriodMs.name());
		beaconTxPower = JsonUtils.getInt(root, DeviceField.beaconTxPower.name());
		description = JsonUtils.getString(root, DeviceField.description.name());
		deviceName = JsonUtils.getString(root, DeviceField.deviceName.name());
		deviceNameId = JsonUtils.getLong(root, DeviceField.deviceNameId.name());
		gpsLatitude = JsonUtils.getDouble(root, DeviceField.gpsLatitude.name(), null);
		gpsLongitude = JsonUtils.getDouble(root, DeviceField.gpsLongitude.name(), null);
		iBeaconEnabled = JsonUtils.getBoolean(root, DeviceField.iBeaconEnabled.name());
		eventDataEnabled = JsonUtils.getString(root, DeviceField.eventDataEnabled.name());
		iBeaconUuid = ByteStrings.hexToBytes(JsonUtils.getString(root, DeviceField.iBeaconUuid.name()));
		iBeaconMajor = JsonUtils.getInt(root, DeviceField.iBeaconMajor.name());
		iBeaconMinor = JsonUtils.getInt(root, DeviceField.iBeaconMinor.name());
		iBeaconPower = (byte) JsonUtils.getInt(root, DeviceField.iBeaconPower.name());
		assignedDeviceSerial = JsonUtils.getLong(root, DeviceField.assignedDeviceSerial.name());

		// The owner is cleared first, so a payload without an owner object leaves it null.
		owner = null;

		JSONObject ownerInfo = JsonUtils.getJsonObject(root, DeviceField.owner.name());
		if (ownerInfo != null) {
			// The owner is rebuilt as a new Owner from its JSON. It is not the instance the
			// sender held.
			owner = new Owner();
			owner.readFromJson(ownerInfo);
		}
	}

	private JSONObject toJson() {

		JSONObject root = new JSONObject();

		JsonUtils.putField(root, DeviceField.accessCategoryId, accessCategoryId);
		JsonUtils.putField(root, DeviceField.ownerId, ownerId);
		JsonUtils.putField(root, DeviceField.beaconPeriodMs, beaconPeriodMs);
		JsonUtils.putField(root, DeviceField.beaconTxPower, beaconTxPower);
		JsonUtils.putField(root, DeviceField.description, description);
		JsonUtils.putField(root, DeviceField.deviceName, deviceName);
		JsonUtils.putField(root, DeviceField.deviceNameId, deviceNameId);
		JsonUtils.putField(root, DeviceField.gpsLatitude, gpsLatitude);
		JsonUtils.putField(root, DeviceField.gpsLongitude, gpsLongitude);
		JsonUtils.putField(root, DeviceField.iBeaconEnabled, iBeaconEnabled);
		JsonUtils.putField(root, DeviceField.eventDataEnabled, eventDataEnabled);
		JsonUtils.putField(root, DeviceField.iBeaconUuid, ByteStrings.toHexString(iBeaconUuid));
		JsonUtils.putField(root, DeviceField.iBeaconMajor, iBeaconMajor);
		JsonUtils.putField(root, DeviceField.iBeaconMinor, iBeaconMinor);
		JsonUtils.putField(root, DeviceField.iBeaconPower, iBeaconPower);
		JsonUtils.putField(root, DeviceField.assignedDeviceSerial, assignedDeviceSerial);

		// The owner key is left out when there is no owner.
		if (owner != null) {
			JsonUtils.putField(root, DeviceField.owner, owner.toJson());
		}

		return root;
	}
}
