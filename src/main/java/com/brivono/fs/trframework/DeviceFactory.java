/*
 * Builds a BasePacket subtype from a Bluetooth device, its RSSI and raw bytes.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;

interface DeviceFactory<T extends BasePacket> {
    T create(BluetoothDevice device, int rssi, byte[] data);
}
