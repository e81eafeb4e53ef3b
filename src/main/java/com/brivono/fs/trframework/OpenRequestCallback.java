/*
 * Completion handler for requestOpen. It first hands the device back to the scanner. When the
 * caller asked for checkRtc and isRetryableError accepts the error, it starts an RTC update and
 * passes control to RtcUpdateOpenCallback. Otherwise it reports the result, triggers autosync and
 * resumes discovery.
 */
package com.brivono.fs.trframework;

class OpenRequestCallback implements DeviceSession.DeviceActionCallback {
    final boolean checkRtc;
    final String pinCode;
    final FrameworkController.OpenCallback callback;
    final FrameworkController controller;

    OpenRequestCallback(FrameworkController c, boolean checkRtc, String pinCode, FrameworkController.OpenCallback callback) {

        this.controller = c;
        this.checkRtc = checkRtc;
        this.pinCode = pinCode;
        this.callback = callback;
    }

    @Override
    public void onDeviceAction(AccessDevice device, FrameworkError errorInfo) {
        FrameworkController c = controller;
        c.scanner.resetDevice(device);
        // Example: checkRtc true with an accepted error goes to remoteUpdateRtc, while checkRtc
        // false always reports directly.
        boolean updateRtc = checkRtc && controller.isRetryableError(errorInfo);
        if (updateRtc) {
            FrameworkLogger.logDebug(OpenRequestCallback.class, "requestOpen", "\n\n\n Attempting RTC Update after open \n\n\n");
            ConnectionSettings context = c.buildRequestContext();
            DeviceSession.remoteUpdateRtc(device, context, new RtcUpdateOpenCallback(this));
        } else {
            c.notifyOpen(callback, device, errorInfo);
            c.triggerAutosync("TRSyncTriggerAfterRequestOpen");
            c.scanner.resumeDiscovery();
        }
    }
}
