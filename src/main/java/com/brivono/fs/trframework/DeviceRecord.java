/*
 * Holds a device's identity, status and beacon configuration: a scan result seeds the
 * configuration, a connection session fills in identity, battery and clock values, and an access
 * result adds location and the latest event data. RMS event, RMS encryption and iBeacon settings
 * are packed into configBits through ByteReader with the arguments 1, 2 and 4. The record crosses
 * Parcel boundaries as one JSON string written by toJson and read back by fromJson, with byte
 * arrays stored as hex text and versions as nested objects.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class DeviceRecord implements Parcelable
{
	/**
	 * Constant names are the JSON keys that fromJson looks up, so renaming one stops that field
	 * from being read from JSON written under the old name.
	 */
	private static enum FieldKey
	{
		serialNumber,
		systemCode,
		familyCode,
		productCode,
		batteryLevel,
		batteryVoltage,
		firmwareVersion,
		upi,
		connectResponse,
		bluetoothMacAddress,
		txPower,
		advertisingRate,
		iBeaconProximityUuid,
		iBeaconTxPowerRef,
		iBeaconMajor,
		iBeaconMinor,
		iBeaconMacAddress,
		hardwareVersion,
		mainControllerVersion,
		bluetoothVersion,
		applicationVersion,
		brokerTime,
		phoneTime,
		configBits,
		derivedEventDataKey,
		testStampDate,
		gpsLatitude,
		gpsLongitude,
		lastEventCounter,
		lastEncryptedEventData
	}

	long serialNumber;
	long systemCode;
	int familyCode;
	int productCode;
	int batteryLevel;
	float batteryVoltage;
	int firmwareVersion;
	long upi;
	int txPower;
	/**
	 * Beacon period in 32 ms units; setBeaconRate and getBeaconRate convert to and from
	 * milliseconds.
	 */
	int advertisingRate;
	ProtocolVersion hardwareVersion;
	ProtocolVersion mainControllerVersion;
	ProtocolVersion bluetoothVersion;
	ProtocolVersion applicationVersion;
	long brokerTime;
	long phoneTime;
	/** The time programming writes to the box clock; null writes the phone's current time. */
	Long rtcTime;
	byte[] iBeaconProximityUuid;
	byte iBeaconTxPowerRef;
	int iBeaconMajor;
	int iBeaconMinor;
	/**
	 * Packed flags read by isRmsEventEnabled, isRmsEncryptionEnabled and isIBeaconEnabled and
	 * written by their setters.
	 */
	int configBits;
	byte[] connectResponse;
	byte[] iBeaconMacAddress;
	byte[] derivedEventDataKey;
	byte[] bluetoothMacAddress;
	long testStampDate;
	/**
	 * Null when no location was recorded; fromJson keeps a missing coordinate as null rather than
	 * zero.
	 */
	Double gpsLongitude;
	Double gpsLatitude;
	/**
	 * Boxed so it can be null, as it is in a new record until applyStatus sets it.
	 */
	Integer lastEventCounter;
	byte[] lastEncryptedEventData;

	/**
	 * Seeds the configuration from a scan. The event-data setting maps case-insensitively:
	 * "Encrypted" turns on both RMS flags, "Enabled" turns on events only, and any other value,
	 * including null, turns both off. Starting from a configBits of 0, an encrypted,
	 * iBeacon-enabled scan leaves all three flags set.
	 */
	DeviceRecord(BeaconDevice scanData)
	{
		// Integer division into 32 ms units, e.g. a 1000 ms period stores 31.
		setBeaconRate(scanData.getBeaconPeriodMs());
		this.txPower = scanData.getBeaconTxPower();
		this.iBeaconMajor = scanData.getIBeaconMajor();
		this.iBeaconMinor = scanData.getIBeaconMinor();
		this.iBeaconTxPowerRef = scanData.getIBeaconPower();
		this.iBeaconProximityUuid = scanData.getIBeaconUuid();
		setIBeaconEnabled(scanData.isIBeaconEnabled());
		if ("Encrypted".equalsIgnoreCase(scanData.getEventDataEnabled()))
		{
			setRmsEventEnabled(true);
			setRmsEncryptionEnabled(true);
		}
		else
		{
			if ("Enabled".equalsIgnoreCase(scanData.getEventDataEnabled()))
			{
				setRmsEventEnabled(true);
			}
			else
			{
				setRmsEventEnabled(false);
			}
			setRmsEncryptionEnabled(false);
		}
	}

	/**
	 * Numbers are written as they are, byte arrays as hex strings through ByteStrings.toHexString
	 * and each non-null version as a nested object from ProtocolVersion.toJson; fromJson expects
	 * exactly this layout.
	 */
	private JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		JsonUtils.putValue(json, FieldKey.serialNumber, this.serialNumber);
		JsonUtils.putValue(json, FieldKey.systemCode, this.systemCode);
		JsonUtils.putValue(json, FieldKey.familyCode, this.familyCode);
		JsonUtils.putValue(json, FieldKey.productCode, this.productCode);
		JsonUtils.putValue(json, FieldKey.batteryLevel, this.batteryLevel);
		JsonUtils.putValue(json, FieldKey.batteryVoltage, this.batteryVoltage);
		JsonUtils.putValue(json, FieldKey.firmwareVersion, this.firmwareVersion);
		JsonUtils.putValue(json, FieldKey.upi, this.upi);
		JsonUtils.putValue(json, FieldKey.connectResponse, ByteStrings.toHexString(this.connectResponse));
		JsonUtils.putValue(json, FieldKey.bluetoothMacAddress, ByteStrings.toHexString(this.bluetoothMacAddress));
		JsonUtils.putValue(json, FieldKey.txPower, this.txPower);
		JsonUtils.putValue(json, FieldKey.advertisingRate, this.advertisingRate);
		JsonUtils.putValue(json, FieldKey.iBeaconProximityUuid, ByteStrings.toHexString(this.iBeaconProximityUuid));
		JsonUtils.putValue(json, FieldKey.iBeaconTxPowerRef, this.iBeaconTxPowerRef);
		JsonUtils.putValue(json, FieldKey.iBeaconMajor, this.iBeaconMajor);
		JsonUtils.putValue(json, FieldKey.iBeaconMinor, this.iBeaconMinor);
		JsonUtils.putValue(json, FieldKey.iBeaconMacAddress, ByteStrings.toHexString(this.iBeaconMacAddress));
		JsonUtils.putValue(json, FieldKey.lastEventCounter, this.lastEventCounter);
		JsonUtils.putValue(json, FieldKey.lastEncryptedEventData, ByteStrings.toHexString(this.lastEncryptedEventData));
		// A null version is omitted rather than written, and fromJson reads each version back
		// through ProtocolVersion.findByKey.
		if (this.hardwareVersion != null)
		{
			JsonUtils.putValue(json, FieldKey.hardwareVersion, this.hardwareVersion.toJson());
		}
		if (this.mainControllerVersion != null)
		{
			JsonUtils.putValue(json, FieldKey.mainControllerVersion, this.mainControllerVersion.toJson());
		}
		if (this.bluetoothVersion != null)
		{
			JsonUtils.putValue(json, FieldKey.bluetoothVersion, this.bluetoothVersion.toJson());
		}
		if (this.applicationVersion != null)
		{
			JsonUtils.putValue(json, FieldKey.applicationVersion, this.applicationVersion.toJson());
		}
		JsonUtils.putValue(json, FieldKey.brokerTime, this.brokerTime);
		JsonUtils.putValue(json, FieldKey.phoneTime, this.phoneTime);
		JsonUtils.putValue(json, FieldKey.configBits, this.configBits);
		JsonUtils.putValue(json, FieldKey.derivedEventDataKey, ByteStrings.toHexString(this.derivedEventDataKey));
		JsonUtils.putValue(json, FieldKey.testStampDate, this.testStampDate);
		JsonUtils.putValue(json, FieldKey.gpsLatitude, this.gpsLatitude);
		JsonUtils.putValue(json, FieldKey.gpsLongitude, this.gpsLongitude);
		return json;
	}

	/**
	 * Leaves every field at its default, 0 or null, for code that fills the record itself.
	 */
	DeviceRecord()
	{
	}

	/**
	 * Reads the layout written by toJson, using name() of each FieldKey as the key.
	 */
	private void fromJson(JSONObject json)
	{
		this.serialNumber = JsonUtils.getLong(json, FieldKey.serialNumber.name());
		this.systemCode = JsonUtils.getLong(json, FieldKey.systemCode.name());
		this.familyCode = JsonUtils.getInt(json, FieldKey.familyCode.name());
		this.productCode = JsonUtils.getInt(json, FieldKey.productCode.name());
		this.batteryLevel = JsonUtils.getInt(json, FieldKey.batteryLevel.name());
		// The 0.0 default keeps a missing voltage from becoming null before the float conversion.
		this.batteryVoltage = JsonUtils.getDouble(json, FieldKey.batteryVoltage.name(), 0.0).floatValue();
		this.firmwareVersion = JsonUtils.getInt(json, FieldKey.firmwareVersion.name());
		this.upi = JsonUtils.getLong(json, FieldKey.upi.name());
		this.connectResponse = ByteStrings.hexToBytes(JsonUtils.getString(json, FieldKey.connectResponse.name()));
		this.bluetoothMacAddress = ByteStrings.hexToBytes(JsonUtils.getString(json, FieldKey.bluetoothMacAddress.name()));
		this.txPower = JsonUtils.getInt(json, FieldKey.txPower.name());
		this.advertisingRate = JsonUtils.getInt(json, FieldKey.advertisingRate.name());
		this.iBeaconProximityUuid = ByteStrings.hexToBytes(JsonUtils.getString(json, FieldKey.iBeaconProximityUuid.name()));
		// The cast keeps the low 8 bits, so the signed value toJson wrote, e.g. -59, reads back
		// unchanged.
		this.iBeaconTxPowerRef = (byte)JsonUtils.getInt(json, FieldKey.iBeaconTxPowerRef.name());
		this.iBeaconMajor = JsonUtils.getInt(json, FieldKey.iBeaconMajor.name());
		this.iBeaconMinor = JsonUtils.getInt(json, FieldKey.iBeaconMinor.name());
		this.iBeaconMacAddress = ByteStrings.hexToBytes(JsonUtils.getString(json, FieldKey.iBeaconMacAddress.name()));
		this.hardwareVersion = ProtocolVersion.findByKey(json, FieldKey.hardwareVersion);
		this.mainControllerVersion = ProtocolVersion.findByKey(json, FieldKey.mainControllerVersion);
		this.bluetoothVersion = ProtocolVersion.findByKey(json, FieldKey.bluetoothVersion);
		this.applicationVersion = ProtocolVersion.findByKey(json, FieldKey.applicationVersion);
		this.brokerTime = JsonUtils.getLong(json, FieldKey.brokerTime.name());
		this.phoneTime = JsonUtils.getLong(json, FieldKey.phoneTime.name());
		this.configBits = JsonUtils.getInt(json, FieldKey.configBits.name());
		this.derivedEventDataKey = ByteStrings.hexToBytes(JsonUtils.getString(json, FieldKey.derivedEventDataKey.name()));
		this.testStampDate = JsonUtils.getLong(json, FieldKey.testStampDate.name());
		// A null default keeps missing coordinates null instead of 0.0.
		this.gpsLatitude = JsonUtils.getDouble(json, FieldKey.gpsLatitude.name(), null);
		this.gpsLongitude = JsonUtils.getDouble(json, FieldKey.gpsLongitude.name(), null);
		this.lastEventCounter = JsonUtils.getInt(json, FieldKey.lastEventCounter.name());
		this.lastEncryptedEventData = ByteStrings.hexToBytes(JsonUtils.getString(json, FieldKey.lastEncryptedEventData.name()));
	}

	/**
	 * Copies location and the latest event counter and data from an access result; a null handle
	 * leaves the record unchanged, while null values from a non-null handle do overwrite the
	 * fields.
	 */
	void applyStatus(AccessDevice handle)
	{
		if (handle != null)
		{
			this.gpsLatitude = handle.getLatitude();
			this.gpsLongitude = handle.getLongitude();
			this.lastEventCounter = handle.getEventCounter();
			this.lastEncryptedEventData = handle.getEventData();
		}
	}

	/**
	 * Takes identity, battery and clock values from a connection session and leaves the beacon
	 * settings and configBits alone. The session's deviceType becomes familyCode, its
	 * hardwareVersion becomes productCode and its deviceTime becomes brokerTime.
	 */
	void updateFrom(SessionData packet)
	{
		this.serialNumber = packet.serialNumber;
		this.systemCode = packet.systemCode;
		this.familyCode = packet.deviceType;
		this.productCode = packet.hardwareVersion;
		this.batteryLevel = packet.getBatteryLevel();
		this.batteryVoltage = packet.getBatteryVoltage();
		this.connectResponse = ByteArrays.copyOf(packet.startConnectionReply);
		this.firmwareVersion = packet.firmwareVersion;
		this.brokerTime = packet.deviceTime;
		this.phoneTime = packet.phoneTime;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// The whole record travels as one string; flags are ignored, and the private Parcel
		// constructor parses it back.
		parcel.writeString(toJson().toString());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Converts the stored 32 ms units back to milliseconds, e.g. 31 gives 992, so a period that
	 * was not a multiple of 32 comes back shorter.
	 */
	public int getBeaconRate()
	{
		return this.advertisingRate * 32;
	}

	/**
	 * Joins the descriptions of the non-null versions with spaces in the order main controller,
	 * Bluetooth, application, hardware.
	 */
	public String getVersionsString()
	{
		ArrayList<String> list = new ArrayList<String>();
		if (this.mainControllerVersion != null)
		{
			list.add(this.mainControllerVersion.describe());
		}
		if (this.bluetoothVersion != null)
		{
			list.add(this.bluetoothVersion.describe());
		}
		if (this.applicationVersion != null)
		{
			list.add(this.applicationVersion.describe());
		}
		if (this.hardwareVersion != null)
		{
			list.add(this.hardwareVersion.describe());
		}
		return ByteStrings.join(list, " ");
	}

	public boolean isIBeaconEnabled()
	{
		// Flag argument 4 in configBits; setIBeaconEnabled writes with the same argument.
		return ByteReader.hasFlag(this.configBits, 4);
	}

	public boolean isNewFirmware()
	{
		// Firmware versions 5 and above count as new.
		return this.firmwareVersion >= 5;
	}

	public boolean isRmsEncryptionEnabled()
	{
		return ByteReader.hasFlag(this.configBits, 2);
	}

	public boolean isRmsEventEnabled()
	{
		return ByteReader.hasFlag(this.configBits, 1);
	}

	public void setBeaconRate(int beaconRateMs)
	{
		// beaconRateMs / 32 is already integer division, so Math.floor has nothing left to round;
		// negative periods truncate toward zero, e.g. -40 stores -1.
		this.advertisingRate = (int) Math.floor(beaconRateMs / 32);
	}

	public void setIBeaconEnabled(boolean enabled)
	{
		// Each setter passes the current configBits through ByteReader.setBit and stores the
		// result, using the same argument as its matching getter.
		this.configBits = ByteReader.setBit(this.configBits, 4, enabled);
	}

	public void setRmsEncryptionEnabled(boolean enabled)
	{
		this.configBits = ByteReader.setBit(this.configBits, 2, enabled);
	}

	public void setRmsEventEnabled(boolean enabled)
	{
		this.configBits = ByteReader.setBit(this.configBits, 1, enabled);
	}

	public void setTxPower(int txPower)
	{
		this.txPower = txPower;
	}

	@Override
	public String toString()
	{
		try
		{
			StringBuilder builder = new StringBuilder();
			builder.append("\nSerial Number: " + this.serialNumber);
			// Prints the system code as eight upper-case hex digits, e.g. 255 becomes 000000FF.
			builder.append("\nSystem Code: " + String.format(Locale.US, "%08X", this.systemCode));
			builder.append("\nTX Power: " + this.txPower);
			builder.append("\nBeacon Rate: " + this.getBeaconRate() + " (" + this.advertisingRate + ")");
			builder.append("\nConfig Bits: " + CodecUtil.toBinaryString(this.configBits));
			builder.append("\nUPI: " + this.upi);
			builder.append("\nRMS Event Enabled: " + this.isRmsEventEnabled());
			builder.append("\nRMS Encryption Enabled: " + this.isRmsEncryptionEnabled());
			builder.append("\niBeacon Enabled: " + this.isIBeaconEnabled());
			builder.append("\niBeacon UUID: " + ByteStrings.toHexString(this.iBeaconProximityUuid));
			builder.append("\niBeacon Power Ref: " + this.iBeaconTxPowerRef);
			builder.append("\niBeacon Major: " + this.iBeaconMajor);
			builder.append("\niBeacon Minor: " + this.iBeaconMinor);
			builder.append("\nHardware Version: " + (this.hardwareVersion != null ? this.hardwareVersion.versionString() : "null"));
			builder.append("\nMain Controller Version: " + (this.mainControllerVersion != null ? this.mainControllerVersion.versionString() : "null"));
			builder.append("\nSOC Bluetooth Version: " + (this.bluetoothVersion != null ? this.bluetoothVersion.versionString() : "null"));
			builder.append("\nSOC Application Version: " + (this.applicationVersion != null ? this.applicationVersion.versionString() : "null"));
			builder.append("\nTest Stamp: " + UtcDates.formatUtcMillis(this.testStampDate));
			return builder.toString();
		}
		catch (Exception ex)
		{
			// Any exception while formatting falls back to the default Object description instead
			// of failing.
			return super.toString();
		}
	}

	/**
	 * Rebuilds records from parcels through the private constructor, which reverses writeToParcel.
	 */
	public static final Parcelable.Creator<DeviceRecord> CREATOR = new Parcelable.Creator<DeviceRecord>()
	{
		@Override
		public DeviceRecord createFromParcel(Parcel source)
		{
			return new DeviceRecord(source);
		}

		@Override
		public DeviceRecord[] newArray(int size)
		{
			return new DeviceRecord[size];
		}
	};

	private DeviceRecord(Parcel source)
	{
		JSONObject json = JsonUtils.parseObject(source.readString());
		// When JsonUtils.parseObject returns null, every field keeps its default.
		if (json != null)
		{
			fromJson(json);
		}
	}
}
