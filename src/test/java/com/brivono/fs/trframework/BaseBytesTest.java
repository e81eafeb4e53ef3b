package com.brivono.fs.trframework;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class BaseBytesTest {

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    @Test
    public void brokerCommandIsOpcodeThenPayload() {
        // ReadMemory as the session sends it: address and size big-endian (e = 1).
        BrokerCommand read = new BrokerCommand(BrokerOpcode.ReadMemory, BrokerOpcode.ReadMemoryError);
        read.writeInt(0xFFFF005EL, 1);
        read.writeShort(0x11, 1);
        assertArrayEquals(bytes(0x40, 0xFF, 0xFF, 0x00, 0x5E, 0x00, 0x11), read.toByteArray());
        assertEquals(0x40, read.commandId);
        assertEquals(0x42, read.ackErrorId);

        // WriteRtc: ticks and days little-endian (e = 0), then a signed byte.
        BrokerCommand rtc = new BrokerCommand(BrokerOpcode.WriteRtc);
        rtc.writeShort(0x1234, 0);
        rtc.writeByte((byte) -2);
        assertArrayEquals(bytes(0x49, 0x34, 0x12, 0xFE), rtc.toByteArray());

        // A raw command's first byte is its opcode, read unsigned.
        BrokerCommand raw = new BrokerCommand(bytes(0x86, 0x01));
        assertEquals(0x86, raw.commandId);
        assertEquals(0x86, raw.ackErrorId);

        // Values that do not fit the field are refused, not wrapped.
        assertThrows(IllegalArgumentException.class, () -> rtc.writeShort(0x10000, 0));
        assertThrows(IllegalArgumentException.class, () -> rtc.writeUnsignedByte(-1));
    }

    @Test
    public void aPayloadLargerThanTwiceTheBufferIsWrittenWhole() {
        BrokerCommand command = new BrokerCommand(BrokerOpcode.HostCommand);
        byte[] payload = new byte[3000];
        payload[2999] = 7;
        command.writeBytes(payload);
        byte[] data = command.toByteArray();
        assertEquals(3001, data.length);
        assertEquals(7, data[3000]);
    }

    @Test
    public void messageFrameHeaderFlagsSelectTheOptionalFields() {
        // 8 bytes before the frame, a skipped byte, version, flags; payload length is flags & 7.
        byte[] withAll = bytes(0, 0, 0, 0, 0, 0, 0, 0, 0x34, 4, 0x18 | 2, 0xAA, 0xBB,
                0x00, 0x01, 0x60, 0x00, 0x00, 0x20, 0x12, 0x34);
        MessageFrame frame = new MessageFrame();
        frame.parse(withAll);
        assertEquals(4, frame.version);
        assertArrayEquals(bytes(0xAA, 0xBB), frame.payload);
        assertTrue(frame.hasTimestamp);
        assertEquals(0x000160, frame.timestamp);
        assertEquals(0x20, frame.counter);
        assertTrue(frame.hasKeyId);
        assertArrayEquals(bytes(0x12, 0x34), frame.keyId);

        // Without the timestamp flag the counter follows the payload directly.
        MessageFrame bare = new MessageFrame();
        bare.parse(bytes(0, 0, 0, 0, 0, 0, 0, 0, 0x34, 1, 0, 0x01, 0x02, 0x03));
        assertFalse(bare.hasTimestamp);
        assertFalse(bare.hasKeyId);
        assertEquals(0x010203, bare.counter);
    }

    @Test
    public void advertisingDataIsParsedIntoItsRecords() {
        byte[] data = bytes(0x4C, 0x00,                 // company id, skipped by the caller
                0x01, 0x00, 0x0F, 0x42, 0x41, 0x55, 0x07,   // header: serial 1000001 BE, battery, counter
                0x7E,                                       // unknown type: skipped
                0x02, 0x00, 0x05,                           // event counter
                0x03, 0x00, 0x09, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, // event data
                0x02, 0x01);                                // cut-off record: left out
        ArrayList<FieldParser> records = AdvertisingParser.parse(data, 2);
        assertEquals(3, records.size());

        PacketHeader header = (PacketHeader) records.get(0);
        assertEquals(1000001L, header.timestamp);
        assertEquals(0x55, header.batteryCapacity);
        assertEquals(7, header.eventCounter);
        assertEquals(5, ((IntFieldParser) records.get(1)).value);
        SerialFieldParser eventData = (SerialFieldParser) records.get(2);
        assertEquals(9, eventData.value);
        assertArrayEquals(bytes(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), eventData.deviceId);
    }

    @Test
    public void utcDaysAndTicksCountFrom2000AndReadBackFromTheRtcBytes() {
        // 2000-01-02 00:01:00 UTC is day 1 and tick 16 (60 s / 3.75 s), whatever the time now.
        long stamp = UtcDates.utcMillis(2000, 1, 2, 0, 1, 0);
        assertEquals(1, UtcDates.daysSinceEpoch(stamp));
        assertEquals(16, UtcDates.secondsSinceLastEpochDay(stamp));

        // The box's RTC layout: ticks then days, both little-endian; reading gives the start of
        // the tick.
        assertEquals(stamp, ByteReader.readRtcTime(bytes(16, 0, 1, 0), 0));
        long later = UtcDates.utcMillis(2026, 12, 16, 17, 5, 31);
        byte[] rtc = new byte[4];
        ByteReader.writeUInt16(0, rtc, 0, UtcDates.secondsSinceLastEpochDay(later));
        ByteReader.writeUInt16(0, rtc, 2, UtcDates.daysSinceEpoch(later));
        assertEquals(UtcDates.utcMillis(2026, 12, 16, 17, 5, 30), ByteReader.readRtcTime(rtc, 0));
    }
}
