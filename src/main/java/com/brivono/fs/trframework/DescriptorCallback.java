/*
 * Callback that receives a packet, its GATT descriptor and the result of the operation.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattDescriptor;

interface DescriptorCallback {
    void onDescriptor(BasePacket packet, BluetoothGattDescriptor descriptor, GattResult result);
}
