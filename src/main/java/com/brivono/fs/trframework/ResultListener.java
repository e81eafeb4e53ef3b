/*
 * Callback that receives a device together with a GattResult status.
 */
package com.brivono.fs.trframework;

interface ResultListener {
    void onResult(BasePacket device, GattResult status);
}
