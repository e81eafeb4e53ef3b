package com.brivono.fs.trframework;

import android.content.Context;

import org.json.JSONObject;

/**
 * Settings for one connection; timeouts and delays are in milliseconds.
 */
class ConnectionSettings {

    final Context context;

    long connectTimeoutMs     = 60000;
    long bleTimeoutMs         = 10000;
    long serviceTimeoutMs     = 30000;
    long disconnectTimeoutMs  = 30000;
    long closeTimeoutMs       = 10000;
    long charSetupDelayMs     = 500;
    long postConnectSleepMs   = 500;
    int maxRetries            = 2;
    int connectAttempts       = 5;
    LocationSource locationSource = null;
    AccessDevice accessDevice;
    String label;
    Integer mtuSize           = null;

    OperationType operationType = OperationType.None;
    DisconnectReason disconnectReason = DisconnectReason.None;

    ConnectionSettings(Context context) {
        this.context = context;
    }

    /**
     * Shallow copy: context, locationSource and accessDevice are shared with the source.
     */
    ConnectionSettings copy() {
        ConnectionSettings result = new ConnectionSettings(this.context);

        result.bleTimeoutMs       = this.bleTimeoutMs;
        result.connectTimeoutMs   = this.connectTimeoutMs;
        result.serviceTimeoutMs   = this.serviceTimeoutMs;
        result.disconnectTimeoutMs = this.disconnectTimeoutMs;
        result.locationSource     = this.locationSource;
        result.accessDevice       = this.accessDevice;
        result.label              = this.label;
        result.mtuSize            = this.mtuSize;
        result.operationType      = this.operationType;
        result.disconnectReason   = this.disconnectReason;
        result.charSetupDelayMs   = this.charSetupDelayMs;
        result.postConnectSleepMs = this.postConnectSleepMs;
        result.connectAttempts    = this.connectAttempts;
        result.maxRetries         = this.maxRetries;

        return result;
    }

    void reset() {

    }

    /**
     * Only four settings are serialized, under short keys.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "connTO",      this.connectTimeoutMs);
        JsonUtils.put(json, "bleTO",        this.bleTimeoutMs);
        JsonUtils.put(json, "connAT",       this.connectAttempts);
        JsonUtils.put(json, "postConnSlp",  this.postConnectSleepMs);
        return json;
    }
}
