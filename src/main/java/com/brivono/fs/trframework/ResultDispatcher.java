package com.brivono.fs.trframework;

/**
 * Calls a ResultCallback, either on the calling thread or posted to the main thread. A null
 * callback is skipped and an exception it throws is logged instead of propagated.
 */
final class ResultDispatcher {

    static void dispatch(FrameworkController.ResultCallback callback, InstallSession session, FrameworkError error) {
        if (callback == null) {
            return;
        }
        try {
            callback.onResult(session, error);
        } catch (Exception e) {
            FrameworkLogger.logErrorThrowable(FrameworkController.ResultCallback.class, "dispatch", e);
        }
    }

    static void dispatchOnMainThread(FrameworkController.ResultCallback callback, InstallSession session, FrameworkError error) {
        ThreadUtil.post(() -> dispatch(callback, session, error));
    }
}
