/*
 * Reads a 6-byte header: bytes 0 to 3 give an unsigned 32-bit timestamp, byte 4 the battery
 * capacity and byte 5 the event counter.
 */
package com.brivono.fs.trframework;

/**
 * The 6-byte packet header
 */
class PacketHeader extends FieldParser
{
    long timestamp;
    int eventCounter;
    int batteryCapacity;

    PacketHeader() {super(6);}

    @Override
    protected boolean parseBody()
    {
        timestamp = ByteReader.readUInt32(1, data, 0);
        batteryCapacity = ByteReader.readUInt8(data, 4);
        eventCounter = ByteReader.readUInt8(data, 5);
        return true;
    }
}
