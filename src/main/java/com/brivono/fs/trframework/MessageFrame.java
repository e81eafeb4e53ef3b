/*
 * Decodes one frame from a byte buffer into public fields, moving a cursor forward from offset 8.
 * The flags byte decides which optional sections are present, and so where every later field
 * starts; the counter is the only section read in every case.
 */
package com.brivono.fs.trframework;

final class MessageFrame
{
    public char marker;
    public int version;
    public int flags;
    public int payloadLength;
    public byte[] payload;
    public boolean hasTimestamp;
    public int timestamp;
    public int counter;
    public boolean hasKeyId;
    public final byte keyId[] = new byte[2];
    public boolean hasChecksum;
    public final byte checksum[] = new byte[4];
    public boolean hasExtra;
    public byte[] data;

    protected void parse(byte[] buffer)
    {
        int i = 8;
        ByteReader.readUInt8(buffer, i++);
        version = ByteReader.readByte(buffer, i);
        i++;
        flags = ByteReader.readUInt8(buffer, i++);
        // The low three bits give a payload length of 0 to 7; for flags 0x2B the payload is 3
        // bytes, the timestamp bit 0x08 and checksum bit 0x20 are set, and key id 0x10 is not.
        payloadLength = flags & 0x07;
        if (payloadLength > 0)
        {
            payload = new byte[payloadLength];
            ByteReader.copyBytes(buffer, i, payload, 0, payloadLength);
            i += payloadLength;
        }
        hasTimestamp = ByteReader.hasFlag(flags, 1 << 3);
        if (hasTimestamp)
        {
            timestamp = ByteReader.readUInt24At(1, buffer, i);
            i += 3;
        }
        // The counter is read after the optional timestamp, so its offset moves by 3 when a
        // timestamp is present.
        counter  = ByteReader.readUInt24At(1, buffer, i);
        i += 3;
        hasKeyId = ByteReader.hasFlag(flags, 1 << 4);
        if (hasKeyId)
        {
            ByteReader.copyBytes(buffer, i, keyId, 0, keyId.length);
            i += keyId.length;
        }
        hasChecksum = ByteReader.hasFlag(flags, 1 << 5);
        if (hasChecksum)
        {
            // The checksum section takes the 4 checksum bytes plus one more byte, so the cursor
            // moves 5 in all.
            ByteReader.copyBytes(buffer, i, checksum, 0, checksum.length);
            i += checksum.length;
            ByteReader.readUInt8(buffer, i);
            i++;
        }
        hasExtra = ByteReader.hasFlag(flags, 1 << 6);
        if (hasExtra)
        {
            // The cursor is not moved past the marker, so the 'D' data below starts with the
            // marker byte itself.
            marker = (char)ByteReader.readUInt8(buffer, i);
            switch (marker)
            {
            case 'A':
                ByteArrays.copyRange(buffer, i, 18);
                break;
            case 'D':
                // The data runs from the marker to 4 bytes before the end of the buffer; with
                // fewer than 4 bytes after the marker the length is negative and creating the
                // array throws.
                int dataLength = buffer.length - i - 4;
                data = new byte[dataLength];
                ByteReader.copyBytes(buffer, i, data, 0, data.length);
                break;
            default: break;
            }
        }
    }
}
