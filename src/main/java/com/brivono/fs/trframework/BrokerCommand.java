package com.brivono.fs.trframework;

/**
 * Represents a byte array used as a command to the broker.
 */
class BrokerCommand {

	/**
	 * The data bound to this broker command represented as a byte array.
	 */
	private byte[] buffer = new byte[1024];
	/**
	 * The length of the broker command data.
	 */
	private int length = 0;

	/**
	 * The numerical identifier of the command.
	 */
	int commandId;
	/**
	 * The numerical identifier of the expected response.
	 */
	int ackErrorId;

	/**
	 * Initializes a new instance of the BrokerCommand class.
	 * 
	 * @param commandId
	 *            The BrokerOpcode for this packet.
	 */
	BrokerCommand(BrokerOpcode commandId) {
		// With one opcode, the same code is expected back as the response.
		this(commandId, commandId);
	}

	/**
	 * Initializes a new instance of the BrokerCommand class.
	 * 
	 * @param opcode
	 *            The BrokerOpcode for this packet.
	 * @param ackErrorId
	 *            The BrokerOpcode of the expected response.
	 */
	BrokerCommand(BrokerOpcode opcode, BrokerOpcode ackErrorId) {

		commandId = opcode.code;
		this.ackErrorId = ackErrorId.code;

		// Every built command starts with its command code, so length is 1 before any payload is
		// written.
		writeUnsignedByte(commandId);

		FrameworkLogger.logDebug(BrokerCommand.class, "ctor", "Creating broker command, commandId: " + opcode + ", ackErrorId: " + ackErrorId);
	}

	/**
	 * Initializes a new instance of the BrokerCommand class.
	 * 
	 * @param data
	 *            The data bound to this broker command.
	 */
	BrokerCommand(byte[] data) {

		FrameworkLogger.logDebug(BrokerCommand.class, "ctor", "Creating raw broker command: " + ByteStrings.toHexString(data));

		// The raw bytes are taken as the whole packet. When the copy is null or empty, length
		// stays 0 and both ids stay 0.
		buffer = ByteArrays.copyOf(data);
		if (buffer != null && buffer.length > 0) {
			// The first byte is read, unsigned, as both the command id and the expected response id.
			ackErrorId = commandId = buffer[0] & 0xFF;
			length = buffer.length;
		}
	}

	/**
	 * Ensures a minimum capacity for the internal buffer.
	 * 
	 * @param capacity
	 *            The minimum capacity.
	 */
	private void ensureCapacity(int capacity) {

		// Growth doubles the buffer, or takes the required size when doubling is not enough. For
		// example, with length 1020 a 4-byte write needs 1024 and does not grow, but a 5-byte write
		// needs 1025 and moves the buffer to 2048.
		int numRequiredBytes = length + capacity;

		if (numRequiredBytes > buffer.length) {

			byte[] newBuffer = new byte[Math.max(buffer.length * 2, numRequiredBytes)];
			// Only the bytes written so far are carried into the new buffer.
			ByteReader.copyBytes(buffer, 0, newBuffer, 0, length);

			buffer = newBuffer;
		}
	}

	/**
	 * Aligns the data in the command with an 8-bit signed field.
	 * 
	 * @param data
	 *            The data to write.
	 */
	void writeByte(byte data) {
		ensureCapacity(1);
		length += ByteReader.writeByte(buffer, length, data);
	}

	/**
	 * Aligns the data in the command with an 8-bit unsigned field.
	 * 
	 * @param data
	 *            The data to write.
	 */
	void writeUnsignedByte(int data) {
		ensureCapacity(1);
		length += ByteReader.writeUInt8(buffer, length, data);
	}

	/**
	 * Aligns the data in the command with a 16-bit field.
	 * 
	 * @param data
	 *            The data to write.
	 * @param endianness
	 *            0 to write the lowest byte first, any other value to write the highest byte first.
	 */
	void writeShort(int data, int endianness) {
		ensureCapacity(2);
		length += ByteReader.writeUInt16(endianness, buffer, length, data);
	}

	/**
	 * Aligns the data in the command with a 32-bit field.
	 * 
	 * @param data
	 *            The data to write.
	 * @param endianness
	 *            0 to write the lowest byte first, any other value to write the highest byte first.
	 */
	void writeInt(long data, int endianness) {
		ensureCapacity(4);
		length += ByteReader.writeUInt32(endianness, buffer, length, data);
	}

	/**
	 * Aligns an array of data at the end of the command.
	 * 
	 * @param data
	 *            The bytes to add to the end of the command.
	 */
	void writeBytes(byte[] data) {
		ensureCapacity(data.length);
		ByteReader.copyBytes(data, 0, buffer, length, data.length);
		length += data.length;
	}

	/**
	 * Returns the command packet as an array of bytes.
	 * 
	 * @return The command packet as an array of bytes.
	 */
	byte[] toByteArray() {

		// Only the first length bytes are returned, never the spare capacity of the buffer.
		byte[] data = null;

		try {
			data = ByteArrays.copyRange(buffer, 0, length);
		} catch (Exception e) {
			FrameworkLogger.logErrorThrowable(BrokerCommand.class, "data", e);
		}

		// A failed copy yields an empty array rather than null.
		return data == null ? new byte[0] : data;
	}
}
