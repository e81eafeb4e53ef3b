/*
 * Twelve-byte field: the first two bytes are decoded into value as in the parent, and the
 * remaining ten are copied into deviceId.
 */
package com.brivono.fs.trframework;

class SerialFieldParser extends IntFieldParser {
    SerialFieldParser() {
        super(12);
    }

    final byte[] deviceId = new byte[10];
    @Override
    protected boolean parseBody() {
        value = ByteReader.readUInt16(1, data, 0);
        ByteReader.copyBytes(data, 2, deviceId,0, deviceId.length);
        return true;
    }
}
