/*
 * Builds a TrackerBeaconPacket for each scan result; create only widens that object to BasePacket
 * to satisfy DeviceFactory.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;

class TrackerPacketFactory implements DeviceFactory
{
    @Override
    public BasePacket create(BluetoothDevice device, int rssi, byte[] rawPacket)
    {
        return createTrackerPacket(device, rssi, rawPacket);
    }

    public TrackerBeaconPacket createTrackerPacket(BluetoothDevice device, int rssi, byte[] rawPacket)
    {
        return new TrackerBeaconPacket(device, rssi, rawPacket);
    }
}
