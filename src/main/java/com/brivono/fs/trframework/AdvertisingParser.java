/*
 * Splits a packet, from index to its end, into fields: the byte at each position is looked up as a
 * format code, and a matching parser reads the field there. Only parsers that mark themselves
 * complete are returned, in packet order.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;

final class AdvertisingParser
{
	static ArrayList<FieldParser> parse(byte[] packet, int index)
	{
		ArrayList<FieldParser> results = new ArrayList<FieldParser>();
		int numBytesRemaining = packet.length - index;
		
		while (numBytesRemaining > 0)
		{
			int fieldIndex = index;
			VendorDataFormat type = VendorDataFormat.fromCode(ByteReader.readUInt8(packet, fieldIndex));
			FieldParser parser = null;
			
			if (type != null)
			{
				// Create an appropriate parser
				switch (type)
				{
					case TRBrokerAdvertisementVendorDataFormatEventData:
						parser = new SerialFieldParser();
						break;
					case TRBrokerAdvertisementVendorDataFormatEventCounter:
						parser = new IntFieldParser();
						break;
					case TRBrokerAdvertisementVendorDataFormatSupra:
						parser = new PacketHeader();
						break;
					default:
						// Skip forwards
						break;
				}
			}
			
			if (parser != null)
			{
				// parse returns the bytes it used, so the next code is read just past this field.
				index += parser.parse(packet, fieldIndex);
				if (parser.complete)
				{
					results.add(parser);
				}
			}
			else
			{
				// Unknown field
				index++;
			}
			
			numBytesRemaining = packet.length - index;
		}
		
		return results;
	}
}
