/*
 * Defines a descriptor UUID constant, built once when the class loads by expanding a
 * four-hex-digit short identifier with UuidUtils.fromShortUuid. Only the "2902" result is kept, as
 * CLIENT_CHARACTERISTIC_CONFIG.
 */
package com.brivono.fs.trframework;

import java.util.UUID;

/**
 * Descriptor UUIDs
 */
public class GattUuids
{
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG;

    static
    {
        UuidUtils.fromShortUuid("2905");
        UuidUtils.fromShortUuid("2900");
        UuidUtils.fromShortUuid("2904");
        UuidUtils.fromShortUuid("2901");
        CLIENT_CHARACTERISTIC_CONFIG = UuidUtils.fromShortUuid("2902");
        UuidUtils.fromShortUuid("290B");
        UuidUtils.fromShortUuid("290C");
        UuidUtils.fromShortUuid("290D");
        UuidUtils.fromShortUuid("2907");
        UuidUtils.fromShortUuid("2909");
        UuidUtils.fromShortUuid("2908");
        UuidUtils.fromShortUuid("2903");
        UuidUtils.fromShortUuid("290E");
        UuidUtils.fromShortUuid("2906");
        UuidUtils.fromShortUuid("290A");
    }
}
