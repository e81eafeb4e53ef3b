package com.brivono.fs.trframework;

import java.util.ArrayList;

/**
 * Frame layer state
 */
class FrameState {

	/** Whether the trust key time is set */
	boolean trustKeyTime = TrFrameworkDatabase.getSharedInstance().isTrustKeyTimeSet();

	/** Whether frames are encrypted */
	boolean encryptionEnabled = false;

	/** The challenge of the start connection reply */
	byte[] challenge;

	/** The KPIN address of the send configuration reply */
	long kPinAddress;

	/** The clock ticks the obtain key command asks the box to adjust */
	byte clockTicksToAdjust;

	/** Encryption key (KPIN) of the frames */
	byte[] kPin;

	/** Encryption IV of the frames, changed by each frame */
	byte[] iv;

	/** The PDA encryption key from the cookie */
	byte[] pdaEncryptionKey;

	/** The pin code of the authentication */
	String pinCode;

	/** The encryption mode (6 or 4) */
	int encryptionMode;

	/** The command awaiting its reply */
	BrokerCommand currentCommand;

	/** The timestamp of the RTC cookie */
	long rtcCookieTimestamp;

	/** The authorization cookies */
	ArrayList<byte[]> authCookies;

	/** The encrypted KPIN */
	byte[] encryptedKPin;

	/** Whether the message timeout was written */
	boolean messageTimeoutSent;

	/** The obtain key data derived from KPIN, challenge and pin */
	byte[] obtainKeyData;

	/** The RTC cookie */
	byte[] rtcCookie;
}
