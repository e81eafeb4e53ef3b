package com.brivono.fs.trframework;

/**
 * <b>INTERNAL USE ONLY</b><br><br>
 * Callback methods are executed inside a try-catch block, so that
 * an exception thrown by the callback is logged instead of propagated.
 */
public final class SafeCalls {

    /**
     * Invoke in a protected way a DeviceResultCallback method
     */
    public static void safeInvoke(final DeviceSession.DeviceResultCallback callback, final DeviceRecord deviceInfo, final FrameworkError error) {
        // Only Exception is caught, so an Error from the callback still propagates. A null
        // callback raises NullPointerException here, which is caught and logged like any callback
        // failure.
        try {
            callback.onDeviceResult(deviceInfo, error);
        }
        catch(Exception ex) {
            FrameworkLogger.logErrorThrowable(DeviceSession.DeviceResultCallback.class, "safeInvoke", ex);
        }
    }
}
