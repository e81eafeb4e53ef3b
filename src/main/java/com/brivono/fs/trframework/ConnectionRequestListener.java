package com.brivono.fs.trframework;

/**
 * Hears about a session that a quick connect or quick authenticate request started.
 */
interface ConnectionRequestListener {
    void onSessionReady(DeviceSession session);

    void onSessionEnded(DeviceSession session, SessionData response);
}
