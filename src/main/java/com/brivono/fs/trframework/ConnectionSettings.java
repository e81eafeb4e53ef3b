/*
 * Holds the timeouts, delays, retry counts and per-session choices used when connecting to and
 * talking with a device. Callers read and write the package-visible fields directly, and each
 * field gets its default where it is declared. copy builds a new instance on the same context that
 * carries over the timing, retry, device and type fields. toJson exposes a short subset of the
 * values.
 */
package com.brivono.fs.trframework;

import android.content.Context;

import org.json.JSONObject;

class ConnectionSettings {

    final Context context;

    long connectTimeout       = 60000;
    long scanTimeout          = 10000;
    long serviceDiscoveryTimeout = 30000;
    long disconnectTimeoutMs  = 30000;
    long closeTimeoutMs       = 10000;
    long charSetupDelayMs     = 500;
    long postConnectSleepMs   = 500;
    int maxRetries            = 2;
    int maxConnectionAttempts = 5;
    /**
     * Optional; when it is null, SessionData.prepareRecord leaves its last location unchanged.
     */
    LocationSource locationSource = null;
    AccessDevice device;
    String label;
    Integer mtuSize           = null;

    OperationType operationType = OperationType.None;
    SessionType sessionType = SessionType.None;
    /** The ConnectionState code when the session was asked for; null until then. */
    Integer stateCode;
    String pinCode;
    long receiveTimeout       = 60000;
    long connectWatchdogTimeout = 60000;
    long resendDelay          = 500;
    long writeTimeout         = 10000;
    int maxIdentityErrors     = 2;

    ConnectionSettings(Context context) {
        this.context = context;
    }

    /**
     * Shallow copy: context, locationSource and device are shared with the source.
     */
    ConnectionSettings copy() {
        // The copy shares the same context, because the final field can only be set through the
        // constructor.
        ConnectionSettings result = new ConnectionSettings(this.context);

        result.scanTimeout        = this.scanTimeout;
        result.connectTimeout     = this.connectTimeout;
        result.serviceDiscoveryTimeout = this.serviceDiscoveryTimeout;
        result.disconnectTimeoutMs = this.disconnectTimeoutMs;
        result.closeTimeoutMs     = this.closeTimeoutMs;
        result.locationSource     = this.locationSource;
        result.device             = this.device;
        result.label              = this.label;
        result.mtuSize            = this.mtuSize;
        result.operationType      = this.operationType;
        result.sessionType        = this.sessionType;
        result.charSetupDelayMs   = this.charSetupDelayMs;
        result.postConnectSleepMs = this.postConnectSleepMs;
        result.maxConnectionAttempts = this.maxConnectionAttempts;
        result.maxRetries         = this.maxRetries;
        result.receiveTimeout     = this.receiveTimeout;
        result.connectWatchdogTimeout = this.connectWatchdogTimeout;
        result.resendDelay        = this.resendDelay;
        result.writeTimeout       = this.writeTimeout;
        result.maxIdentityErrors  = this.maxIdentityErrors;

        return result;
    }

    void reset() {

    }

    /**
     * Only four values are written, under short keys: connTO for connectTimeout, bleTO for
     * scanTimeout, connAT for maxConnectionAttempts and postConnSlp for postConnectSleepMs. With
     * the defaults these are 60000, 10000, 5 and 500.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "connTO",      this.connectTimeout);
        JsonUtils.put(json, "bleTO",        this.scanTimeout);
        JsonUtils.put(json, "connAT",       this.maxConnectionAttempts);
        JsonUtils.put(json, "postConnSlp",  this.postConnectSleepMs);
        return json;
    }
}
