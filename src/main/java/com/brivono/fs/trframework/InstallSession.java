package com.brivono.fs.trframework;

/**
 * Tracks one install run for a beacon device, with its current step, attempt count and outcome
 * flags.
 */
public final class InstallSession {

	public enum InstallState {
		NotStarted, ProgramBroker, TransferInventory, AssignRoomOnServer, AssignModuleToProperty, ConfirmAssignmentOnServer, OpenLock, FinalizeInstall
	}

	private boolean busy;

	/**
	 * The callback used to communicate install status.
	 */
	final AccessDevice callback;

	/**
	 * The set to which this install session is associated.
	 */
	final FirmwareSet owner;

	/**
	 * The base device from which this session was created.
	 */
	final BeaconDevice device;

	InstallState state;
	DeviceInfo transport;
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

	private InstallSession(FirmwareSet owner, AccessDevice callback, BeaconDevice device) {
		this.owner = owner;
		this.callback = callback;
		this.device = device;
		state = InstallState.NotStarted;
	}

	public static InstallSession create(BeaconDevice device, AccessDevice callback) {
		// The owning set is always taken from the device, so device must not be null here.
		return new InstallSession(device.getOwner(), callback, device);
	}

	/**
	 * The busy accessors are synchronized, so the flag is read and written under the instance lock
	 * across threads.
	 */
	synchronized /* package */ void setBusy(boolean value) {
		busy = value;
	}

	synchronized /* package */ boolean isBusy() {
		return busy;
	}

	/* package */ DeviceInfo createTransport() {
		DeviceInfo ret = null;

		if (device != null) {
			ret = new DeviceInfo(device);
		} else {
			// With no device, the defaults match the fallbacks in BeaconDevice: a 1024 ms beacon
			// period and Tx power 100.
			ret = new DeviceInfo();

			ret.setBeaconRate(1024);
			ret.setTxPower(100);
		}

		return ret;
	}

	public final DeviceInfo getTransport() {
		return transport;
	}

	public InstallState getState() {
		return state;
	}
}
