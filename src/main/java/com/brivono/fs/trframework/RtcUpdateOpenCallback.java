/*
 * Continues an open after an RTC update. On success it repeats requestOpen with checkRtc false, so
 * each original call makes at most one RTC update. On failure it reports the error, triggers
 * autosync and resumes discovery, as OpenRequestCallback does.
 */
package com.brivono.fs.trframework;

class RtcUpdateOpenCallback implements DeviceSession.DeviceActionCallback {
    final OpenRequestCallback outer;
    RtcUpdateOpenCallback(OpenRequestCallback r) {

        this.outer = r;
    }
    @Override
    public void onDeviceAction(AccessDevice device, FrameworkError errorInfo) {
        FrameworkController c = outer.controller;
        if (errorInfo == null) {
            FrameworkLogger.logDebug(RtcUpdateOpenCallback.class, "requestOpen", "\n\n\n Attempting Open after RTC Update \n\n\n");
            c.requestOpen(device, outer.pinCode, false, outer.callback);
        } else {
            c.notifyOpen(outer.callback, device, errorInfo);
            c.triggerAutosync("TRSyncTriggerAfterRequestOpen");
            c.scanner.resumeDiscovery();
        }
    }
}
