package com.brivono.fs.trframework;

/**
 * Why a session is connected (its intent); TrackingRecord writes the name.
 */
enum SessionType {
    None(false),
    Connect(false),
    Authenticate(true),
    RequestOpen(true),
    UpdateRtc(false),
    ProgramBroker(true),
    VerifyAuthPermission(true),
    RemoteProgram(true),
    HostSession(true);

    private final boolean authenticated;

    SessionType(boolean authenticated) {
        this.authenticated = authenticated;
    }

    /**
     * True for the intents that authenticate with a pin code and the device's cookie.
     */
    boolean requiresAuthentication() {
        return authenticated;
    }
}
