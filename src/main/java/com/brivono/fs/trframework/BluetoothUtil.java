package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Bluetooth adapter helpers.
 */
final class BluetoothUtil
{
    /**
     * The adapter state (BluetoothAdapter.STATE_ON and so on), or null without an adapter.
     */
    static Integer getState(Context context)
    {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        return adapter != null ? adapter.getState() : null;
    }
}
