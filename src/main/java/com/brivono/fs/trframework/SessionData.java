package com.brivono.fs.trframework;

import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

class SessionData {

    short sessionCode;
    short protocolCode;
    short firmwareCode;
    String sessionLabel;
    /**
     * Each instance gets a fresh random UUID.
     */
    String versionLabel = CodecUtil.randomUuid();
    OperationType state = OperationType.None;
    private final ArrayList<HashMap<String, Object>> errorHistory = new ArrayList<>();
    Long upiValue;
    int exitCode;
    FrameworkError startError;
    GattResult serviceDiscoveryError;
    GattResult characteristicSetupError;
    GattResult characteristicTeardownError;
    GattResult disconnectError;
    long startTime;
    long endTime;

    byte[] payload;

    TrackerBeaconPacket lockCalibration;
    double rssiAverage;
    byte[] tempBuffer;
    int tempCount;
    Location lastLocation;
    long lastUpdated;
    long lastSeen;
    byte[] responsePayload;
    int responseLength;
    int payloadLength;
    SessionManager statusHolder;
    ConnectionSettings connectionSettings;
    long connectTimestamp;
    int retryCount;
    int mtuSize;

    void startSession() {
        statusHolder = new SessionManager();
        statusHolder.start();
    }

    /**
     * Needs startSession to have run and connectionSettings to be set; otherwise statusHolder or
     * connectionSettings is null.
     */
    void endSession() {
        statusHolder.stop();
        connectionSettings.reset();
        statusHolder.clear();
    }

    int getSessionCode() {
        return payload != null ? ByteReader.readInt(payload, 0) : 0;
    }

    /**
     * The word is in tenths: 25 gives 2.5. With no payload it returns 0.
     */
    float getSessionVersion() {
        return payload != null ? ByteReader.readWord(payload,1) / 10f : 0;
    }

    void refreshLocation() {
        LocationSource source = connectionSettings.locationSource;
        if (source != null) {
            lastLocation = source.getLocation();
        }
    }

    /**
     * Snapshots the current errors, then clears them, so each history entry holds one attempt.
     */
    void recordErrors() {
        HashMap<String, Object> entry = new HashMap<>();
        entry.put("exitCode",                               exitCode);
        entry.put("startSessionError",                      startError);
        entry.put("serviceDiscoveryError",                  serviceDiscoveryError);
        entry.put("characteristicNotifyStateSetupError",    characteristicSetupError);
        entry.put("characteristicNotifyStateTeardownError", characteristicTeardownError);
        entry.put("disconnectError",                        disconnectError);
        errorHistory.add(entry);
        this.exitCode = 0;
        startError = null;
        serviceDiscoveryError = null;
        characteristicSetupError = null;
        characteristicTeardownError = null;
        disconnectError = null;
    }

    ArrayList<String> getExitCodes() {
        ArrayList<String> results = new ArrayList<>();
        for (int i = 0; i < errorHistory.size(); i++) {
            int exitCode = (Integer)errorHistory.get(i).get("exitCode");
            // Uppercase hex without padding: 255 gives "FF".
            results.add(String.format(Locale.US,"%X", exitCode));
        }
        return results;
    }
}
