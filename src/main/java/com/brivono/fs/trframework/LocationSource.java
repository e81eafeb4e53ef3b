/*
 * Supplies an Android Location on demand through its single getter.
 */
package com.brivono.fs.trframework;

import android.location.Location;

public interface LocationSource {
    Location getLocation();
}
