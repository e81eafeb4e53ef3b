package com.brivono.fs.trframework;

/**
 * Told when a device has released what it held before a new GATT step.
 */
interface ReleaseListener {
    void onReleased(BasePacket device, boolean result);
}
