package com.brivono.fs.trframework;

/**
 * Defines broker commands or protocols operations.
 */
/* package */
enum BrokerOpcode {

	/**
	 * The exchange indicating the start of a connection.
	 */
	StartConnection(0x30),

	/**
	 * The exchange for sending the identity of the module to the broker.
	 */
	SendIdentity(0x31),

	/**
	 * Packet to send configuration information to a module.
	 */
	SendConfiguration(0x32),

	/**
	 * Gracefully close the connection.
	 */
	CloseConnection(0x35),

	/**
	 * Remotely program a module.
	 */
	RemoteProgram(0x36),

	/**
	 * Read data from a module's memory.
	 */
	ReadMemory(0x40),

	/**
	 * Response indicating a read error occurred from a broker device.
	 */
	ReadMemoryError(0x42),

	/**
	 * Command for remotely writing memory to a module.
	 */
	WriteMemory(0x44),

	/**
	 * Send a module's RTC to the broker device.
	 */
	WriteRtc(0x49),

	/**
	 * Obtain a key from this device to permit a command to be accepted for execution.
	 */
	ObtainKey(0x4A), ObtainKeyAuthorize(0x4B), ObtainKeyExecute(0x4C),

	HostCommand(0x4F),

	ReadActivitySingle(0x53),

	/**
	 * Command for verifying broker-based firmware uploads.
	 */
	VerifyCode(0x58),

	/**
	 * Command for sending a line of broker-based firmware code.
	 */
	SendFirmwareLine(0x59),

	/**
	 * The command for getting the version of the module.
	 */
	GetVersion(0x66),

	/**
	 * Command for getting the derived private event key.
	 */
	GetDerivedPrivateEventKey(0x86);

	/**
	 * The broker command code.
	 */
	int code;

	/**
	 * Each code is written as the first packet byte through writeUnsignedByte, so it must fit in 0
	 * to 255. BrokerCommand(byte[]) reads that byte back as the command id and the expected
	 * response id.
	 */
	BrokerOpcode(int code) {
		this.code = code;
	}
}
