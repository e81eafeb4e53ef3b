package com.brivono.fs.trframework;

import java.util.Locale;

/**
 * The failure of a GATT operation. Listeners get null on success.
 */
class GattResult {
    private final GattStatus status;
    private final int gattCode;

    GattResult(GattStatus status, int gattCode) {
        this.status = status;
        this.gattCode = gattCode;
    }

    GattStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s (gatt status %d)", status, gattCode);
    }
}
