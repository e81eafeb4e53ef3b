package com.brivono.fs.trframework;

import java.util.UUID;

/**
 * Bluetooth UUID helpers.
 */
final class UuidUtils
{
    /**
     * Expands a 16-bit UUID in hex, such as "2902", with the Bluetooth base UUID:
     * 00002902-0000-1000-8000-00805F9B34FB.
     */
    static UUID fromShortUuid(String shortUuid)
    {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805F9B34FB");
    }
}
