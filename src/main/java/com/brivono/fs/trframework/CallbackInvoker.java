/*
 * Passes an error and data to a result callback and logs, rather than rethrows, any exception the
 * callback throws, so the caller continues.
 */
package com.brivono.fs.trframework;

public final class CallbackInvoker {
    public static void safeInvoke(ServerSync.StringCallback callback, FrameworkError error, String data) {
        try {
            callback.onTransferResult(error, data);

        } catch (Exception e) {
            FrameworkLogger.logErrorThrowable(ServerSync.StringCallback.class, "safeInvoke", e);
        }
    }
}
