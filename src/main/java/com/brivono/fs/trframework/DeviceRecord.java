package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

public class DeviceRecord implements Parcelable
{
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
	int advertisingRate;
	ComponentVersion hardwareVersion;
	ComponentVersion mainControllerVersion;
	ComponentVersion bluetoothVersion;
	ComponentVersion applicationVersion;
	long brokerTime;
	long phoneTime;
	byte[] iBeaconProximityUuid;
	byte iBeaconTxPowerRef;
	int iBeaconMajor;
	int iBeaconMinor;
	int configBits;
	byte[] connectResponse;
	byte[] iBeaconMacAddress;
	byte[] derivedEventDataKey;
	byte[] bluetoothMacAddress;
	long testStampDate;
	Long gpsLongitude;
	Double gpsLatitude;
	Integer lastEventCounter;
	byte[] lastEncryptedEventData;

	DeviceRecord(ScanData scanData)
	{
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

	private JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		JsonUtil.putValue(json, FieldKey.serialNumber, this.serialNumber);
		JsonUtil.putValue(json, FieldKey.systemCode, this.systemCode);
		JsonUtil.putValue(json, FieldKey.familyCode, this.familyCode);
		JsonUtil.putValue(json, FieldKey.productCode, this.productCode);
		JsonUtil.putValue(json, FieldKey.batteryLevel, this.batteryLevel);
		JsonUtil.putValue(json, FieldKey.batteryVoltage, this.batteryVoltage);
		JsonUtil.putValue(json, FieldKey.firmwareVersion, this.firmwareVersion);
		JsonUtil.putValue(json, FieldKey.upi, this.upi);
		JsonUtil.putValue(json, FieldKey.connectResponse, ErrorFormatter.toHexString(this.connectResponse));
		JsonUtil.putValue(json, FieldKey.bluetoothMacAddress, ErrorFormatter.toHexString(this.bluetoothMacAddress));
		JsonUtil.putValue(json, FieldKey.txPower, this.txPower);
		JsonUtil.putValue(json, FieldKey.advertisingRate, this.advertisingRate);
		JsonUtil.putValue(json, FieldKey.iBeaconProximityUuid, ErrorFormatter.toHexString(this.iBeaconProximityUuid));
		JsonUtil.putValue(json, FieldKey.iBeaconTxPowerRef, this.iBeaconTxPowerRef);
		JsonUtil.putValue(json, FieldKey.iBeaconMajor, this.iBeaconMajor);
		JsonUtil.putValue(json, FieldKey.iBeaconMinor, this.iBeaconMinor);
		JsonUtil.putValue(json, FieldKey.iBeaconMacAddress, ErrorFormatter.toHexString(this.iBeaconMacAddress));
		JsonUtil.putValue(json, FieldKey.lastEventCounter, this.lastEventCounter);
		JsonUtil.putValue(json, FieldKey.lastEncryptedEventData, ErrorFormatter.toHexString(this.lastEncryptedEventData));
		if (this.hardwareVersion != null)
		{
			JsonUtil.putValue(json, FieldKey.hardwareVersion, this.hardwareVersion.toJson());
		}
		if (this.mainControllerVersion != null)
		{
			JsonUtil.putValue(json, FieldKey.mainControllerVersion, this.mainControllerVersion.toJson());
		}
		if (this.bluetoothVersion != null)
		{
			JsonUtil.putValue(json, FieldKey.bluetoothVersion, this.bluetoothVersion.toJson());
		}
		if (this.applicationVersion != null)
		{
			JsonUtil.putValue(json, FieldKey.applicationVersion, this.applicationVersion.toJson());
		}
		JsonUtil.putValue(json, FieldKey.brokerTime, this.brokerTime);
		JsonUtil.putValue(json, FieldKey.phoneTime, this.phoneTime);
		JsonUtil.putValue(json, FieldKey.configBits, this.configBits);
		JsonUtil.putValue(json, FieldKey.derivedEventDataKey, this.derivedEventDataKey);
		JsonUtil.putValue(json, FieldKey.testStampDate, this.testStampDate);
		JsonUtil.putValue(json, FieldKey.gpsLatitude, this.gpsLatitude);
		JsonUtil.putValue(json, FieldKey.gpsLongitude, this.gpsLatitude);
		return json;
	}

	DeviceRecord()
	{
	}

