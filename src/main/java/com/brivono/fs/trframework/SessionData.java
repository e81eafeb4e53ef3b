/*
 * Holds the state of one device session: device identity and versions, advertised data, timing
 * values, per-stage errors, metrics and the ConnectionSettings in use. markStart creates and
 * starts metrics and markEnd stops and clears them, so markStart has to run first. markRestart
 * moves the current error fields into an internal history and clears them for the next attempt.
 * getExitCodes reads that history back as hex strings.
 */
package com.brivono.fs.trframework;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

class SessionData {

    short deviceType;
    short firmwareVersion;
    short hardwareVersion;
    String hostSessionId;
    /**
     * Each instance gets its own random tag when it is created.
     */
    String logTag = CodecUtil.randomUuid();
    OperationType operationType = OperationType.None;
    private final ArrayList<HashMap<String, Object>> errorHistory = new ArrayList<>();
    Long permissionId;
    int exitCode;
    FrameworkError error;
    GattResult serviceDiscoveryError;
    GattResult charNotificationError;
    GattResult teardownError;
    GattResult disconnectError;
    long serialNumber;
    long systemCode;

    byte[] deviceInfoBytes;

    TrackerBeaconPacket peripheral;
    double adjustedTicks;
    byte[] advertisedMfgData;
    int advertisedRssi;
    Location lastLocation;
    long phoneTime;
    long brokerReferenceTime;
    byte[] startConnectionReply;
    int lastCommand;
    int encryptionMode;
    SessionMetrics metrics;
    ConnectionSettings settings;
    long deviceTime;
    int statusFlags;
    int optionFlags;

    void markStart() {
        metrics = new SessionMetrics();
        metrics.start();
    }

    /**
     * Needs markStart to have run and settings to be set; otherwise metrics or settings is null.
     */
    void markEnd() {
        metrics.stop();
        settings.reset();
        metrics.clear();
    }

    int getBatteryLevel() {
        // The level is the first byte of the device info, read unsigned; it is 0 when there is no
        // device info.
        return deviceInfoBytes != null ? ByteReader.readUInt8(deviceInfoBytes, 0) : 0;
    }

    float getBatteryVoltage() {
        // Reads an unsigned 16-bit value from the device info and divides it by 10, so 37 gives
        // 3.7; it is 0 when there is no device info.
        return deviceInfoBytes != null ? ByteReader.readUInt16(1, deviceInfoBytes, 1) / 10f : 0;
    }

    void prepareRecord() {
        // settings must be set before this call, and the location is refreshed only when a source
        // is configured.
        LocationSource source = settings.locationSource;
        if (source != null) {
            lastLocation = source.getLocation();
        }
    }

    void markRestart() {
        // Saves the exit code and the error fields as one history entry before clearing them, so
        // each restart keeps the results of the previous attempt.
        HashMap<String, Object> entry = new HashMap<>();
        entry.put("exitCode",                               exitCode);
        entry.put("startSessionError",                      error);
        entry.put("serviceDiscoveryError",                  serviceDiscoveryError);
        entry.put("characteristicNotifyStateSetupError",    charNotificationError);
        entry.put("characteristicNotifyStateTeardownError", teardownError);
        entry.put("disconnectError",                        disconnectError);
        errorHistory.add(entry);
        this.exitCode = 0;
        error = null;
        serviceDiscoveryError = null;
        charNotificationError = null;
        teardownError = null;
        disconnectError = null;
    }

    ArrayList<String> getExitCodes() {
        ArrayList<String> results = new ArrayList<>();
        for (int i = 0; i < errorHistory.size(); i++) {
            int exitCode = (Integer)errorHistory.get(i).get("exitCode");
            // Each saved exit code is given in uppercase hex, e.g. 26 becomes "1A", and the list
            // follows the order of the restarts.
            results.add(String.format(Locale.US,"%X", exitCode));
        }
        return results;
    }
}
