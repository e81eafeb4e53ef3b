package com.brivono.fs.trframework;

/**
 * Reads the broker's 6-byte date and time: year since 2000, month, day, hour, minute and second,
 * one byte each, as UTC milliseconds. ByteReader.readRecordAt forwards to it.
 */
final class ByteReader2
{
	private long value;
	
	void load(byte[] bufferData, int offset)
	{
		value = UtcDates.utcMillis(ByteReader.readUInt8(bufferData, offset) + 2000, ByteReader.readUInt8(bufferData, offset + 1),
				ByteReader.readUInt8(bufferData, offset + 2), ByteReader.readUInt8(bufferData, offset + 3),
				ByteReader.readUInt8(bufferData, offset + 4), ByteReader.readUInt8(bufferData, offset + 5));
	}
	
	long value()
	{
		return value;
	}
}
