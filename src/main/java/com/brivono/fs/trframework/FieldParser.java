/*
 * Parses one fixed-size field at an offset. It skips one leading byte, copies size bytes into
 * data, and lets the parseBody hook decide complete. If too few bytes remain, only the leading
 * byte is consumed.
 */
package com.brivono.fs.trframework;

class FieldParser {

	FieldParser() {
		this(0);
	}

	FieldParser(int size) {
		this.size = size;
	}

	int size;
	boolean complete;
	byte[] data;

	int parse(byte[] packetData, int offset) {
		int bytesConsumed = 0;
		complete = false;
		if (packetData.length - offset >= 1) {
			// Leading byte is read but not used
			ByteReader.readByte(packetData, offset);
			offset += 1;
			bytesConsumed++;
		}

		// Field data
		if (packetData.length - offset >= size) {
			data = new byte[size];
			ByteReader.copyBytes(packetData, offset, data, 0,size);
			bytesConsumed += size;
			complete = parseBody();
		}

		return bytesConsumed;
	}

	protected boolean parseBody() {
		return false;
	}
}
