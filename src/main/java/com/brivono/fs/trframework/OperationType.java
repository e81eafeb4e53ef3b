package com.brivono.fs.trframework;

/**
 * What a device session does. The code is stored as a tracking row's kb_action and read back
 * with fromCode; it is used only inside the framework.
 */
enum OperationType
{
	None(0),
	ObtainKey(1),
	VerifyAuthPermission(2),
	FlashFirmware(3),
	ProgramBroker(4),
	RemoteRtcUpdate(5),
	WriteRtc(6),
	StartHostSession(7),
	HostCommand(8),
	EndHostSession(9),
	ReadAllVersions(10),
	ReadOneVersion(11),
	ReadBrokerConfig(12),
	WriteBrokerConfig(13),
	RemoteProgram(14);

	final int code;

	OperationType(int code)
	{
		this.code = code;
	}

	/**
	 * Null for a code no constant has.
	 */
	static OperationType fromCode(int code)
	{
		for (OperationType type : values())
		{
			if (type.code == code) { return type; }
		}
		return null;
	}
}
