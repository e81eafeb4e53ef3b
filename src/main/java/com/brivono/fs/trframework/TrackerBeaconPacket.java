package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Beacon advertisement that takes serial, system code, counter and battery values from Broker
 * manufacturer data records, and falls back to the friendly name for serial and system code.
 */
class TrackerBeaconPacket extends BasePacket
{
    private long serialNumber;
    private long systemCode;
    private int flags;
    private int status;
    private ArrayList<FieldParser> records;

    TrackerBeaconPacket() { }

    TrackerBeaconPacket(BluetoothDevice device, int rssi, byte[] rawPacket)
    {
        super(device, rssi, rawPacket);
    }

    private boolean hasFlag(int value) { return ParseUtil.hasFlags(flags, value); }

    /**
     * Only complete PacketHeader records are used. The loop does not stop at the first one, so the
     * last complete header sets the values.
     */
    private void parseRecords() {
        if (records != null) {
            for(FieldParser field_ : records)
                if(field_.complete && field_ instanceof PacketHeader) {
                    PacketHeader ph = (PacketHeader)field_;

                    // reuse serialNumber field for time_stamp
                    this.serialNumber = ph.timestamp;

                    // reuse flags field for event counter
                    this.flags = ph.eventCounter;

                    // reuse status field for battery capacity
                    this.status = ph.batteryCapacity;
                }
        }
    }

    // Friendly name is expected as "<serial>.<hex id>"
    private void parseFriendlyName()
    {
        // Any parse error is logged and leaves the fields as they were.
        try
        {
            String friendlyName = getName();
            if(friendlyName != null && friendlyName.length() > 0)
            {
                String[] fields = friendlyName.split("\\.");
                if(fields.length == 2)
                {
                    // The friendly name supplies the serial only when no positive serial is
                    // already set. A non-numeric serial text gives 0.
                    if(serialNumber <= 0) {
                        serialNumber = ParseUtil.parseIntRadixOrDefault(fields[0], 10, 0);
                        FrameworkLogger.logDebug(getClass(),"parseFriendlyName", getAddress() + " - " + friendlyName + ", Serial number was not set, parsed from friendly name, now is: " + serialNumber);
                    }
                    byte[] id = CodecUtil.fromHex(fields[1]);
                    // Hex ids shorter than 4 bytes, or ones that fail to decode, leave systemCode
                    // unchanged.
                    if(id != null && id.length >= 4) {
                        systemCode = ByteReader.readUInt32(1, id, 0);
                    }
                }
            }
        }
        catch (Exception e)
        {
           FrameworkLogger.logInfoThrowable(TrackerBeaconPacket.class,"parseFriendlyName","Error parsing friendly name", e);
        }
    }

    private boolean checkBrokerUuid() {
        return hasServiceUuid("A7FE");
    }

    void setSystemCode(long systemCode) {
        this.systemCode = systemCode;
    }

    final long getSerialNumber() {
        return serialNumber;
    }

    final long getSystemCode() { return systemCode; }

    final int getBatteryCapacity() { return status; }

    boolean isDoorUnlocked() { return hasFlag(1); }

    boolean isDoorOpen() { return hasFlag(2); }

    boolean isDeadbolt() { return hasFlag(4); }

    boolean isRtcReset() { return hasFlag(128); }

    boolean hasBrokerUuid() { return checkBrokerUuid(); }

    /**
     * -1 is the reset value from parseManufacturingData. The packet is valid once both values have
     * been replaced.
     */
    boolean isValid() { return serialNumber != -1 && systemCode != -1; }

    /**
     * Returns the first event counter record (an IntFieldParser that is not a SerialFieldParser),
     * or null when there are no records or none of that type.
     */
    Integer getEventCounter() {
        if (records != null) {
            for(FieldParser field_ : records)
                if(field_ instanceof IntFieldParser && !(field_ instanceof SerialFieldParser))
                    return ((IntFieldParser)field_).value;
        }
        return null;
    }

    byte[] getManufacturerData() {
        if (records != null) {
            for(FieldParser field_ : records)
                if(field_ instanceof SerialFieldParser)
                    return ((SerialFieldParser)field_).deviceId;
        }
        return null;
    }

    @Override
    protected void parseAdvertisement()
    {
        super.parseAdvertisement();
        parseFriendlyName();
    }

    @Override
    protected void parseManufacturingData(byte[] data)
    {
        // Every value is reset to -1 first, so a packet without the Broker UUID or with short data
        // reads as invalid.
        serialNumber = -1;
        systemCode = -1;
        flags = -1;
        status = -1;
        records = null;
        if(checkBrokerUuid())
        {
            // Records start at offset 2, so at least the 2 leading bytes must be present.
            if(data.length < 2) {
                FrameworkLogger.logDebug(TrackerBeaconPacket.class, "parseManufacturingData", getAddress() + " - " + getName() + ", MFG Data Length too short!");
                return;
            }

            records = AdvertisingParser.parse(data, 2);

            // parse records
            parseRecords();
        }
        else
        {
            FrameworkLogger.logDebug(TrackerBeaconPacket.class, "parseManufacturingData", getAddress() + " - " + getName() + " does not have Broker Service UUID");
        }
    }

    @Override
    public String toString()
    {
        try
        {
            // systemCode is printed in hex, so -1 shows as ffffffffffffffff. Any formatting failure
            // falls back to the base text.
            return String.format(Locale.US, "%s, %s, %d, %s, %d, %x", getAddress(), getName(), getRssi(), ByteStrings.toHexString(getRawPacket()), serialNumber, systemCode);
        }
        catch(Exception e)
        {
            return super.toString();
        }
    }
}
