package com.brivono.fs.trframework;

/**
 * Reads the broker's 6-byte date and time: year since 2000, month, day, hour, minute and second,
 * one BCD byte each like the test stamp, as UTC milliseconds. ByteReader.readDateTime forwards
 * to it.
 */
final class BrokerDateReader
{
	private long value;
	
	void load(byte[] bufferData, int offset)
	{
		value = UtcDates.utcMillis(ByteReader.readBcd2(bufferData, offset) + 2000, ByteReader.readBcd2(bufferData, offset + 1),
				ByteReader.readBcd2(bufferData, offset + 2), ByteReader.readBcd2(bufferData, offset + 3),
				ByteReader.readBcd2(bufferData, offset + 4), ByteReader.readBcd2(bufferData, offset + 5));
	}
	
	long value()
	{
		return value;
	}
}
