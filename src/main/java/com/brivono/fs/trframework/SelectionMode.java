package com.brivono.fs.trframework;

/**
 * Represents the device selection mode.
 */
enum SelectionMode {
	/**
	 * Selection is handled by the user.
	 */
	Manual,

	/**
	 * Selection is automatic.
	 */
	Automatic
}
