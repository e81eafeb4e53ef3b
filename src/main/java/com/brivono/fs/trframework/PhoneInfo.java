package com.brivono.fs.trframework;

import android.content.Context;
import android.os.Build;

/**
 * The phone's platform, OS version and model.
 */
final class PhoneInfo
{
    static String getOsPlatform()
    {
        return "Android";
    }

    static String getOsVersion()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * The phone model. It stays the same from run to run, so it may go into derived keys.
     */
    static String getModel(Context context)
    {
        return Build.MODEL;
    }
}
