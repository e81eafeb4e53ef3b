/*
 * Names two features; all() returns a new modifiable list of both, in declaration order.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;
import java.util.Arrays;

public enum Feature
{
    BeaconLogging,
    GeolocationSync;

    static ArrayList<Feature> all()
    {
        return new ArrayList<>(Arrays.asList(values()));
    }
}
