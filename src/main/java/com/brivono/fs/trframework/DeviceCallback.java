/*
 * Callback that receives a single BasePacket device.
 */
package com.brivono.fs.trframework;

interface DeviceCallback {
    void onDevice(BasePacket device);
}
