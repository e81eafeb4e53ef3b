package com.brivono.fs.trframework;

import java.util.ArrayList;

/**
 * Frame layer state
 */
class FrameState {

	/** Whether the trust key time is set */
	boolean ready = TrFrameworkDatabase.getSharedInstance().isTrustKeyTimeSet();

	/** Whether there is an outgoing frame */
	boolean flag = false;

	/** The payload of the outgoing frame */
	byte[] payload;

	/** The sequence number of the outgoing frame */
	long sequence;

	/** The command byte of the outgoing frame */
	byte command;

	/** Encryption key for the outgoing frame */
	byte[] key;

	/** Encryption IV for the outgoing frame */
	byte[] iv;

	/** The outgoing broker frame */
	byte[] extra;

	/** The string representation of the outgoing frame */
	String label;

	/** The status of the outgoing packet */
	int status;

	/** The outgoing frame's owner */
	BrokerCommand owner;

	/** The timestamp of the outgoing packet */
	long timestamp;

	/** Chunks of a chunked broker frame */
	ArrayList<byte[]> chunks;

	/** A complete broker response */
	byte[] response;

	/** Whether a complete broker frame was received */
	boolean complete;

	/** The response header for a broker frame */
	byte[] header;

	/** The response checksum for a broker frame */
	byte[] checksum;
}
