package com.brivono.fs.trframework;

/**
 * Combines onDevice and onResult in one interface, with the same signatures as DeviceCallback and
 * ResultListener.
 */
interface DeviceCallbacks {
    void onDevice(BasePacket device);
    void onResult(BasePacket device, GattResult status);
}
