package com.brivono.fs.trframework;

public final class SafeInvoker {
    
    /**
     * Invokes the callback with the given status, logging any exception it throws.
     */
    public static void invoke(DeviceSession.StatusCallback callback, int status)
    {
        try
        {
            // Any Exception, including a null callback, is logged here rather than thrown back
            // into the session code.
            callback.onStatus(status);
        }
        catch (Exception e)
        {
            FrameworkLogger.logErrorThrowable(DeviceSession.StatusCallback.class, "safeInvoke", e);
        }
    }

    /**
     * Runs the session operation, logging any exception it throws.
     */
    public static void invoke(DeviceSession.SessionOperation operation, DeviceSession session, DeviceSession.StatusCallback callback)
    {
        try
        {
            operation.run(session, callback);
        }
        catch (Exception e)
        {
            FrameworkLogger.logErrorThrowable(DeviceSession.SessionOperation.class, "safeInvoke", e);
        }
    }
}