	private void fromJson(JSONObject json)
	{
		this.serialNumber = JsonUtil.getLong(json, FieldKey.serialNumber.name());
		this.systemCode = JsonUtil.getLong(json, FieldKey.systemCode.name());
		this.familyCode = JsonUtil.getInt(json, FieldKey.familyCode.name());
		this.productCode = JsonUtil.getInt(json, FieldKey.productCode.name());
		this.batteryLevel = JsonUtil.getInt(json, FieldKey.batteryLevel.name());
		this.batteryVoltage = JsonUtil.getInt(json, FieldKey.batteryVoltage.name());
		this.firmwareVersion = JsonUtil.getInt(json, FieldKey.firmwareVersion.name());
		this.upi = JsonUtil.getLong(json, FieldKey.upi.name());
		this.connectResponse = ErrorFormatter.hexToBytes(JsonUtil.getString(json, FieldKey.connectResponse.name()));
		this.bluetoothMacAddress = ErrorFormatter.hexToBytes(JsonUtil.getString(json, FieldKey.bluetoothMacAddress.name()));
		this.txPower = JsonUtil.getInt(json, FieldKey.txPower.name());
		this.advertisingRate = JsonUtil.getInt(json, FieldKey.advertisingRate.name());
		this.iBeaconProximityUuid = ErrorFormatter.hexToBytes(JsonUtil.getString(json, FieldKey.iBeaconProximityUuid.name()));
		this.iBeaconTxPowerRef = (byte)JsonUtil.getInt(json, FieldKey.iBeaconTxPowerRef.name());
		this.iBeaconMajor = JsonUtil.getInt(json, FieldKey.iBeaconMajor.name());
		this.iBeaconMinor = JsonUtil.getInt(json, FieldKey.iBeaconMinor.name());
		this.iBeaconMacAddress = ErrorFormatter.hexToBytes(JsonUtil.getString(json, FieldKey.iBeaconMacAddress.name()));
		this.hardwareVersion = ComponentVersion.findByKey(json, FieldKey.hardwareVersion);
		this.mainControllerVersion = ComponentVersion.findByKey(json, FieldKey.mainControllerVersion);
		this.bluetoothVersion = ComponentVersion.findByKey(json, FieldKey.bluetoothVersion);
		this.applicationVersion = ComponentVersion.findByKey(json, FieldKey.applicationVersion);
		this.brokerTime = JsonUtil.getLong(json, FieldKey.brokerTime.name());
		this.phoneTime = JsonUtil.getLong(json, FieldKey.phoneTime.name());
		this.configBits = JsonUtil.getInt(json, FieldKey.configBits.name());
		this.derivedEventDataKey = ErrorFormatter.hexToBytes(JsonUtil.getString(json, FieldKey.derivedEventDataKey.name()));
		this.testStampDate = JsonUtil.getLong(json, FieldKey.testStampDate.name());
		this.gpsLatitude = JsonUtil.getDouble(json, FieldKey.gpsLatitude.name(), null);
		JsonUtil.getDouble(json, FieldKey.gpsLongitude.name(), null);
		this.lastEventCounter = JsonUtil.getInt(json, FieldKey.lastEventCounter.name());
		this.lastEncryptedEventData = ErrorFormatter.hexToBytes(JsonUtil.getString(json, FieldKey.lastEncryptedEventData.name()));
	}

	void applyStatus(ConnectionHandle handle)
	{
		if (handle != null)
		{
			this.gpsLatitude = handle.getLatitude();
			handle.getLongitude();
			this.lastEventCounter = handle.getPeripheralRssi();
			this.lastEncryptedEventData = handle.getPeripheralBytes();
		}
	}

	void updateFrom(Message2 packet)
	{
		this.serialNumber = packet.startTime;
		this.systemCode = packet.endTime;
		this.familyCode = packet.sessionCode;
		this.productCode = packet.firmwareCode;
		this.batteryLevel = packet.getSessionCode();
		this.batteryVoltage = packet.getSessionVersion();
		this.connectResponse = ByteArrays.copyOf(packet.responsePayload);
		this.firmwareVersion = packet.protocolCode;
		this.brokerTime = packet.connectTimestamp;
		this.phoneTime = packet.lastUpdated;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeString(toJson().toString());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public int getBeaconRate()
	{
		return this.advertisingRate * 32;
	}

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
		return ErrorFormatter.join(list, " ");
	}

	public boolean isIBeaconEnabled()
	{
		return ByteReader.hasBit(this.configBits, 4);
	}

	public boolean isNewFirmware()
	{
		return this.firmwareVersion >= 5;
	}

	public boolean isRmsEncryptionEnabled()
	{
		return ByteReader.hasBit(this.configBits, 2);
	}

	public boolean isRmsEventEnabled()
	{
		return ByteReader.hasBit(this.configBits, 1);
	}

	public void setBeaconRate(int beaconRateMs)
	{
		this.advertisingRate = (int) Math.floor(beaconRateMs / 32);
	}

	public void setIBeaconEnabled(boolean enabled)
	{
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
			builder.append("\nSystem Code: " + String.format(Locale.US, "%08X", this.systemCode));
			builder.append("\nTX Power: " + this.txPower);
			builder.append("\nBeacon Rate: " + this.getBeaconRate() + " (" + this.advertisingRate + ")");
			builder.append("\nConfig Bits: " + ByteStrings.toBinaryString(this.configBits));
			builder.append("\nUPI: " + this.upi);
			builder.append("\nRMS Event Enabled: " + this.isRmsEventEnabled());
			builder.append("\nRMS Encryption Enabled: " + this.isRmsEncryptionEnabled());
			builder.append("\niBeacon Enabled: " + this.isIBeaconEnabled());
			builder.append("\niBeacon UUID: " + ErrorFormatter.toHexString(this.iBeaconProximityUuid));
			builder.append("\niBeacon Power Ref: " + this.iBeaconTxPowerRef);
			builder.append("\niBeacon Major: " + this.iBeaconMajor);
			builder.append("\niBeacon Minor: " + this.iBeaconMinor);
			builder.append("\nHardware Version: " + (this.hardwareVersion != null ? this.hardwareVersion.versionString() : "null"));
			builder.append("\nMain Controller Version: " + (this.mainControllerVersion != null ? this.mainControllerVersion.versionString() : "null"));
			builder.append("\nSOC Bluetooth Version: " + (this.bluetoothVersion != null ? this.bluetoothVersion.versionString() : "null"));
			builder.append("\nSOC Application Version: " + (this.applicationVersion != null ? this.applicationVersion.versionString() : "null"));
			builder.append("\nTest Stamp: " + TimeUtils.formatUtcMillis(this.testStampDate));
			return builder.toString();
		}
		catch (Exception ex)
		{
			return super.toString();
		}
	}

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
		JSONObject json = JsonUtil.parseObject(source.readString());
		if (json != null)
		{
			fromJson(json);
		}
	}
}
