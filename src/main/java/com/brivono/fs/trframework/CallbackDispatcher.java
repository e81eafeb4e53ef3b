package com.brivono.fs.trframework;

/**
 * Calls an ErrorCallback on the calling thread. A null callback is skipped and an exception it
 * throws is logged instead of propagated.
 */
final class CallbackDispatcher {

    static void dispatch(FrameworkController.ErrorCallback callback, FrameworkError error) {
        if (callback == null) {
            return;
        }
        try {
            callback.onComplete(error);
        } catch (Exception e) {
            FrameworkLogger.logErrorThrowable(FrameworkController.ErrorCallback.class, "dispatch", e);
        }
    }
}
