/*
 * Callback that receives a device, a GATT characteristic and the operation's GattResult status.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;

interface CharacteristicListener {
    void onCharacteristic(BasePacket device, BluetoothGattCharacteristic characteristic, GattResult status);
}
