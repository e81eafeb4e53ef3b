/*
 * Lists the connection lifecycle stages, each tied to a code from 0x00 to 0x0A, and maps codes
 * back to stages.
 */
package com.brivono.fs.trframework;

enum ConnectionState {
    Disconnected(0x00),
    Connecting(0x01),
    ServiceDiscovery(0x02),
    CharNotificationSetup(0x03),
    Connected(0x04),
    Authenticating(0x05),
    Authenticated(0x06),
    ClosingConnection(0x07),
    CharNotificationTeardown(0x08),
    Disconnecting(0x09),

    WaitForRestart(0x0A),
    ;

    ConnectionState(int code) {
        this.code = code;
    }

    int code;

    /**
     * Searches values in order; a code with no match, such as 0x0B, returns null.
     */
    protected static ConnectionState fromCode(int code) {
        for (ConnectionState state : ConnectionState.values()) {
            if (state.code == code) {
                return state;
            }
        }
        return null;
    }

}
