package com.brivono.fs.trframework;

/**
 * Combines onDevice and onResult in one interface: a DeviceCallback and a ResultListener.
 */
interface DeviceCallbacks extends DeviceCallback, ResultListener {
    void onDevice(BasePacket device);
    void onResult(BasePacket device, GattResult status);
}
