package com.brivono.fs.trframework;

public final class CallbackRunner {

    public static void invokeDirect(FrameworkController.StepListener listener, InstallSession session) {
        listener.onStepDone(session);
    }

    /**
     * Runs the listener through ThreadUtil.post instead of on the calling thread. Nothing here
     * catches its exceptions.
     */
    public static void invokeAsync(FrameworkController.StepListener listener, InstallSession session) {
        ThreadUtil.post(() -> invokeDirect(listener, session));
    }
}
