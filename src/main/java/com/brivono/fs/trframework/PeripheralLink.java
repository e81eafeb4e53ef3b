package com.brivono.fs.trframework;

import android.content.Context;

/**
 * Opens and closes the GATT link of a session's peripheral. The peripheral keeps the link; the
 * listener hears onDevice once it is connected and onResult when it ends.
 */
final class PeripheralLink {

    private PeripheralLink() {
    }

    /**
     * The device is reached by its address, so no scan precedes the connect; legacy and scanMs
     * (the pre-KitKat path and its scan) have nothing to do on this platform.
     */
    static void connect(Context context, BasePacket peripheral, boolean legacy, long connectMs, long scanMs, DeviceCallbacks listener) {
        peripheral.connect(context, connectMs, listener);
    }

    static void disconnect(BasePacket peripheral) {
        peripheral.disconnect();
    }
}
