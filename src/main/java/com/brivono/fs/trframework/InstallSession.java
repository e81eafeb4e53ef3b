package com.brivono.fs.trframework;

/**
 * Tracks one install run for a beacon device, with its current step, attempt count and outcome
 * flags.
 */
public final class InstallSession {

	public enum InstallState {
		NotStarted, ProgramBroker, TransferInventory, AssignRoomOnServer, AssignModuleToProperty, ConfirmAssignmentOnServer, OpenLock, FinalizeInstall
	}

	private boolean cancelled;

	/**
	 * The discovered device that is installed.
	 */
	final AccessDevice device;

	/**
	 * The set to which this install session is associated.
	 */
	final Owner owner;

	/**
	 * The base device from which this session was created.
	 */
	final BeaconDevice beacon;

	InstallState state;
	DeviceRecord transport;
	String pinCode;
	boolean started;

	/**
	 * Gets a value indicating whether this instance has finished its execution path.
	 */
	boolean finished;

	/**
	 * The current number of attempts for the current step.
	 */
	int attempts;

	/**
	 * Gets a value indicating whether this instance has failed its execution path.
	 */
	boolean failed;
	String message;
	String errorMessage;

	private InstallSession(Owner owner, AccessDevice device, BeaconDevice beacon) {
		this.owner = owner;
		this.device = device;
		this.beacon = beacon;
		state = InstallState.NotStarted;
	}

	public static InstallSession create(BeaconDevice beacon, AccessDevice device) {
		// The owning set is always taken from the beacon, so beacon must not be null here.
		return new InstallSession(beacon.getOwner(), device, beacon);
	}

	/**
	 * The cancelled accessors are synchronized, so the flag is read and written under the instance
	 * lock across threads.
	 */
	synchronized /* package */ void setCancelled(boolean value) {
		cancelled = value;
	}

	synchronized /* package */ boolean isCancelled() {
		return cancelled;
	}

	/* package */ DeviceRecord createTransport() {
		DeviceRecord ret = null;

		if (beacon != null) {
			ret = new DeviceRecord(beacon);
		} else {
			// With no device, the defaults match the fallbacks in BeaconDevice: a 1024 ms beacon
			// period and Tx power 100.
			ret = new DeviceRecord();

			ret.setBeaconRate(1024);
			ret.setTxPower(100);
		}

		return ret;
	}

	public final DeviceRecord getTransport() {
		return transport;
	}

	public InstallState getState() {
		return state;
	}
}
