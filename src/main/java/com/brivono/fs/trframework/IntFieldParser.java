/*
 * Two-byte field by default, whose body is decoded with ByteReader.readUInt16 into value.
 */
package com.brivono.fs.trframework;

class IntFieldParser extends FieldParser {

	IntFieldParser() {
		super(2);
	}

	IntFieldParser(int size) {
		super(size);
	}

	int value;

	@Override
	protected boolean parseBody() {
		value = ByteReader.readUInt16(1, data, 0);
		return true;
	}
}
