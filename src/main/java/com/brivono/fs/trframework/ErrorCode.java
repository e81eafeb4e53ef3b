/*
 * Public error codes, each constant carrying a fixed integer that getCode and getValue both
 * return. The numbers are not contiguous: 0x0D is unused, 0x1C to 0x1F are skipped, and the code
 * after 0x29 is 0x30. Deprecated constants keep their numbers and are still matched when a code is
 * looked up. fromCode maps an integer back to its constant.
 */
package com.brivono.fs.trframework;

/**
 * Framework error codes
 */
public enum ErrorCode {
	TRFrameworkErrorApiNotInitialized (0x01),
	@Deprecated
	TRFrameworkErrorInvalidAuthCode (0x02),
	TRFrameworkErrorAlreadyAuthorized (0x03),
	TRFrameworkErrorSyncActive (0x04),
	@Deprecated
	TRFrameworkErrorDiscoveryActive (0x05),
	TRFrameworkErrorDeviceActive (0x06),
	TRFrameworkErrorOpenDeviceCardDataNotAccepted (0x07),
	TRFrameworkErrorDeviceCommunicationFailure (0x08),
	TRFrameworkErrorSyncFailure (0x09),
	TRFrameworkErrorHostCommandNotSupported (0x0A),
	TRFrameworkErrorUserCancelled (0x0B),
	TRFrameworkErrorDeviceCommandPending (0x0C),
	TRFrameworkErrorPostFlashDiscoveryFailed (0x0E),
	TRFrameworkErrorPostFlashVersionCheckFailed (0x0F),
	@Deprecated
	TRFrameworkErrorCredentialSyncFailure (0x10),
	TRFrameworkErrorDeviceConnectionFailure (0x11),
	TRFrameworkErrorDeviceCredentialsNotFound (0x12),
	TRFrameworkErrorDiscoveryCancelled (0x13),
	TRFrameworkErrorBTLENotSupported (0x14),
	TRFrameworkErrorBTLEOff (0x15),
	TRFrameworkErrorBTLEDisconnected (0x16),
	TRFrameworkErrorTimeValidationFailed (0x17),
	TRFrameworkErrorInvalidParam (0x18),
	TRFrameworkErrorAuthorizationInvalidated (0x19),
	TRFrameworkErrorScanningTooFrequently (0x1A),
	TRFrameworkErrorBadPin (0x1B),

	@Deprecated
	TRFrameworkErrorCredentialsInvalidated (0x20),
	TRFrameworkErrorSerialNumberDisabled (0x21),
	TRFrameworkErrorInitFailureIncorrectPassword (0x22),
	TRFrameworkErrorIncorrectPinCode (0x23),
	TRFrameworkErrorPrivacyModeEnabled (0x24),
	TRFrameworkErrorBrokerLockout (0x25),
	TRFrameworkErrorBrokerMaintenanceRequired (0x26),
	TRFrameworkErrorServerTimeout (0x27),
	TRFrameworkErrorRemoteRtcUpdateDownloadFailed (0x28),
	TRFrameworkErrorUndefinedDeviceFailure (0x29),
	TRFrameworkErrorInvalidApiCall (0x30),
	/**
	 * 0xFFFF is 65535, well outside the range of the other codes.
	 */
	TRFrameworkErrorUndefined (0xFFFF);

	private int code;

	ErrorCode(int code) {
		this.code = code;
	}

	/**
	 * Gets the integer error code
	 * @return The integer error code
	 */
	public final int getCode() {
		return code;
	}

	/**
	 * Same as getCode; the name callers use.
	 */
	public final int getValue() {
		return code;
	}

	/**
	 * A linear scan over values(). An unknown number such as 0x0D returns null rather than
	 * TRFrameworkErrorUndefined, so callers must handle null.
	 */
	protected static ErrorCode fromCode(int code) {
		for (ErrorCode errorCode : ErrorCode.values())
			if (errorCode.getCode() == code)
				return errorCode;
		return null;
	}
}
