/*
 * Runs one OperationStep with its session, listener and error callback, and logs and swallows any
 * exception it throws.
 */
package com.brivono.fs.trframework;

public final class SafeCallInvoker {


    public static void safeInvoke(FrameworkController.OperationStep action, InstallSession session, FrameworkController.StepListener listener, FrameworkController.ErrorCallback errHandler) {
        try {
            action.execute(session, listener, errHandler);
        } catch (Exception ex) {
            FrameworkLogger.logErrorThrowable(FrameworkController.OperationStep.class, "safeInvoke", ex);
        }
    }


}
