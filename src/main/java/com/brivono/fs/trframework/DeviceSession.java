package com.brivono.fs.trframework;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Per tracker/peripheral
 */
class DeviceSession {
    /**
     * Gates the output of logDebug, logException and logSessionState, and the extra hex dumps in
     * the crypto and connection code; logWarning writes whether or not this flag is set.
     */
    private static boolean loggingEnabled;
    /**
     * Static, so one count is shared by all DeviceSession instances in the process rather than
     * kept per peripheral; checkSendIdentityError increments it and clears it when a session ends
     * with exit code 0.
     */
    private static long identityErrorCount;

    /**
     * The GATT service that findService looks for among the discovered services;
     * discoverCharacteristics resolves the five characteristic UUIDs below inside it, and all five
     * must be present for the connection to proceed.
     */
    private final static UUID serviceUuid = UUID.fromString("1BC5D5A5-0200-9CA5-E311-770E2068DC76");
    /**
     * Notifications on this characteristic go to handleTxStatusCharChanged, which reads the
     * device's bitmask of received packets from them.
     */
    private final static UUID ctrlCharUuid = UUID.fromString("1BC5D5A5-0200-FF97-E211-CE0880D5505D");
    /**
     * requestMissedPackets writes the local bitmask of received reply packets here, so the device
     * can tell which packets to send again.
     */
    private final static UUID txStatusCharUuid = UUID.fromString("1BC5D5A5-0200-B99F-E211-CE0840B5DB73");
    /**
     * Notifications on this characteristic carry reply packets from the device into
     * receiveNextBytes for reassembly.
     */
    private final static UUID txBufferCharUuid = UUID.fromString("1BC5D5A5-0200-B38B-E211-CE0800F47D87");
    /**
     * transmitPackets writes outgoing command packets to this characteristic without response, one
     * at a time.
     */
    private final static UUID rxBufferCharUuid = UUID.fromString("1BC5D5A5-0200-9CA7-E211-CE086083B399");
    /**
     * setMessageTimeout writes a two-byte message timeout here once per connection, before the
     * first command packets go out.
     */
    private final static UUID rxStatusCharUuid = UUID.fromString("1BC5D5A5-0200-A786-E411-0FC9E0F8F25B");

    /**
     * Upper bound for the 12-bit length field of an incoming packet header, which on its own could
     * express up to 4095; a packet announcing a longer frame is counted as rejected and leads to a
     * missed-packet request.
     */
    private static final int MAX_FRAME_LENGTH = 320;
    /**
     * Payload bytes per packet; with the two header bytes a full packet is 20 bytes. A frame of n
     * bytes needs n / 18 packets rounded up, so 40 bytes take 3 packets.
     */
    private static final int BTLE_PACKET_DATA_SIZE = 18;

    /**
     * Holds one session per peripheral address. registerSession and unregisterSession write it
     * inside a synchronized block; whether an address is present decides both the lookup in
     * sessionWithPeripheral and the once-only guard in notifySessionEnded.
     */
    private static final HashMap<String, DeviceSession> sessionsByPeripheral = new HashMap<>();

    /**
     * Set by interruptSession and fired after the end delegate in notifySessionEnded, or straight
     * away by interruptSession when the session is idle with no start or end delegate waiting.
     */
    private InterruptCallback interruptDelegate;
    /**
     * Created anew on each non-restart start and null before the first one; many methods
     * dereference it without a null check, so they expect a session that has been started.
     */
    SessionData sessionSummary;

    /**
     * findService sets this field to null before it searches, so a failed lookup does not leave
     * the previous connection's service here.
     */
    private BluetoothGattService gattService;
    /**
     * Filled by discoverCharacteristics; updateCharNotifyState treats a null characteristic as
     * done, so notification teardown can run before these fields have been filled.
     */
    private BluetoothGattCharacteristic ctrlCharacteristic;
    private BluetoothGattCharacteristic txBufferCharacteristic;
    private BluetoothGattCharacteristic txStatusCharacteristic;
    private BluetoothGattCharacteristic rxBufferCharacteristic;
    private BluetoothGattCharacteristic rxStatusCharacteristic;

    // Counters
    private int receivedByteCount;
    /**
     * Bit i is set once packet i of the current reply has arrived. The frame is complete when this
     * value equals the mask of expected packets, and requestMissedPackets sends the value to the
     * device unchanged. rejectReceivedPacket and sendNextBytes clear it.
     */
    private int receivedPacketMask;
    /**
     * Copy of the last outgoing frame after optional encryption; sendNextBytes cuts it into
     * packets, and cuts it again when the device reports missing packets.
     */
    private byte[] txFrame;
    /**
     * Reassembly buffer for one reply, allocated at frame length plus one when the first packet of
     * a frame arrives. Index 0 stays unused, packet i lands at i * 18 + 1, and decodeBrokerFrame
     * drops the leading slot.
     */
    private byte[] rxBuffer;
    /**
     * Latest 16-bit received-packet bitmask from a device status indication. The delayed resend
     * reads it when its timer fires, so indications that arrive while the timer is pending
     * overwrite it.
     */
    private int remotePacketsReceived;

    // Functional flags
    private boolean ending;
    /**
     * Set by interruptSession while sessionActive is true, and cleared by a fresh start.
     * Connection and send steps check it and call endSession instead of going on;
     * applyErrorOverrides reports 39678 when it is set and neither watchdog flag is.
     */
    boolean interrupted;
    /**
     * When set, applyErrorOverrides reports 39442 unless the connect watchdog flag is also set; it
     * is reset each time the receive watchdog is scheduled for a new command.
     */
    private boolean receiveWatchdogFired;
    /**
     * Reset when a fresh start schedules the connect watchdog; once set, applyErrorOverrides
     * reports 39457 ahead of every other code.
     */
    private boolean connectWatchdogFired;
    /**
     * Set on a fresh start and cleared just before the obtain-key execute command is sent; after
     * that, interruptSession no longer marks the session interrupted or drops the link.
     */
    boolean sessionActive;

    /**
     * One-shot delegates: notifySessionStarted, onSessionAuthenticated and notifySessionEnded copy
     * each one and set the field to null before calling it, so a delegate can install a successor
     * without having it overwritten.
     */
    SessionStartedCallback sessionStartDelegate;
    SessionAuthenticatedCallback sessionAuthDelegate;
    SessionEndedCallback sessionEndDelegate;
    /**
     * Non-null while a command is waiting for its reply; sendBrokerCommand refuses a second
     * command with 39462 until finishBrokerResponse clears it.
     */
    private BrokerResponseCallback brokerResponseDelegate;
    /**
     * Holds the command in flight, the encryption mode, the keys, the challenge and the IV that
     * the prepare, parse, encrypt and decrypt methods share within one connection.
     */
    private FrameState sessionContext = new FrameState();
    /**
     * Session-level state, kept apart from the link state that getConnectionState reports;
     * startSessionInternal brings the two back in line when the link reports Disconnected.
     */
    ConnectionState state = ConnectionState.Disconnected;
    /**
     * Passed unchanged to PeripheralLink.connect; set when the platform API level is below 19.
     */
    private boolean legacyMode = false;
    /**
     * The address of this packet keys the session registry and all five timer keys used below.
     */
    final TrackerBeaconPacket peripheral; // The beacon packet
    /**
     * doBrokerSession and remoteUpdateRtc claim this flag and refuse with 39464 while it is set.
     * notifySessionEnded releases it, and so does startSessionInternal when it finds the link
     * disconnected under a stale state.
     */
    private boolean locked;

    /**
     * Private: instances come from sessionWithPeripheral, which also registers them. A new session
     * starts Disconnected and unlocked with no summary, so getContext and getConnectionState
     * return null until a start supplies settings.
     */
    private DeviceSession(TrackerBeaconPacket p) {
        peripheral = p;
        legacyMode = false;
        if (Build.VERSION.SDK_INT < 19) {
            legacyMode = true;
        }
        locked = false;
    }

    // Logging

    static void logDebug(String method, String format, Object... args) {
        if (loggingEnabled) {
            // When a caller passes no arguments, the varargs parameter arrives as an empty array
            // rather than null, so String.format still parses the text in that case.
            String message = args != null ? String.format(Locale.US, format, args) : format;
            FrameworkLogger.logDebug(DeviceSession.class, method, message);
        }
    }

    /**
     * Logs at info level and does not check loggingEnabled, so these warnings appear even when
     * debug logging is off.
     */
    private static void logWarning(String method, String format, Object... args) {
        FrameworkLogger.logInfo(DeviceSession.class, method, String.format(Locale.US, format, args));
    }

    private static void logException(String method, Exception ex) {
        if (loggingEnabled) {
            FrameworkLogger.logErrorThrowable(DeviceSession.class, method, ex);
        }
    }

    /**
     * Builds a one-line snapshot of session state, link state, lock, exit code, last command,
     * pending response delegate and flags. The work, including the link-state query through
     * getConnectionState, happens only when logging is enabled.
     */
    private void logSessionState(String src) {
        if (loggingEnabled) {
            String isInterruptedFlag = interrupted ? "Y" : "N";
            String isEndingFlag = ending ? "Y" : "N";
            String exitCodeStr;
            String lastCmdStr;
            if (sessionSummary != null) {
                exitCodeStr = String.format(Locale.US, "%X", Integer.valueOf(sessionSummary.exitCode));
                lastCmdStr = String.format(Locale.US, "%X", Integer.valueOf(sessionSummary.lastCommand));
            } else {
                exitCodeStr = "null";
                lastCmdStr = "null";
            }
            // The class name of the pending response delegate shows whether a command is still
            // waiting for its reply when the snapshot is taken.
            String brokerFrameDel = brokerResponseDelegate != null ? brokerResponseDelegate.getClass().getName() : "null";
            BasePacket.LinkState connState = getConnectionState();
            String connStateText = connState != null ? connState.toString() : "null";
            String isLockedFlag = locked ? "Y" : "N";

            logDebug("logSessionState." + src, "State: %s, ConnectionState: %s, IsLocked: %s, ExitCode: %s, LastCommand: %s, brokerResponseDelegate: %s, isInterrupted: %s, sessionEnding: %s",
                    state, connStateText, isLockedFlag, exitCodeStr, lastCmdStr, brokerFrameDel, isInterruptedFlag, isEndingFlag);
        }
    }

    /**
     * Any exception from the metrics object is logged and swallowed, so doBrokerSession can call
     * this while refusing a locked session without disturbing its caller.
     */
    private void logMetrics() {
        try {
            if (sessionSummary != null && sessionSummary.metrics != null) {
                sessionSummary.metrics.logMetrics();
            }
        } catch (Exception ex) {
            logException("logMetrics", ex);
        }
    }

    // Safe notifications

    final void notifyAfterOptionalTeardown(final boolean shouldRelease, final VoidCallback callback) {
        // When release is requested, the callback runs from the release listener after the
        // peripheral reports release, whatever its result flag; otherwise it runs at once on the
        // caller's thread.
        if (shouldRelease) {
            peripheral.releaseWithCallback(new ReleaseListener() {
                @Override
                public void onReleased(BasePacket device, boolean result) {
                    safeNotifyVoid(callback);
                }
            });
        } else {
            safeNotifyVoid(callback);
        }
    }

    /**
     * The notify helpers catch exceptions thrown by delegates, so a failing caller callback cannot
     * break the session's state machine; a missing delegate or session is only logged here.
     */
    private static void safeNotifyStarted(SessionStartedCallback callback, DeviceSession session) {
        try {
            if (callback != null && session != null) {
                callback.onStarted(session);
            } else {
                logDebug("safeNotify.sessionStartDelegate", " **** WARNING **** Session Started and no delegate set! Nobody will know!!! ");
            }
        } catch (Exception ex) {
            logException("safeNotify.sessionStartDelegate", ex);
        }
    }

    /**
     * Same pattern as safeNotifyStarted, for the authenticated delegate; a null delegate means
     * authentication finishes with no follow-up operation.
     */
    private static void safeNotifyAuthenticated(SessionAuthenticatedCallback callback, DeviceSession session) {
        try {
            if (callback != null && session != null) {
                callback.onAuthenticated(session);
            } else {
                logDebug("safeNotify.sessionAuthenticatedDelegate", " **** WARNING **** Session Authenticated and no delegate set! Nobody will know!!! ");
            }
        } catch (Exception ex) {
            logException("safeNotify.sessionStartDelegate", ex);
        }
    }

    /**
     * Reports separately whether the delegate or the session was missing, since either one
     * prevents the end from being delivered.
     */
    private static void safeNotifyEnded(SessionEndedCallback callback, DeviceSession session, SessionData sessionData) {
        try {
            if (callback != null && session != null) {
                logDebug("safeNotify.sessionEndedDelegate", "Notifying session end, delegate: " + callback.getClass().getName());
                callback.onSessionEnded(session, sessionData);
            } else {
                if (callback == null) {
                    logDebug("safeNotify.sessionEndedDelegate", " **** WARNING **** Session Ended and no delegate set! Nobody will know!!! ");
                }
                if (session == null) {
                    logDebug("safeNotify.sessionEndedDelegate", " **** WARNING **** Session Ended and session is null! How did this happen? ");
                }
            }
        } catch (Exception ex) {
            logException("safeNotify.sessionEndedDelegate", ex);
        }
    }

    /**
     * A null callback is skipped without logging, and exceptions from the callback are logged and
     * dropped; most helpers below follow the same pattern.
     */
    private static void safeNotifyInterrupt(InterruptCallback callback, DeviceSession session) {
        if (callback != null) {
            try {
                callback.onInterrupted(session);
            } catch (Exception ex) {
                logException("safeNotify.interruptCompleteDelegate", ex);
            }
        }
    }

    private static void safeNotifyVoid(VoidCallback callback) {
        if (callback != null) {
            try {
                callback.onDone();
            } catch (Exception ex) {
                logException("safeNotify.voidDelegate", ex);
            }
        }
    }

    /**
     * Delivers the status from checkBrokerResponse together with the decrypted reply bytes to the
     * transport layer in sendBrokerCommand.
     */
    private static void safeNotifyParse(FrameParseCallback callback, int errorCode, byte[] data) {
        if (callback != null) {
            try {
                callback.onParsed(errorCode, data);
            } catch (Exception ex) {
                logException("safeNotify.parseFrameDelegate", ex);
            }
        }
    }

    private static void safeNotifyPrepare(CommandPrepareCallback callback, int errorCode, BrokerCommand command) {
        if (callback != null) {
            try {
                callback.onPrepared(errorCode, command);
            } catch (Exception ex) {
                logException("safeNotify.prepareCommandDelegate", ex);
            }
        }
    }

    private static void safeNotifyStatus(StatusCallback callback, int errorCode) {
        if (callback != null) {
            try {
                callback.onStatus(errorCode);
            } catch (Exception ex) {
                logException("safeNotify.brokerErrorDelegate", ex);
            }
        }
    }

    private static void safeNotifyResponse(FrameResponseCallback callback, int errorCode, byte[] data) {
        if (callback != null) {
            try {
                callback.onResponse(errorCode, data);
            } catch (Exception ex) {
                logException("safeNotify.brokerFrameResponseDelegate", ex);
            }
        }
    }

    /**
     * Unlike most helpers here, this one logs a missing delegate as a warning, because a reply
     * with nobody waiting for it is lost.
     */
    private static void safeNotifyBrokerResponse(BrokerResponseCallback callback, FrameworkError error, byte[] data) {
        try {
            if (callback != null) {
                callback.onBrokerResponse(error, data);
            } else {
                logDebug("safeNotify.brokerResponseDelegate", " **** WARNING **** Broker response and no delegate set! Nobody will know!!! ");
            }
        } catch (Exception ex) {
            logException("safeNotify.brokerResponseDelegate", ex);
        }
    }

    private static void safeNotifyDeviceAction(DeviceActionCallback callback, AccessDevice device, FrameworkError error) {
        if (callback != null) {
            try {
                callback.onDeviceAction(device, error);
            } catch (Exception ex) {
                logException("safeNotify.deviceActionDelegate", ex);
            }
        }
    }

    private static void safeNotifyError(ErrorCallback callback, FrameworkError error) {
        if (callback != null) {
            try {
                callback.onError(error);
            } catch (Exception ex) {
                logException("safeNotify.errorDelegate", ex);
            }
        }
    }

    // Session registry

    private static void registerSession(DeviceSession session) {
        // Putting a session for an address that already has one replaces the older entry;
        // notifySessionStarted puts the same object again.
        try {
            synchronized (sessionsByPeripheral) {
                sessionsByPeripheral.put(session.peripheral.getAddress(), session);
            }
        } catch (Exception ex) {
            FrameworkLogger.logErrorThrowable(DeviceSession.class, "addSession", ex);
        }
    }

    /**
     * Removing the address is what makes findSession return null afterwards, and
     * notifySessionEnded relies on that as its once-only guard.
     */
    private static void unregisterSession(DeviceSession session) {
        try {
            synchronized (sessionsByPeripheral) {
                sessionsByPeripheral.remove(session.peripheral.getAddress());
            }
        } catch (Exception ex) {
            FrameworkLogger.logErrorThrowable(DeviceSession.class, "removeSession", ex);
        }
    }

    /**
     * Returns null for a null peripheral, or for an address with no registered session.
     */
    static DeviceSession findSession(TrackerBeaconPacket peripheral) {
        if (peripheral != null && sessionsByPeripheral.containsKey(peripheral.getAddress())) {
            return sessionsByPeripheral.get(peripheral.getAddress());
        }
        return null;
    }

    /**
     * Get-or-create by address: a second call with a different packet object for the same address
     * returns the existing session, so its peripheral field keeps the first packet seen.
     */
    static DeviceSession sessionWithPeripheral(TrackerBeaconPacket p) {
        logDebug("sessionWithPeripheral", "Getting session with peripheral: %s - %s", p.getAddress(), p.getName());
        DeviceSession session = findSession(p);
        if (session == null) {
            session = new DeviceSession(p);
            registerSession(session);
        }
        return session;
    }

    /**
     * Returns a new list of the sessions present at call time; sessions registered or removed
     * later do not change it.
     */
    static ArrayList<DeviceSession> getAllSessions() {
        return new ArrayList<>(sessionsByPeripheral.values());
    }

    // Instance lifecycle

    void resetPeripheral() {
        peripheral.reset();
    }

    void preparePeripheral(Context context, long timeout, DeviceCallback listener) {
        peripheral.prepare(context, timeout, listener);
    }

    boolean isLocked() {
        return locked;
    }

    /**
     * Entry point for a fresh start; restarts go through restartSession, which keeps the existing
     * summary.
     */
    void startSession(ConnectionSettings settings) {
        startSessionInternal(settings, false);
    }

    /**
     * Clears the metrics of the reused summary and copies the current session state code into its
     * settings, leaving the exit code and other fields as they are; the entry points call this
     * before reusing a session that may already be connected.
     */
    void resetSessionSummary() {
        SessionData summary = sessionSummary;
        if (summary != null) {
            SessionMetrics metrics = summary.metrics;
            if (metrics != null) {
                metrics.reset();
            }
        }
        if (sessionSummary != null) {
            sessionSummary.settings.stateCode = state.code;
        }
    }

    /**
     * Runs once notifications are set up. An interrupt that arrived during connection setup turns
     * this into an orderly end; otherwise the connect watchdog is cancelled, the state becomes
     * Connected, and the start delegate is taken and called.
     */
    void notifySessionStarted() {
        if (interrupted) {
            logDebug("notifySessionStarted", "Session has been interrupted, aborting connection");
            endSession();
            return;
        }
        logDebug("notifySessionStarted", "Session Started for %s", peripheral.getName());
        cancelConnectWatchdog();
        changeState(ConnectionState.Connected);
        // Puts this object back under its address, in case it was removed while the connection was
        // being set up.
        registerSession(this);
        SessionStartedCallback sd = sessionStartDelegate;
        sessionStartDelegate = null;
        safeNotifyStarted(sd, this);
    }

    /**
     * Order matters here. Timers are cancelled first; the exit code is settled before markEnd and
     * the database record; the session is unregistered and unlocked before any delegate runs; and
     * the interrupt delegate fires after the end delegate.
     */
    final void notifySessionEnded(String src) {
        // Only the first caller gets past this point.
        if (findSession(peripheral) == null) {
            logDebug("notifySessionEnded." + src, "Session has already ended, nothing to do.");
            return;
        }

        cancelMissingPacketTimer();
        cancelConnectWatchdog();
        cancelReceiveWatchdog();

        // Watchdog and interrupt flags outrank the recorded code: if the receive watchdog fired,
        // an exit code of 39427 becomes 39442 here.
        int previousErrorCode = sessionSummary.exitCode;
        sessionSummary.exitCode = applyErrorOverrides(previousErrorCode);
        logDebug("notifySessionEnded." + src, "Session summary exit code changed from %X to %X", previousErrorCode, sessionSummary.exitCode);

        int newErrorCode = sessionSummary.exitCode;
        // Can raise the exit code to 39472 after repeated identity failures; the second log line
        // shows whether it did.
        checkSendIdentityError();
        logDebug("notifySessionEnded." + src, "Session summary exit code changed from %X to %X after checking error code counts", newErrorCode, sessionSummary.exitCode);

        sessionSummary.markEnd();

        logDebug("notifySessionEnded." + src, "Session Ended for %s, currentState: %s, exitCode: 0x%X, disconnectError: %s", peripheral.getName(), state, sessionSummary.exitCode, ByteStrings.toStringOrEmpty(sessionSummary.disconnectError));

        // A summary tagged by startHostSession records its end as EndHostSession instead of its
        // original operation type.
        if (ByteStrings.isNotEmpty(sessionSummary.hostSessionId)) {
            sessionSummary.operationType = OperationType.EndHostSession;
        }
        sessionSummary.prepareRecord();
        TrFrameworkDatabase.getSharedInstance().recordTrackingIfNeeded(sessionSummary);

        // Because the session is unregistered first, a delegate that calls sessionWithPeripheral
        // from onSessionEnded gets a new DeviceSession for this address, not this ending one.
        unregisterSession(this);
        SessionEndedCallback sd = sessionEndDelegate;
        sessionEndDelegate = null;
        // Released before the delegates run, so code they trigger does not find this session
        // locked.
        locked = false;
        peripheral.clearConnectionState();

        // The end delegate receives the finished summary, with the exit code that
        // applyErrorOverrides and checkSendIdentityError settled above.
        safeNotifyEnded(sd, this, sessionSummary);

        InterruptCallback id = interruptDelegate;
        interruptDelegate = null;
        safeNotifyInterrupt(id, this);
    }

    final void restartSession(final String src) {
        changeState(ConnectionState.WaitForRestart);

        // The back-off grows with the number of attempts: after 3 attempts the restart waits 3 *
        // 500 = 1500 ms.
        long delay = sessionSummary.metrics.connectionAttempts * 500L;
        logDebug("restartSession." + src, "Kicking restart timer with delay %d", delay);
        // When the timer fires, the start reuses the stored settings with isRestart set, which
        // keeps the summary and skips validation and the connect watchdog.
        ScheduledTimer.schedule(getRestartTimerKey(), delay, null, new ScheduledTimer.Listener() {
            @Override
            public void onTimer(ScheduledTimer t, Object data) {
                logDebug("restartSession." + src, "Restarting session");
                startSessionInternal(sessionSummary.settings, true);
            }
        });
    }

    /**
     * Keeps an exit code that is already set; otherwise derives one from the session state at
     * disconnect. A drop while Connected, Authenticating or Authenticated gives 39447. A drop
     * during connecting, discovery or notification setup gives 39457 for a GATT timeout and 39471
     * otherwise. Other states return 0.
     */
    final int computeDisconnectError(SessionData summary) {
        int errorCode = summary.exitCode;
        if (errorCode != 0) {
            logDebug("errorFromDisconnect", "Error code already set to 0x%X upon disconnect", errorCode);
            return errorCode;
        }

        switch (state) {
            case Connected:
            case Authenticating:
            case Authenticated:
                errorCode = 39447;
                break;
            case Disconnected:
            case Connecting:
            case ServiceDiscovery:
            case CharNotificationSetup:
                GattResult err = summary.disconnectError;
                if (err != null && err.getStatus() == GattStatus.Timeout) {
                    errorCode = 39457;
                } else {
                    errorCode = 39471;
                }
                break;
            default:
                break;
        }
        return errorCode;
    }

    /**
     * Refuses a restart once the attempt count reaches the configured maximum (3 attempts against
     * a maximum of 3 stops), or after an interrupt. Otherwise the exit code decides, and the one
     * code that allows a restart is the one mapped to TRFrameworkErrorDeviceConnectionFailure.
     */
    final boolean shouldRestartSession(String src) {
        SessionData summary = sessionSummary;
        if (summary.metrics.connectionAttempts >= summary.settings.maxConnectionAttempts) {
            logDebug("shouldRestartSession." + src, "Max connection attempts reached, skipping session restart, state %s", state);
            return false;
        }

        if (interrupted) {
            logDebug("shouldRestartSession." + src, "Session interrupted, restart not allowed");
            return false;
        }

        ErrorCode reason = FrameworkError.toErrorCode(summary.exitCode);
        switch (reason) {
            case TRFrameworkErrorDeviceConnectionFailure:
                logDebug("shouldRestartSession." + src, "Session failed to connect, allowing restart");
                return true;
            default:
                logDebug("shouldRestartSession." + src, "Session ended with error: %X, restart not allowed", sessionSummary.exitCode);
                return false;
        }
    }

    // Connection Management

    private void closeConnection(StatusCallback callback) {
        // sendBrokerCommand does not store CloseConnection as lastCommand, so the summary keeps
        // the last command of the actual operation.
        changeState(ConnectionState.ClosingConnection);
        sendCommand(buildCloseConnection(), callback);
    }

    /**
     * Connection setup step: a GATT error gives 39466, a missing service 39469 and missing
     * characteristics 39470, and each ends the session; success moves on to setupCharNotifications
     * with the same timeout.
     */
    final void discoverServices(final long timeout) {
        changeState(ConnectionState.ServiceDiscovery);
        sessionSummary.metrics.serviceDiscoveryStarted();
        peripheral.requestServiceDiscovery(timeout, new ResultListener() {
            @Override
            public void onResult(BasePacket device, GattResult error) {
                int errorCode;
                if (error != null) {
                    sessionSummary.serviceDiscoveryError = error;
                    errorCode = 39466;
                } else if (!findService(device.getServices())) {
                    errorCode = 39469;
                } else {
                    if (discoverCharacteristics()) {
                        // Last interrupt check before notifications are enabled. Ending here sets
                        // no exit code, so when the session ends applyErrorOverrides supplies
                        // 39678, or a watchdog code if one fired.
                        if (interrupted) {
                            logDebug("onConnected", "Session has been interrupted, aborting connection before char setup");
                            endSession();
                            return;
                        }
                        setupCharNotifications(timeout);
                        return;
                    }
                    errorCode = 39470;
                }
                endSessionWithErrorCode(errorCode);
            }
        });
    }

    /**
     * Enables notifications on the tx buffer and control characteristics in turn. A failure on
     * either one stores the GATT error and ends the session with 39468; success reports the
     * session as started.
     */
    private void setupCharNotifications(long timeout) {
        changeState(ConnectionState.CharNotificationSetup);
        sessionSummary.metrics.charSetupStarted();
        updateNotifications(peripheral, timeout, true, new ResultListener() {
            @Override
            public void onResult(BasePacket device, GattResult error) {
                sessionSummary.metrics.charSetupFinished();
                if (error != null) {
                    sessionSummary.charNotificationError = error;
                    endSessionWithErrorCode(39468);
                } else {
                    notifySessionStarted();
                }
            }
        });
    }

    /**
     * The first service whose UUID matches wins; the boolean result tells discoverServices whether
     * to go on to the characteristics.
     */
    private boolean findService(List<BluetoothGattService> services) {
        gattService = null;
        for (BluetoothGattService service : services) {
            if (serviceUuid.equals(service.getUuid())) {
                gattService = service;
                break;
            }
        }
        return gattService != null;
    }

    /**
     * Returns true only when all five characteristic fields are non-null; otherwise
     * discoverServices ends the session with 39470.
     */
    private boolean discoverCharacteristics() {
        if (gattService != null) {
            rxBufferCharacteristic = gattService.getCharacteristic(rxBufferCharUuid);
            txStatusCharacteristic = gattService.getCharacteristic(txStatusCharUuid);
            txBufferCharacteristic = gattService.getCharacteristic(txBufferCharUuid);
            ctrlCharacteristic = gattService.getCharacteristic(ctrlCharUuid);
            rxStatusCharacteristic = gattService.getCharacteristic(rxStatusCharUuid);
        }
        return ctrlCharacteristic != null && txBufferCharacteristic != null && txStatusCharacteristic != null
                && rxBufferCharacteristic != null && rxStatusCharacteristic != null;
    }

    // Start Host Session, logging only
    void startHostSession() {
        // The random id tags the summary, so that notifySessionEnded later records the end as
        // EndHostSession.
        sessionSummary.hostSessionId = CodecUtil.randomUuid();
        sessionSummary.operationType = OperationType.StartHostSession;
        sessionSummary.prepareRecord();
        TrFrameworkDatabase.getSharedInstance().recordTrackingIfNeeded(sessionSummary);
    }

    /**
     * Writes one HostCommand record carrying the command's result, then puts the exit code back to
     * 0 so a failed host command does not become the session's exit code.
     */
    private void finishHostCommand(int code) {
        sessionSummary.operationType = OperationType.HostCommand;
        sessionSummary.exitCode = code;
        sessionSummary.prepareRecord();
        TrFrameworkDatabase.getSharedInstance().recordTrackingIfNeeded(sessionSummary);
        sessionSummary.exitCode = 0;
    }

    /**
     * False when no context is available, since getConnectionState then returns null.
     */
    private boolean isPeripheralConnected() {
        BasePacket.LinkState deviceState = getConnectionState();
        return deviceState != null && deviceState == BasePacket.LinkState.Connected;
    }

    /**
     * Both checks are needed: the session state says a broker conversation was set up, and the
     * link state confirms the link is still up. endSession uses this to decide whether to send
     * CloseConnection first.
     */
    private boolean isConnectionActive() {
        switch (state) {
            case Connected:
            case Authenticating:
            case Authenticated:
                return isPeripheralConnected();
            default:
                return false;
        }
    }

    /**
     * Null before the first start or when the settings carry no context; callers compare the
     * result with enum values, so a null simply matches none of them.
     */
    private BasePacket.LinkState getConnectionState() {
        Context ctx = getContext();
        if (ctx != null) {
            return peripheral.getLinkState(ctx);
        }
        return null;
    }

    private Context getContext() {
        SessionData summary = sessionSummary;
        if (summary != null) {
            ConnectionSettings settings = summary.settings;
            if (settings != null) {
                Context ctx = settings.context;
                if (ctx != null) {
                    return ctx;
                }
            }
        }
        return null;
    }

    // Notifications In

    /**
     * Delegate method fired when a characteristic value is updated. This could be due to a notify/indicate update,
     * or data acknowledgment from the device.
     */
    private void handleTxBufferCharChanged(BasePacket r, BluetoothGattCharacteristic c, GattResult error) {
        logDebug("handleTxBufferCharChanged", "peripheral: %s, error: %s, state: %s", ByteStrings.toStringOrEmpty(r), ByteStrings.toStringOrEmpty(error), state);

        // A failed read or notification invalidates the frame in progress: reassembly restarts and
        // the device is asked again for its packets.
        if (error != null) {
            logDebug("handleTxBufferCharChanged", "Errors for read/update value for characteristic %s = %s", ByteStrings.toStringOrEmpty(c.getUuid()), ByteStrings.toStringOrEmpty(error));
            rejectReceivedPacket();
            return;
        }

        byte[] data = c.getValue();
        logDebug("handleTxBufferCharDataChanged", "Characteristic %s contains data %s", ByteStrings.toStringOrEmpty(c.getUuid()), ByteStrings.toHexString(data));

        // Only the tx buffer characteristic feeds reassembly; data from other characteristics that
        // reaches this handler is logged and dropped.
        if (txBufferCharUuid.equals(c.getUuid())) {
            receiveNextBytes(data);
        }
    }

    // Each packet starts with a 12-bit frame length followed by a 4-bit packet index.
    private void receiveNextBytes(byte[] data) {
        // Two header bytes are the minimum; anything shorter cannot say which frame or packet it
        // belongs to.
        if (data == null || data.length < 2) {
            logDebug("receiveNextBytes", "Rejecting packet because it is shorter than the packet header");
            sessionSummary.metrics.packetsRejected++;
            rejectReceivedPacket();
            return;
        }
        int totalLength = data.length;
        // Worked example: for header bytes 0x2C and 0x21, the length is 0x2C + (0x1 << 8) = 300
        // and the packet index is 2.
        int totalCommandLength = (data[0] & 0xFF) + ((data[1] & 0x0F) << 8);
        int byteIndex = (data[1] & 0xF0) >> 4 & 0xFF;

        // The 300-byte frame above passes; a header announcing 330 bytes is counted as rejected
        // and falls through to rejectReceivedPacket.
        if (totalCommandLength > MAX_FRAME_LENGTH) {
            logDebug("receiveNextBytes", "\n\n\n\n ************ ERROR ERROR ****** Rejecting packet because the command length over the defined max frame length. Got %d, max is %d \n\n\n\n", totalCommandLength, MAX_FRAME_LENGTH);
            sessionSummary.metrics.packetsRejected++;
        } else {
            // Whole packets plus one for a remainder: a 40-byte frame gives 40 / 18 = 2 with
            // remainder 4, so 3 packets are expected.
            int totalPacketsExpected = totalCommandLength / BTLE_PACKET_DATA_SIZE;
            if (totalCommandLength % BTLE_PACKET_DATA_SIZE != 0) {
                // must have a partially filled last packet
                totalPacketsExpected++;
            }
            // 2^n - 1 sets the low n bits, so 3 packets give 0b111 = 7; the double result is exact
            // for these small n before the int cast.
            int expectedPacketBitmask = (int) (Math.pow(2.0, totalPacketsExpected) - 1.0);
            int hasReceivedThisPacket;
            // Duplicate test against the bits already recorded for this frame; masking with the
            // expected bitmask ignores stray bits above the frame's packet count.
            if (((receivedPacketMask & expectedPacketBitmask) >> byteIndex & 1) == 1) {
                hasReceivedThisPacket = 1;
            } else {
                hasReceivedThisPacket = 0;
            }
            int prevRecvdBitMask = receivedPacketMask;
            // The bit is set whether or not the packet is a duplicate, and a duplicate is still
            // copied below, writing the same bytes again.
            receivedPacketMask = 1 << byteIndex | prevRecvdBitMask;

            if (hasReceivedThisPacket == 1) {
                sessionSummary.metrics.packetsRejected++;
            }

            logDebug("receiveNextBytes", "\n" +
                            "ReceivedPacketsBitMask: %d (%s)\n" +
                            "           PrevBitmask: %d (%s)\n" +
                            " ExpectedPacketBitmask: %d (%s)\n" +
                            "    TotalBytesExpected: %d, TotalPacketsExpected: %d, hasReceivedThisPacket: %d",
                    receivedPacketMask, CodecUtil.toBinaryString(receivedPacketMask),
                    prevRecvdBitMask, CodecUtil.toBinaryString(prevRecvdBitMask),
                    expectedPacketBitmask, CodecUtil.toBinaryString(expectedPacketBitmask),
                    totalCommandLength, totalPacketsExpected, hasReceivedThisPacket);

            // A zero byte count marks the first packet of a new frame, whatever index it carries;
            // the buffer gets one extra leading byte that decodeBrokerFrame later drops.
            if (receivedByteCount == 0) {
                rxBuffer = new byte[totalCommandLength + 1];
            }

            // Packet i lands at i * 18 + 1. For the 40-byte frame, packet 2 carries 40 - 36 = 4
            // payload bytes at offset 37 and ends exactly at the buffer length of 41.
            int rxBufferDestOffsetIdx = byteIndex * BTLE_PACKET_DATA_SIZE + 1;
            int count = totalLength - 2;

            // Rejects a packet whose index or payload size does not fit the announced frame
            // length.
            if (rxBufferDestOffsetIdx + count <= rxBuffer.length) {
                ByteReader.copyBytes(ByteArrays.copyRange(data, 2, count), 0, rxBuffer, rxBufferDestOffsetIdx, count);
                receivedByteCount += count;

                // Each accepted packet cancels the 10-second missing-packet timer, which is armed
                // again unless this packet completed the frame.
                cancelMissingPacketTimer();
                // The frame is complete when every expected bit is set. The byte count and bitmask
                // are not cleared here; sendNextBytes clears them when the next command goes out.
                if (receivedPacketMask == expectedPacketBitmask) {
                    //finish and send back to broker event handler
                    finishBrokerResponse(null, rxBuffer);
                } else {
                    kickMissingPacketTimer();
                }
                return;
            }

            logDebug("receiveNextBytes", "\n\n\n\n ************ ERROR ERROR ****** Rejecting packet because the range is out of bounds of the destination buffer. Range: %d to %d, rxBufferLength: %d\n\n\n\n", rxBufferDestOffsetIdx, count, rxBuffer.length);
        }
        // Reached for oversize frames and for out-of-bounds packets.
        rejectReceivedPacket();
    }

    /**
     * Reassembly state is cleared before the request, so the bitmask sent to the device is 0 and
     * asks it to send the whole frame again.
     */
    private void rejectReceivedPacket() {
        logDebug("rejectReceivedPacket", "\n\n\n\n ************ ERROR ERROR ****** Rejecting received packet ************ \n\n\n\n");

        receivedByteCount = 0;
        receivedPacketMask = 0;
        cancelMissingPacketTimer();
        // requestMissedPackets arms the missing-packet timer again after a successful write, so
        // the request repeats until the frame completes.
        requestMissedPackets();
    }

    private String getReceiveWatchdogKey() {
        return String.format(Locale.US, "%s_ReceiveWatchdog", peripheral.getAddress());
    }

    /**
     * sendBrokerFrame arms this for each command, and finishBrokerResponse and notifySessionEnded
     * cancel it; the delay is the receive timeout from the settings.
     */
    private void startReceiveWatchdog() {
        receiveWatchdogFired = false;
        ScheduledTimer.schedule(getReceiveWatchdogKey(), sessionSummary.settings.receiveTimeout, null, new ScheduledTimer.Listener() {
            @Override
            public void onTimer(ScheduledTimer t, Object data) {
                // The flag is set before the interrupt, so the exit code settled later is 39442
                // rather than the plain interrupt code.
                receiveWatchdogFired = true;
                interruptSession(new InterruptCallback() {
                    @Override
                    public void onInterrupted(DeviceSession session) {
                        logDebug("receiveWatchdogTimer.onTimer", "Interrupt has finished for a receive watchdog timeout.");
                    }
                });
            }
        });
    }

    private void cancelReceiveWatchdog() {
        ScheduledTimer.cancel(getReceiveWatchdogKey());
    }

    private String getConnectWatchdogKey() {
        return String.format(Locale.US, "NoCancel_%s_ConnectWatchdog", peripheral.getAddress());
    }

    /**
     * Armed in startSessionInternal on a fresh start and not on restarts, so its timeout spans the
     * whole run of connection attempts; notifySessionStarted and notifySessionEnded cancel it.
     */
    private void startConnectWatchdog() {
        connectWatchdogFired = false;
        ScheduledTimer.schedule(getConnectWatchdogKey(), sessionSummary.settings.connectWatchdogTimeout, null, new ScheduledTimer.Listener() {
            @Override
            public void onTimer(ScheduledTimer t, Object data) {
                // Set before interrupting, so applyErrorOverrides reports 39457 for the rest of
                // the session, ahead of the receive watchdog and interrupt codes.
                connectWatchdogFired = true;
                interruptSession(new InterruptCallback() {
                    @Override
                    public void onInterrupted(DeviceSession session) {
                        logDebug("connectWatchdogTimer.onTimer", "Interrupt has finished for a connect watchdog timeout.");
                    }
                });
            }
        });
    }

    private void cancelConnectWatchdog() {
        ScheduledTimer.cancel(getConnectWatchdogKey());
    }

    private String getRestartTimerKey() {
        return String.format(Locale.US, "%s_RestartDelayTimer", peripheral.getAddress());
    }

    // Notifications Out

    private void handleTxStatusCharChanged(BasePacket r, BluetoothGattCharacteristic c, GattResult error) {
        byte[] value = c.getValue();
        // A status indication needs two bytes for the bitmask; shorter ones are dropped without
        // changing any state.
        if (value == null || value.length < 2) {
            logDebug("handleTxStatusCharChanged", "Ignoring status indication shorter than two bytes");
            return;
        }
        // A set bit i means the device has packet i of the last outgoing frame; sendNextBytes
        // later skips those packets.
        remotePacketsReceived = ByteReader.readUInt16(0, value, 0);
        sessionSummary.metrics.statusIndications++;
        String key = getResendThrottleKey();
        // Throttle: the first indication arms a timer for the configured resend delay. Indications
        // that arrive while it is pending only refresh remotePacketsReceived, which the resend
        // reads when the timer fires.
        if (ScheduledTimer.find(key) == null) {
            logDebug("handleTxStatusCharChanged", "Kicking packet resend timer");
            ScheduledTimer.schedule(key, sessionSummary.settings.resendDelay, null, new ScheduledTimer.Listener() {
                @Override
                public void onTimer(ScheduledTimer t, Object data) {
                    logDebug("handleTxStatusCharChanged", "Resending missing packets after delay");
                    sendNextBytes(true, remotePacketsReceived);
                }
            });
        } else {
            logDebug("handleTxStatusCharChanged", "Waiting for broker re-send, ignoring indication from broker for more packets.");
        }
    }

    /**
     * Sends the local received bitmask to the tx status characteristic so the device sends what is
     * missing. A successful write arms the 10-second timer again, so requests repeat until the
     * frame completes or the timer is cancelled.
     */
    private void requestMissedPackets() {
        logDebug("requestMissedPackets", "Request missed packets. Packets received so far: %d (%s), State: %s", receivedPacketMask, CodecUtil.toBinaryString(receivedPacketMask), state);

        sessionSummary.metrics.missedPacketRequests++;
        // Two bytes match the 16-bit mask width, enough for packet indices 0 to 15 from the
        // four-bit header field.
        byte[] txStatusBits = new byte[2];
        ByteReader.writeUInt16(0, txStatusBits, 0, receivedPacketMask);
        logDebug("requestMissedPackets", "Set status byte to %d (%s)", receivedPacketMask, ByteStrings.toHexString(txStatusBits));
        peripheral.writeWithoutResponse(txStatusCharacteristic, txStatusBits, sessionSummary.settings.writeTimeout, new CharacteristicListener() {
            @Override
            public void onCharacteristic(BasePacket r, BluetoothGattCharacteristic c, GattResult error) {
                logDebug("requestMissedPackets", "Write value without response finished, error: %s", ByteStrings.toStringOrEmpty(error));
                if (error == null) {
                    kickMissingPacketTimer();
                }
            }
        });
    }

    /**
     * On a first send every packet of txFrame is built; on a resend only packets whose bit is
     * clear in the device's bitmask are built.
     */
    private void sendNextBytes(boolean isResending, int packetsReceivedBitmask) {
        // Index of the last packet: 40 bytes give 40 / 18 = 2. An exact multiple such as 36 also
        // gives 2, and the check below lowers it to 1 because no partial packet follows.
        int lastPacketIdx = txFrame.length / BTLE_PACKET_DATA_SIZE;

        if (txFrame.length % BTLE_PACKET_DATA_SIZE == 0) {
            lastPacketIdx -= 1;
        }

        if (isResending) {
            logDebug("sendNextBytes", "Re-sending over packets due to packets lost. Packets received by box: %d (%s)", packetsReceivedBitmask, CodecUtil.toBinaryString(packetsReceivedBitmask));
        }

        ArrayList<byte[]> packets = new ArrayList<>();
        for (int i = 0; i <= lastPacketIdx; i++) {
            // On a resend of a three-packet frame with device bitmask 0b101, only packet 1 is
            // rebuilt.
            if (!isResending || (packetsReceivedBitmask & (1 << i)) == 0) {
                // Header layout: byte 0 is the low byte of the frame length; byte 1 holds the
                // packet index in its high nibble and the top four length bits in its low nibble.
                // For a 300-byte frame, packet 3 gets 0x2C and 0x31.
                int lengthByte1 = txFrame.length & 0xFF;
                int lengthByte2b = (txFrame.length >> 8) & 0xF;
                int lengthByte2 = i << 4 | lengthByte2b;
                int sb = i * BTLE_PACKET_DATA_SIZE;
                int txBytesCount;

                // A packet carries the full 18 bytes unless it is the last: for 40 bytes, packet 2
                // carries 40 - 36 = 4 bytes.
                if (txFrame.length > ((i + 1) * BTLE_PACKET_DATA_SIZE)) {
                    txBytesCount = BTLE_PACKET_DATA_SIZE;
                } else {
                    txBytesCount = txFrame.length - sb;
                }

                byte[] data = new byte[txBytesCount + 2];
                ByteReader.writeUInt8(data, 0, lengthByte1);
                ByteReader.writeUInt8(data, 1, lengthByte2);
                ByteReader.copyBytes(txFrame, sb, data, 2, txBytesCount);
                logDebug("sendNextBytes", "Sending next bytes: %s", ByteStrings.toHexString(data));

                packets.add(data);

                if (isResending) {
                    sessionSummary.metrics.packetsResent++;
                } else {
                    sessionSummary.metrics.packetsSent++;
                }
            }
        }
        // Reply reassembly starts from scratch whenever packets go out, resends included, and the
        // missing-packet timer is armed before the writes begin.
        receivedByteCount = 0;
        receivedPacketMask = 0;
        kickMissingPacketTimer();
        transmitPackets(packets);
    }

    /**
     * Writes the packets one at a time. The next write starts from the previous write's callback,
     * and the head of the list is removed on success; a failed write leaves the rest of the list
     * unwritten.
     */
    private void transmitPackets(final ArrayList<byte[]> packets) {
        // Checked before each write, so an interrupt stops the remaining packets and ends the
        // session.
        if (interrupted) {
            logDebug("transmitPackets", "Session has been interrupted, aborting send.");
            endSession();
            return;
        }

        if (packets.size() > 0) {
            peripheral.writeWithoutResponse(rxBufferCharacteristic, packets.get(0), sessionSummary.settings.writeTimeout, new CharacteristicListener() {
                @Override
                public void onCharacteristic(BasePacket r, BluetoothGattCharacteristic c, GattResult error) {
                    if (error == null) {
                        packets.remove(0);
                        transmitPackets(packets);
                    }
                }
            });
        }
    }

    /**
     * The delegate is cleared before it is called, so the reply handler can issue the next command
     * without hitting the one-outstanding-command check in sendBrokerCommand.
     */
    private void finishBrokerResponse(FrameworkError error, byte[] data) {
        cancelReceiveWatchdog();
        BrokerResponseCallback ld = brokerResponseDelegate;
        brokerResponseDelegate = null;
        safeNotifyBrokerResponse(ld, error, data);
    }

    private String getResendThrottleKey() {
        return String.format(Locale.US, "%s_ResendMissingPacketsThrottle", peripheral.getAddress());
    }

    private void cancelMissingPacketTimer() {
        logDebug("cancelMissingPacketTimer", "Cancelling missing packet timer");
        ScheduledTimer.cancel(getMissingPacketTimerKey());
    }

    private String getMissingPacketTimerKey() {
        return String.format(Locale.US, "%s_MissingPacketTimer", peripheral.getAddress());
    }

    /**
     * Fixed 10-second delay; when it fires, requestMissedPackets asks for the missing packets and
     * arms the timer again after a successful write.
     */
    private void kickMissingPacketTimer() {
        logDebug("kickMissingPacketTimer", "Kicking missing packet timer");
        ScheduledTimer.schedule(getMissingPacketTimerKey(), 10000L, null, new ScheduledTimer.Listener() {
            @Override
            public void onTimer(ScheduledTimer t, Object data) {
                requestMissedPackets();
            }
        });
    }

    // Broker Protocol

    private void startSessionInternal(ConnectionSettings settings, boolean isRestart) {
        if (isRestart) {
            // The assignment to state sits inside the argument list, so a restart forces
            // Disconnected whether or not logging is on; the assigned value only serves as an
            // unused format argument.
            logDebug("doStartSession", "This is restart, forcing session state to disconnected.", state = ConnectionState.Disconnected);
        }
        // If the link reports Disconnected while the session state says otherwise, the stale state
        // is cleared and the lock released so the start can go ahead.
        if (getConnectionState() == BasePacket.LinkState.Disconnected) {
            if (state != ConnectionState.Disconnected) {
                state = ConnectionState.Disconnected;
                locked = false;
                logDebug("doStartSession", "Session State is not idle (%s), but actual device state is disconnected, forcing session state to Disconnected", ConnectionState.Disconnected);
            }
        }
        // A busy session returns here without calling any delegate; callers that installed
        // delegates keep waiting for the connection already in progress.
        if (state != ConnectionState.Disconnected) {
            logDebug("doStartSession", "Session State is not idle, can't start now, state: %s", state);
            return;
        }
        // A fresh start builds a new summary from the settings and the advertisement; a restart
        // keeps the existing summary and only marks the restart.
        if (!isRestart) {
            sessionSummary = new SessionData();
            sessionSummary.settings = settings;
            sessionSummary.operationType = settings.operationType;
            sessionSummary.advertisedMfgData = peripheral.getManufacturerData();
            sessionSummary.advertisedRssi = peripheral.getRssi();
            sessionSummary.peripheral = peripheral;

            AccessDevice mydevice = getDeviceHandle();
            if (mydevice != null) {
                sessionSummary.permissionId = mydevice.getPermissionId();
            }

            sessionSummary.markStart();
            interrupted = false;
            sessionActive = true;
            // A validation failure records 39465 with the detailed error and ends the session
            // before any connection attempt.
            FrameworkError error = validateSessionStart();
            if (error != null) {
                logWarning("doStartSession", "Start Session Error: " + ByteStrings.toStringOrEmpty(error));
                sessionSummary.exitCode = 39465;
                sessionSummary.error = error;
                endSession();
                return;
            }
            peripheral.clearConnectionState();
            // Scheduled after validation passes, so a start rejected by validation has no connect
            // watchdog to cancel.
            startConnectWatchdog();
        } else {
            sessionSummary.markRestart();
        }
        // Reset together with the fresh frame state below, so the endSession guard applies to this
        // connection alone.
        changeState(ConnectionState.Connecting);
        ending = false;
        // Each connection starts with a fresh frame state (no encryption, key data or message timeout yet)
        sessionContext = new FrameState();
        long connectTimeout = sessionSummary.settings.connectTimeout;
        long scanTimeout = sessionSummary.settings.scanTimeout;
        sessionSummary.metrics.connectStarted();
        long serviceDiscoveryTimeout = sessionSummary.settings.serviceDiscoveryTimeout;
        // StartSessionCallback receives the post-connect sleep and the service discovery timeout
        // for the steps that follow the connection.
        PeripheralLink.connect(settings.context, peripheral, legacyMode, connectTimeout, scanTimeout,
                new StartSessionCallback(this, sessionSummary.settings.postConnectSleepMs, serviceDiscoveryTimeout));
    }

    /**
     * Checks the decrypted reply against the command in flight. Byte 0 must be the command id or
     * its ack error id, otherwise the result is 39427. An ack error with a non-zero status byte
     * returns that status plus 36864 without overrides, so status 0x2C becomes 36908. A reply
     * carrying the command id passes whatever its second byte holds.
     */
    private int checkBrokerResponse(byte[] receivedFrame) {
        if (receivedFrame == null) {
            return applyErrorOverrides(39441);
        }
        if (receivedFrame.length < 2) {
            // Response frame too short
            return applyErrorOverrides(39426);
        }

        int commandCode = ByteReader.readUInt8(receivedFrame, 0);
        if (commandCode != sessionContext.currentCommand.commandId && commandCode != sessionContext.currentCommand.ackErrorId) {
            // Invalid response command type
            return applyErrorOverrides(39427);
        }

        int statusCode = ByteReader.readUInt8(receivedFrame, 1);
        if (commandCode == sessionContext.currentCommand.ackErrorId && statusCode != 0) {
            // Broker status codes are reported with an offset
            return statusCode + 36864;
        }
        return applyErrorOverrides(0);
    }

    // Error code can be overriden by watchdog timeouts or an interrupted session
    private int applyErrorOverrides(int errorCode) {
        // Priority order: connect watchdog (39457), then receive watchdog (39442), then interrupt
        // (39678), then the given code. A receive timeout also sets the interrupt flag, yet the
        // result stays 39442.
        if (connectWatchdogFired) {
            return 39457;
        }
        if (receiveWatchdogFired) {
            return 39442;
        }
        return interrupted ? 39678 : errorCode;
    }

    /**
     * The identity comes from the database; missing data fails with 39435 before anything is sent.
     */
    private void sendIdentity(final StatusCallback callback) {
        prepareSendIdentity(new CommandPrepareCallback() {
            @Override
            public void onPrepared(int error, BrokerCommand command) {
                if (error != 0) {
                    safeNotifyStatus(callback, error);
                } else {
                    sendCommand(command, callback);
                }
            }
        });
    }

    /**
     * The ending flag makes repeat calls do nothing. When a broker conversation is live, a
     * CloseConnection command goes first and the disconnect follows whatever its status; otherwise
     * the disconnect starts at once.
     */
    void endSession() {
        logSessionState("endSession");
        if (ending) {
            logDebug("endSession", "Session is already ending, nothing to do, existing errorCode: %X", sessionSummary.exitCode);
            return;
        }
        ending = true;
        logDebug("endSession", "Session is ending now");
        if (isConnectionActive()) {
            logDebug("endSession", "closing connection to broker");
            closeConnection(new StatusCallback() {
                @Override
                public void onStatus(int error) {
                    disconnectFromBroker("endSession.closeConnection.onComplete");
                }
            });
        } else {
            disconnectFromBroker("endSession");
        }
    }

    // Sdk Connections

    private void disconnectFromBroker(String src) {
        logSessionState("disconnectFromBroker");

        // With the link still up, notifications are disabled and then the link is dropped. This
        // branch only asks for the disconnect and does not itself restart or end the session. A
        // teardown error is stored in the summary but does not stop the disconnect.
        if (getConnectionState() == BasePacket.LinkState.Connected) {
            // markTeardown is called here at the start and again when the notification update
            // completes.
            sessionSummary.metrics.markTeardown();
            changeState(ConnectionState.CharNotificationTeardown);
            updateNotifications(peripheral, sessionSummary.settings.connectTimeout, false, new ResultListener() {
                @Override
                public void onResult(BasePacket r, GattResult error) {
                    sessionSummary.teardownError = error;
                    sessionSummary.metrics.markTeardown();
                    changeState(ConnectionState.Disconnecting);
                    PeripheralLink.disconnect(r);
                }
            });
        } else {
            // The disconnect request is still issued, then the next step is decided at once: a
            // delayed restart or the final end notification.
            PeripheralLink.disconnect(peripheral);

            if (shouldRestartSession("disconnectFromBroker")) {
                restartSession("disconnectFromBroker");
            } else {
                notifySessionEnded("disconnectFromBroker");
            }
        }
    }

    /**
     * Stores the callback. While sessionActive is set, it marks the session interrupted and drops
     * the link, so the step in flight ends the session. When the session is already idle with no
     * start or end delegate waiting, the callback fires at once. Returns whether the session was
     * active.
     */
    boolean interruptSession(InterruptCallback callback) {
        logDebug("interrupt", " **** INTERRUPTING SESSION **** ");
        logSessionState("interrupt");
        interruptDelegate = callback;
        if (sessionActive) {
            interrupted = true;
            PeripheralLink.disconnect(peripheral);
        }
        // interruptDelegate is cleared before the immediate call, so notifySessionEnded cannot
        // fire the same callback a second time.
        if (state == ConnectionState.Disconnected && sessionStartDelegate == null && sessionEndDelegate == null) {
            interruptDelegate = null;
            logDebug("interrupt", "State is disconnected and no session end delegate, immediately notify interrupted.");
            safeNotifyInterrupt(callback, this);
        }
        return sessionActive;
    }

    /**
     * Counts session ends where SendIdentity drew 39427 since the last clean end, using the static
     * counter; a clean end resets it and other errors leave it as it is. With a maximum of 3, the
     * third such end is reported as 39472.
     */
    private void checkSendIdentityError() {
        SessionData summary = sessionSummary;
        int errorCode = summary.exitCode;
        if (errorCode == 0) {
            identityErrorCount = 0L;
            return;
        }
        // Short-circuit evaluation means the counter is incremented only when both the code and
        // the last command match.
        if (errorCode == 39427 && summary.lastCommand == BrokerOpcode.SendIdentity.code
                && (identityErrorCount += 1L) >= summary.settings.maxIdentityErrors) {
            summary.exitCode = 39472;
        }
    }

    /**
     * The first error wins: once the session is ending, later error codes are dropped.
     */
    private void endSessionWithErrorCode(int errorCode) {
        logSessionState("endSessionWithErrorCode");
        if (ending) {
            logDebug("endSessionWithErrorCode", "Session is already ending, nothing to do, incoming errorCode: %X", errorCode);
            return;
        }
        sessionSummary.exitCode = errorCode;
        endSession();
    }

    /**
     * Requests mode 6; prepareStartConnection falls back to mode 4 when the system code or the
     * keys it needs are not available. The reply is parsed only when the transport step succeeded.
     */
    private void sendStartConnection(final StatusCallback callback) {
        sessionContext.encryptionMode = 6;
        prepareStartConnection(new CommandPrepareCallback() {
            @Override
            public void onPrepared(int error, BrokerCommand command) {
                if (error != 0) {
                    safeNotifyStatus(callback, error);
                } else {
                    sendBrokerCommand(command, new FrameResponseCallback() {
                        @Override
                        public void onResponse(int error, byte[] data) {
                            int result = error == 0 ? parseStartConnectionReply(data) : error;
                            safeNotifyStatus(callback, result);
                        }
                    });
                }
            }
        });
    }

    private void onSessionAuthenticated() {
        changeState(ConnectionState.Authenticated);
        sessionSummary.metrics.authFinished();
        SessionAuthenticatedCallback sd = sessionAuthDelegate;
        sessionAuthDelegate = null;
        safeNotifyAuthenticated(sd, this);
    }

    void changeState(ConnectionState newState) {
        ConnectionState oldState = state;
        if (oldState != newState) {
            state = newState;
            logDebug("changeState", "Broker session state changed from %s to %s", oldState, newState);
        }
    }

    /**
     * Repeats the pin and cookie checks from validateSessionStart, because requestAuthenticate can
     * call this on a session that is already connected; each failure ends the session with 39465.
     */
    void authenticate(String pinCode, byte[] authCookie) {
        if (ByteStrings.isEmpty(pinCode)) {
            FrameworkError error = FrameworkError.invalidParam("pinCode", "Pin code must not be null.");
            sessionSummary.exitCode = 39465;
            sessionSummary.error = error;
            endSession();
            return;
        }
        // Twelve characters is the upper bound; a thirteen-character pin ends the session with
        // 39465.
        if (pinCode.length() > 12) {
            FrameworkError error = FrameworkError.invalidParam("pinCode", "Pin code length must not exceed twelve digits.");
            sessionSummary.exitCode = 39465;
            sessionSummary.error = error;
            endSession();
            return;
        }

        if (authCookie.length <= 0) {
            FrameworkError error = FrameworkError.invalidParam("authCookie", "No permission for this device.");
            sessionSummary.exitCode = 39465;
            sessionSummary.error = error;
            endSession();
            return;
        }

        changeState(ConnectionState.Authenticating);

        // One cookie is stored, and buildObtainKeyAuthorize sends element 0 of this list.
        sessionContext.pinCode = pinCode;
        sessionContext.authCookies = new ArrayList<>();
        sessionContext.authCookies.add(authCookie);

        sessionSummary.metrics.authStarted();
        // Five commands run in order: start connection, identity, configuration, obtain key and
        // obtain key authorize. The first non-zero status ends the session with that code;
        // finishing the chain reports authentication.
        sendStartConnection(new StatusCallback() {
            @Override
            public void onStatus(int error) {
                if (error != 0) {
                    endSessionWithErrorCode(error);
                } else {
                    sendIdentity(new StatusCallback() {
                        @Override
                        public void onStatus(int error) {
                            if (error != 0) {
                                endSessionWithErrorCode(error);
                            } else {
                                sendConfiguration(new StatusCallback() {
                                    @Override
                                    public void onStatus(int error) {
                                        if (error != 0) {
                                            endSessionWithErrorCode(error);
                                        } else {
                                            sendObtainKey(new StatusCallback() {
                                                @Override
                                                public void onStatus(int error) {
                                                    if (error != 0) {
                                                        endSessionWithErrorCode(error);
                                                    } else {
                                                        sendObtainKeyAuthorize(new StatusCallback() {
                                                            @Override
                                                            public void onStatus(int error) {
                                                                if (error != 0) {
                                                                    endSessionWithErrorCode(error);
                                                                } else {
                                                                    onSessionAuthenticated();
                                                                }
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Shorter chain used by remoteUpdateRtc: start connection and identity come before the cookie
     * is programmed, with no configuration or key exchange.
     */
    private void startRtcAuthentication() {
        changeState(ConnectionState.Authenticating);
        sessionSummary.metrics.authStarted();
        sendStartConnection(new StatusCallback() {
            @Override
            public void onStatus(int error) {
                if (error != 0) {
                    endSessionWithErrorCode(error);
                } else {
                    sendIdentity(new StatusCallback() {
                        @Override
                        public void onStatus(int error) {
                            if (error != 0) {
                                endSessionWithErrorCode(error);
                            } else {
                                onSessionAuthenticated();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Ends the session with the execute result even when it is 0, so a successful open closes the
     * connection.
     */
    private void performObtainKey() {
        sessionSummary.operationType = OperationType.ObtainKey;
        sessionSummary.metrics.obtainKeyStarted();
        sendObtainKeyExecute(new StatusCallback() {
            @Override
            public void onStatus(int error) {
                sessionSummary.metrics.obtainKeyFinished();
                endSessionWithErrorCode(error);
            }
        });
    }

    /**
     * Null before the first start or when the settings carry no device.
     */
    AccessDevice getDeviceHandle() {
        SessionData summary = sessionSummary;
        if (summary != null) {
            ConnectionSettings settings = summary.settings;
            if (settings != null) {
                return settings.device;
            }
        }
        return null;
    }

    // High level operations

    private void programDeviceRtcCookie() {
        // Downloads the cookie for the current challenge, sends it, then ends the session with the
        // send result; a failed download ends it with 39461.
        downloadRtcCookie(new StatusCallback() {
            @Override
            public void onStatus(int error) {
                if (error != 0) {
                    endSessionWithErrorCode(error);
                } else {
                    programDeviceRtcCookieAfter(new StatusCallback() {
                        @Override
                        public void onStatus(int error) {
                            endSessionWithErrorCode(error);
                        }
                    });
                }
            }
        });
    }

    private void programDeviceRtcCookieAfter(final StatusCallback callback) {
        sendCommand(prepareRtcCookie(), new StatusCallback() {
            @Override
            public void onStatus(int error) {
                if (error == 0) {
                    // The device time in the summary becomes the server timestamp that came with
                    // the cookie.
                    sessionSummary.deviceTime = sessionContext.rtcCookieTimestamp;
                }
                safeNotifyStatus(callback, error);
            }
        });
    }

    private void downloadRtcCookie(final StatusCallback callback) {
        // The serial number from the start-connection reply, written as decimal text.
        String boxCode = String.format(Locale.US, "%d", Long.valueOf(sessionSummary.serialNumber));
        ServerSync.getInstance().fetchRtcCookie(sessionContext.challenge, boxCode, new ServerSync.RtcCallback() {
            @Override
            public void onRtcResult(FrameworkError error, byte[] cookie, long timestamp) {
                if (error == null) {
                    sessionContext.rtcCookie = cookie;
                    sessionContext.rtcCookieTimestamp = timestamp;
                    logDebug("downloadDeviceRtcCookie.onComplete", "RTC Update Cookie: %s", ByteStrings.toHexString(sessionContext.rtcCookie));
                    safeNotifyStatus(callback, 0);
                } else {
                    safeNotifyStatus(callback, 39461);
                }
            }
        });
    }

    /**
     * Checks in order: database initialised, then Bluetooth availability when a context is
     * present, then the pin and auth cookie only when the session type requires authentication and
     * a device is set.
     */
    private FrameworkError validateSessionStart() {
        if (!TrFrameworkDatabase.getSharedInstance().isInitialized()) {
            return new FrameworkError(ErrorCode.TRFrameworkErrorApiNotInitialized);
        }

        FrameworkError error = getContextError();
        if (error != null) {
            return error;
        }

        AccessDevice device = getDeviceHandle();

        if (sessionSummary.settings.sessionType.requiresAuthentication() && device != null) {
            if (ByteStrings.isEmpty(sessionSummary.settings.pinCode)) {
                return FrameworkError.invalidParam("pinCode", "Pin code must not be null.");
            }
            if (sessionSummary.settings.pinCode.length() > 12) {
                return FrameworkError.invalidParam("pinCode", "Pin code length must not exceed twelve digits.");
            }
            if (!device.hasAuthCookie()) {
                return FrameworkError.invalidParam("device", "No permission for this device.");
            }
        }

        return null;
    }

    private FrameworkError getContextError() {
        Context ctx = getContext();
        if (ctx != null) {
            return FrameworkError.checkBluetooth(ctx);
        }
        return null;
    }

    /**
     * The tx buffer characteristic comes first, then the control characteristic. An error on the
     * first skips the second, and the caller's listener gets the result of whichever step ran
     * last. Used both to enable notifications and, with enable false, to tear them down.
     */
    private void updateNotifications(BasePacket device, final long timeout, final boolean enable, final ResultListener callback) {
        updateCharNotifyState(device, txBufferCharacteristic, timeout, enable, new CharacteristicListener() {
            @Override
            public void onCharacteristic(BasePacket r, BluetoothGattCharacteristic c, GattResult error) {
                handleTxBufferCharChanged(r, c, error);
            }
        }, new ResultListener() {
            @Override
            public void onResult(BasePacket r, GattResult error) {
                if (error != null) {
                    callback.onResult(r, error);
                } else {
                    updateCharNotifyState(r, ctrlCharacteristic, timeout, enable, new CharacteristicListener() {
                        @Override
                        public void onCharacteristic(BasePacket r, BluetoothGattCharacteristic c, GattResult error) {
                            handleTxStatusCharChanged(r, c, error);
                        }
                    }, new ResultListener() {
                        @Override
                        public void onResult(BasePacket r, GattResult error) {
                            callback.onResult(r, error);
                        }
                    });
                }
            }
        });
    }

    /**
     * A null characteristic counts as success, so teardown works before discovery. While the
     * session is interrupted, endSession runs instead and the callback is not called.
     */
    private void updateCharNotifyState(BasePacket r, BluetoothGattCharacteristic c, long timeout, boolean enable, CharacteristicListener charCallback, final ResultListener callback) {
        if (c == null) {
            callback.onResult(r, null);
        } else {
            if (interrupted) {
                logDebug("updateCharNotifyState", "Session has been interrupted, aborting connection");
                endSession();
                return;
            }
            r.notifyCharacteristic(c, enable, timeout, charCallback, new CharacteristicListener() {
                @Override
                public void onCharacteristic(BasePacket r, BluetoothGattCharacteristic c, GattResult error) {
                    callback.onResult(r, error);
                }
            });
        }
    }

    // Broker requests

    static void remoteUpdateRtc(final AccessDevice device, ConnectionSettings settings, final DeviceActionCallback callback) {
        FrameworkError error;
        // A device with no peripheral reference cannot be mapped to a session.
        if (device.getPeripheral() == null) {
            error = FrameworkError.invalidParam("device", "Must obtain device object from scanning.");
        } else {
            DeviceSession session = sessionWithPeripheral(device.getPeripheral());
            session.logSessionState("remoteUpdateRtc");
            // Claims the session lock; a session that is already locked is refused with 39464
            // below.
            if (!session.locked) {
                session.locked = true;
                // Chained assignment: the settings and, when present, the existing summary both
                // record RemoteRtcUpdate.
                OperationType operationType = settings.operationType = OperationType.RemoteRtcUpdate;
                SessionData summary = session.sessionSummary;
                if (summary != null) {
                    summary.operationType = operationType;
                }
                settings.device = device;
                settings.sessionType = SessionType.UpdateRtc;
                logDebug("remoteUpdateRtc", "Setting session started callback for %s for updateRtc", session.peripheral.getName());
                // A start leads to the short authentication, authentication leads to cookie
                // programming, and the end delegate reports the error derived from the summary.
                session.sessionStartDelegate = new SessionStartedCallback() {
                    @Override
                    public void onStarted(DeviceSession s) {
                        s.startRtcAuthentication();
                    }
                };
                session.sessionAuthDelegate = new SessionAuthenticatedCallback() {
                    @Override
                    public void onAuthenticated(DeviceSession s) {
                        s.programDeviceRtcCookie();
                    }
                };
                session.sessionEndDelegate = new SessionEndedCallback() {
                    @Override
                    public void onSessionEnded(DeviceSession s, SessionData sessionData) {
                        logDebug("remoteUpdateRtc", "Session has ended");
                        device.updateFromSighting(sessionData);
                        FrameworkError endError = FrameworkError.fromSessionData(sessionData);
                        safeNotifyDeviceAction(callback, device, endError);
                    }
                };
                // Resumes from the current state. Authenticated programs the cookie at once,
                // Disconnected starts a connection, and Connected runs the start delegate directly
                // without clearing it; other states leave the delegates waiting on the connection
                // already in progress.
                session.resetSessionSummary();
                settings.stateCode = session.state.code;
                ConnectionState sessionState = session.state;
                if (sessionState == ConnectionState.Authenticated) {
                    session.programDeviceRtcCookie();
                } else if (sessionState == ConnectionState.Disconnected) {
                    session.startSession(settings);
                } else if (sessionState == ConnectionState.Connected) {
                    session.sessionStartDelegate.onStarted(session);
                }
                return;
            }
            logDebug("remoteUpdateRtc", "Session locked by another caller, cannot proceed with requestOpen");
            // A locked session is reported to the caller straight away, and no delegates are
            // installed.
            error = FrameworkError.fromErrorCode(39464);
        }
        safeNotifyDeviceAction(callback, device, error);
    }

    /**
     * Validates the configuration before touching a session. The one-element holder lets the
     * read-back store the record that the final callback receives; the record stays null when the
     * read-back fails.
     */
    static void programBroker(AccessDevice device, ConnectionSettings settings, String pinCode, final DeviceRecord deviceInfo, final DeviceResultCallback callback) {
        FrameworkError error = validateBrokerConfig(deviceInfo);
        if (error != null) {
            SafeCalls.safeInvoke(callback, null, error);
            return;
        }
        final DeviceRecord[] deviceHolder = {null};
        doBrokerSession(device, settings, pinCode, OperationType.ProgramBroker, SessionType.ProgramBroker,
                (session, statusCallback) -> handleProgramStep(deviceInfo, deviceHolder, session, statusCallback),
                e -> notifyProgramResult(callback, deviceHolder, e));
    }

    static void requestOpen(final AccessDevice device, ConnectionSettings settings, String pinCode, final DeviceActionCallback callback) {
        // performObtainKey ends the session itself and does not use the status callback.
        doBrokerSession(device, settings, pinCode, OperationType.ObtainKey, SessionType.RequestOpen, new SessionOperation() {
            @Override
            public void run(DeviceSession session, StatusCallback statusCallback) {
                session.performObtainKey();
            }
        }, new ErrorCallback() {
            @Override
            public void onError(FrameworkError error) {
                safeNotifyDeviceAction(callback, device, error);
            }
        });
    }

    static void verifyAuthPermission(AccessDevice device, ConnectionSettings settings, String pinCode, ErrorCallback callback) {
        // Reports success right after authentication, so the session ends with 0 once permission
        // is confirmed.
        doBrokerSession(device, settings, pinCode, OperationType.VerifyAuthPermission, SessionType.VerifyAuthPermission,
                (session, statusCallback) -> completeWithSuccess(session, statusCallback), callback);
    }

    static void remoteProgram(AccessDevice device, ConnectionSettings settings, String pinCode, final byte[] data, ErrorCallback callback) {
        doBrokerSession(device, settings, pinCode, OperationType.RemoteProgram, SessionType.RemoteProgram,
                (session, statusCallback) -> sendRemoteProgramFrame(data, session, statusCallback), callback);
    }

    /**
     * Shared entry for authenticated operations: refuses a session busy with another cookie,
     * claims the lock, stores the parameters in the settings, installs the three delegates and
     * resumes from the current state.
     */
    static void doBrokerSession(final AccessDevice device, ConnectionSettings settings, final String pinCode, OperationType operationType,
                                SessionType sessionType, final SessionOperation operation, final ErrorCallback callback) {
        FrameworkError error;
        if (device.getPeripheral() == null) {
            error = FrameworkError.invalidParam("device", "Must obtain device object from scanning.");
        } else {
            final DeviceSession session = sessionWithPeripheral(device.getPeripheral());
            ConnectionState sessionState = session.state;
            int errorCode;
            checkSession:
            {
                // Cookies are compared only while authenticating or authenticated; Arrays.equals
                // treats two null cookies as equal, so a pair with no cookie on either side
                // passes.
                if (sessionState == ConnectionState.Authenticating || sessionState == ConnectionState.Authenticated) {
                    byte[] sessionCookie = getAuthCookie(session.getDeviceHandle());
                    byte[] deviceCookie = getAuthCookie(device);
                    if (!Arrays.equals(sessionCookie, deviceCookie)) {
                        long sessionPermissionId = session.getDeviceHandle() != null ? session.getDeviceHandle().getPermissionId().longValue() : -1L;
                        logDebug("doBrokerSession",
                                String.format(Locale.US,
                                        "Another session is active with a different auth cookie, terminating session, \nsession auth cookie: %s,\n device auth cookie: %s,\nsession permission id: %d\n device permission id: %d",
                                        ByteStrings.toHexString(sessionCookie), ByteStrings.toHexString(deviceCookie), Long.valueOf(sessionPermissionId), device.getPermissionId()));
                        // Breaking out of the labelled block skips locking and reports 39463.
                        errorCode = 39463;
                        break checkSession;
                    }
                }
                session.logSessionState("doBrokerSession");
                if (!session.locked) {
                    session.locked = true;
                    settings.operationType = operationType;
                    SessionData summary = session.sessionSummary;
                    if (summary != null) {
                        summary.operationType = operationType;
                    }
                    settings.device = device;
                    settings.sessionType = sessionType;
                    settings.pinCode = pinCode;
                    logDebug("doBrokerSession", "Setting session started callback for %s for doBrokerSession", session.peripheral.getName());
                    session.sessionStartDelegate = new SessionStartedCallback() {
                        @Override
                        public void onStarted(DeviceSession s) {
                            s.authenticate(pinCode, device.getAuthCookie().getData());
                        }
                    };
                    session.sessionAuthDelegate = new SessionAuthenticatedCallback() {
                        @Override
                        public void onAuthenticated(final DeviceSession s) {
                            // The status that the operation reports ends the session with that
                            // code.
                            SafeInvoker.invoke(operation, s, e -> s.endSessionWithErrorCode(e));
                        }
                    };
                    session.sessionEndDelegate = new SessionEndedCallback() {
                        @Override
                        public void onSessionEnded(DeviceSession s, SessionData sessionData) {
                            logDebug("doBrokerSession", "Session has ended");
                            device.updateFromSighting(sessionData);
                            FrameworkError endError = FrameworkError.fromSessionData(sessionData);
                            safeNotifyError(callback, endError);
                        }
                    };
                    session.resetSessionSummary();
                    settings.stateCode = session.state.code;
                    ConnectionState currentState = session.state;
                    // Already authenticated with the same cookie, so the operation runs without
                    // reconnecting.
                    if (currentState == ConnectionState.Authenticated) {
                        operation.run(session, new StatusCallback() {
                            @Override
                            public void onStatus(int e) {
                                session.endSessionWithErrorCode(e);
                            }
                        });
                    } else if (currentState == ConnectionState.Disconnected) {
                        session.startSession(settings);
                    } else if (currentState == ConnectionState.Connected) {
                        session.sessionStartDelegate.onStarted(session);
                    }
                    return;
                }
                // Metrics are logged to show what the locking session is doing, then the caller
                // gets 39464.
                logDebug("doBrokerSession", "Session locked by another caller, cannot proceed with session");
                session.logMetrics();
                errorCode = 39464;
            }
            error = FrameworkError.fromErrorCode(errorCode);
        }
        safeNotifyError(callback, error);
    }

    /**
     * Does not take the lock, and gives the listener no callback when the device has no peripheral
     * or the session is locked. A session that is already Connected is handed over at once,
     * without installing delegates.
     */
    static void requestConnection(final ConnectionRequestListener listener, AccessDevice device, ConnectionSettings settings) {
        if (device.getPeripheral() == null) {
            logDebug("requestConnection", "Device has no peripheral.");
            return;
        }
        DeviceSession session = sessionWithPeripheral(device.getPeripheral());
        if (session.locked) {
            logDebug("requestConnection", "Skipping quick connect because session is locked.");
            return;
        }
        settings.device = device;
        settings.sessionType = SessionType.Connect;
        if (session.state == ConnectionState.Connected) {
            listener.onSessionReady(session);
        } else {
            session.sessionStartDelegate = new SessionStartedCallback() {
                @Override
                public void onStarted(DeviceSession s) {
                    listener.onSessionReady(s);
                }
            };
            session.sessionEndDelegate = new SessionEndedCallback() {
                @Override
                public void onSessionEnded(DeviceSession s, SessionData sessionData) {
                    logDebug("requestConnection", "Session has ended");
                    listener.onSessionEnded(s, sessionData);
                }
            };
            // If the session is not Disconnected, startSession returns early and the installed
            // delegates wait for the connection in progress.
            session.startSession(settings);
        }
    }

    /**
     * Like requestConnection, but the start delegate authenticates. A Connected session
     * authenticates at once. An Authenticated one reports ready at once and still calls
     * startSession, which returns early unless the link has dropped.
     */
    static void requestAuthenticate(final ConnectionRequestListener listener, final AccessDevice device, final String pinCode, ConnectionSettings settings) {
        if (device.getPeripheral() == null) {
            logDebug("requestAuthenticate", "Device has no peripheral.");
            return;
        }
        DeviceSession session = sessionWithPeripheral(device.getPeripheral());
        if (session.locked) {
            logDebug("requestAuthenticate", "Skipping quick authenticate because session is locked.");
            return;
        }
        settings.device = device;
        settings.sessionType = SessionType.Authenticate;
        settings.pinCode = pinCode;
        session.sessionStartDelegate = new SessionStartedCallback() {
            @Override
            public void onStarted(DeviceSession s) {
                s.authenticate(pinCode, device.getAuthCookie().getData());
            }
        };
        session.sessionAuthDelegate = new SessionAuthenticatedCallback() {
            @Override
            public void onAuthenticated(DeviceSession s) {
                listener.onSessionReady(s);
            }
        };
        session.sessionEndDelegate = new SessionEndedCallback() {
            @Override
            public void onSessionEnded(DeviceSession s, SessionData sessionData) {
                logDebug("requestAuthenticate", "Session has ended");
                listener.onSessionEnded(s, sessionData);
            }
        };
        ConnectionState sessionState = session.state;
        if (sessionState == ConnectionState.Connected) {
            session.sessionStartDelegate.onStarted(session);
        } else {
            if (sessionState == ConnectionState.Authenticated) {
                listener.onSessionReady(session);
            }
            session.startSession(settings);
        }
    }

    /**
     * Range checks: txPower 0 to 100, advertisingRate 0 to 255, and, only when the beacon is
     * enabled, major and minor 0 to 65535 and a proximity UUID that is null or 16 bytes. The first
     * failing check names the field, so txPower 101 gives the txPower message.
     */
    static FrameworkError validateBrokerConfig(DeviceRecord deviceInfo) {
        String message;
        int txPower = deviceInfo.txPower;
        if (txPower >= 0 && txPower <= 100) {
            int advertisingRate = deviceInfo.advertisingRate;
            if (advertisingRate >= 0 && advertisingRate <= 255) {
                if (!deviceInfo.isIBeaconEnabled()) {
                    return null;
                }
                int major = deviceInfo.iBeaconMajor;
                if (major < 0 || major > 65535) {
                    message = "iBeaconMajor must be between 0 and 65535";
                } else {
                    int minor = deviceInfo.iBeaconMinor;
                    if (minor < 0 || minor > 65535) {
                        message = "iBeaconMinor must be between 0 and 65535";
                    } else {
                        byte[] proximityUuid = deviceInfo.iBeaconProximityUuid;
                        // A null proximity UUID passes; writeIBeaconProperties then leaves those
                        // 16 bytes as zeros.
                        if (proximityUuid == null || proximityUuid.length == 16) {
                            return null;
                        }
                        message = "iBeaconProximityUuid must be exactly 16 bytes in length.";
                    }
                }
            } else {
                message = "advertisingRate must be between 0 and 255";
            }
        } else {
            message = "txPower must be between 0 and 100";
        }
        return FrameworkError.invalidParam("writeBrokerConfig", message);
    }

    /**
     * Null when the device or its cookie is missing; doBrokerSession compares these results.
     */
    private static byte[] getAuthCookie(AccessDevice device) {
        if (device != null) {
            AccessCookie cookie = device.getAuthCookie();
            if (cookie != null) {
                return cookie.getData();
            }
        }
        return null;
    }

    private static void completeWithSuccess(DeviceSession session, StatusCallback callback) {
        callback.onStatus(0);
    }

    private static void sendRemoteProgramFrame(byte[] data, DeviceSession session, StatusCallback callback) {
        session.sendRemoteProgram(data, callback);
    }

    /**
     * Write phase, then read phase: RTC, lock calibration and beacon properties are written, and
     * on success the device info is read back into the holder.
     */
    private static void handleProgramStep(DeviceRecord programDevice, final DeviceRecord[] deviceHolder, final DeviceSession session, final StatusCallback callback) {
        session.writeRtcForDevice(programDevice, error -> handleProgramResult(callback, session, deviceHolder, error));
    }

    private static void handleProgramResult(final StatusCallback callback, DeviceSession session, final DeviceRecord[] deviceHolder, int error) {
        if (error != 0) {
            SafeInvoker.invoke(callback, error);
            return;
        }
        session.readDeviceInfo((deviceInfo, e) -> storeDeviceResult(deviceHolder, callback, deviceInfo, e));
    }

    /**
     * The record is stored only on success; the status goes to the callback either way.
     */
    private static void storeDeviceResult(DeviceRecord[] deviceHolder, StatusCallback callback, DeviceRecord deviceInfo, int error) {
        if (error == 0) {
            deviceHolder[0] = deviceInfo;
        }
        SafeInvoker.invoke(callback, error);
    }

    private static void notifyProgramResult(DeviceResultCallback callback, DeviceRecord[] deviceHolder, FrameworkError error) {
        SafeCalls.safeInvoke(callback, deviceHolder[0], error);
    }

    // Device info reads and writes

    private void readDeviceInfo(RequestCallback callback) {
        // The record is seeded from the session summary and the device status, then filled by code
        // verification, configuration reads and version reads in that order; on the first error
        // the partly filled record is passed on with it.
        DeviceRecord deviceInfo = new DeviceRecord();
        deviceInfo.updateFrom(sessionSummary);
        deviceInfo.applyStatus(getDeviceHandle());
        verifyCode(error -> afterVerifyCode(deviceInfo, callback, error));
    }

    private void afterVerifyCode(DeviceRecord deviceInfo, RequestCallback callback, int error) {
        if (error == 0) {
            readDeviceConfiguration(deviceInfo, e -> afterDeviceConfiguration(deviceInfo, callback, e));
        } else {
            callback.onRequestResult(deviceInfo, error);
        }
    }

    private void afterDeviceConfiguration(DeviceRecord deviceInfo, RequestCallback callback, int error) {
        if (error == 0) {
            readVersions(deviceInfo, e -> notifyRequestResult(callback, deviceInfo, e));
        } else {
            callback.onRequestResult(deviceInfo, error);
        }
    }

    private static void notifyRequestResult(RequestCallback callback, DeviceRecord deviceInfo, int error) {
        callback.onRequestResult(deviceInfo, error);
    }

    /**
     * Read order: lock calibration, beacon properties, upi, test stamp, beacon MAC, encryption
     * key, Bluetooth MAC; the first non-zero status stops the chain.
     */
    private void readDeviceConfiguration(DeviceRecord deviceInfo, StatusCallback callback) {
        readLockCalibration(deviceInfo, error -> afterLockCalibration(callback, deviceInfo, error));
    }

    private void afterLockCalibration(StatusCallback callback, DeviceRecord deviceInfo, int error) {
        if (error != 0) {
            callback.onStatus(error);
            return;
        }
        readIBeaconProperties(deviceInfo, e -> afterIBeaconProperties(callback, deviceInfo, e));
    }

    private void afterIBeaconProperties(StatusCallback callback, DeviceRecord deviceInfo, int error) {
        if (error != 0) {
            callback.onStatus(error);
            return;
        }
        readUpi(deviceInfo, e -> afterUpi(callback, deviceInfo, e));
    }

    private void afterUpi(StatusCallback callback, DeviceRecord deviceInfo, int error) {
        if (error != 0) {
            callback.onStatus(error);
            return;
        }
        readTestStamp(deviceInfo, e -> afterTestStamp(callback, deviceInfo, e));
    }

    private void afterTestStamp(StatusCallback callback, DeviceRecord deviceInfo, int error) {
        if (error != 0) {
            callback.onStatus(error);
            return;
        }
        readIBeaconMac(deviceInfo, e -> afterIBeaconMac(callback, deviceInfo, e));
    }

    private void afterIBeaconMac(StatusCallback callback, DeviceRecord deviceInfo, int error) {
        if (error != 0) {
            callback.onStatus(error);
            return;
        }
        readEncryptionKey(deviceInfo, e -> afterEncryptionKey(callback, deviceInfo, e));
    }

    private void afterEncryptionKey(StatusCallback callback, DeviceRecord deviceInfo, int error) {
        if (error != 0) {
            callback.onStatus(error);
            return;
        }
        readBluetoothMac(deviceInfo, callback);
    }

    /**
     * Versions are read one after another, hardware, controller, Bluetooth and application, each
     * stored before the next request is sent.
     */
    private void readVersions(DeviceRecord deviceInfo, StatusCallback callback) {
        getVersion(DeviceType.Hardware, (version, error) -> afterHardwareVersion(callback, deviceInfo, version, error));
    }

    private void afterHardwareVersion(StatusCallback callback, DeviceRecord deviceInfo, ProtocolVersion version, int error) {
        if (error != 0) {
            callback.onStatus(error);
            return;
        }
        deviceInfo.hardwareVersion = version;
        getVersion(DeviceType.Controller, (v, e) -> afterControllerVersion(callback, deviceInfo, v, e));
    }

    private void afterControllerVersion(StatusCallback callback, DeviceRecord deviceInfo, ProtocolVersion version, int error) {
        if (error != 0) {
            callback.onStatus(error);
            return;
        }
        deviceInfo.mainControllerVersion = version;
        getVersion(DeviceType.Bluetooth, (v, e) -> afterBluetoothVersion(callback, deviceInfo, v, e));
    }

    private void afterBluetoothVersion(StatusCallback callback, DeviceRecord deviceInfo, ProtocolVersion version, int error) {
        if (error != 0) {
            callback.onStatus(error);
            return;
        }
        deviceInfo.bluetoothVersion = version;
        getVersion(DeviceType.Application, (v, e) -> afterApplicationVersion(callback, deviceInfo, v, e));
    }

    private static void afterApplicationVersion(StatusCallback callback, DeviceRecord deviceInfo, ProtocolVersion version, int error) {
        if (error != 0) {
            callback.onStatus(error);
            return;
        }
        deviceInfo.applicationVersion = version;
        callback.onStatus(0);
    }

    private void getVersion(DeviceType type, ResultCallback callback) {
        BrokerCommand command = new BrokerCommand(BrokerOpcode.GetVersion);
        // One byte selects which version the device reports.
        command.writeUnsignedByte(type.getCode());
        sendBrokerCommand(command, (error, data) -> handleVersionReply(type, callback, error, data));
    }

    /**
     * A version needs a successful reply of at least five bytes, and its bytes start after the
     * two-byte reply header. A shorter reply with status 0 yields a null version while the status
     * stays 0.
     */
    private static void handleVersionReply(DeviceType type, ResultCallback callback, int error, byte[] data) {
        ProtocolVersion p;
        if (error == 0 && data != null && data.length >= 5) {
            p = new ProtocolVersion(type, ByteArrays.copyRange(data, 2, data.length - 2));
        } else {
            p = null;
        }
        callback.onResult(p, error);
    }

    private void readEncryptionKey(DeviceRecord deviceInfo, StatusCallback callback) {
        // Devices below firmware 5 skip this read and report success.
        if (sessionSummary.firmwareVersion < 5) {
            callback.onStatus(0);
            return;
        }
        sendBrokerCommand(new BrokerCommand(BrokerOpcode.GetDerivedPrivateEventKey), (error, data) -> storeDeviceKey(deviceInfo, callback, error, data));
    }

    /**
     * The key is taken only from an 18-byte reply, as the 16 bytes after the two-byte header.
     * 36908 is the 36864 offset that checkBrokerResponse adds, plus 0x2C.
     */
    private static void storeDeviceKey(DeviceRecord deviceInfo, StatusCallback callback, int error, byte[] data) {
        if (error == 0 && data != null && data.length == 18) {
            deviceInfo.derivedEventDataKey = ByteArrays.copyRange(data, 2, 16);
        }
        // Broker status 0x2C is not treated as a failure
        callback.onStatus(error == 36908 ? 0 : error);
    }

    private void readUpi(DeviceRecord deviceInfo, StatusCallback callback) {
        BrokerMemoryField format = BrokerMemoryField.Upi;
        readMemoryField(format, (error, data) -> parseUpi(format, deviceInfo, callback, error, data));
    }

    private static void parseUpi(BrokerMemoryField format, DeviceRecord deviceInfo, StatusCallback callback, int error, byte[] readBytes) {
        // readMemoryComplete already turns a length mismatch into 39430; the 32-bit value is read
        // from offset 0.
        if (error == 0 && readBytes != null && readBytes.length == format.getLength()) {
            deviceInfo.upi = ByteReader.readUInt32(0, readBytes, 0);
        }
        callback.onStatus(error);
    }

    /**
     * Below firmware 5 this read is skipped and reports success, as with the other beacon fields.
     */
    private void readIBeaconMac(DeviceRecord deviceInfo, StatusCallback callback) {
        if (sessionSummary.firmwareVersion < 5) {
            callback.onStatus(0);
            return;
        }
        BrokerMemoryField format = BrokerMemoryField.IBeaconMac;
        readMemoryField(format, (error, data) -> parseOptionalMac(format, deviceInfo, callback, error, data));
    }

    private static void parseOptionalMac(BrokerMemoryField format, DeviceRecord deviceInfo, StatusCallback callback, int error, byte[] readBytes) {
        if (error == 0 && readBytes != null && readBytes.length == format.getLength()) {
            deviceInfo.iBeaconMacAddress = ByteArrays.copyOf(readBytes);
        }
        callback.onStatus(error);
    }

    private void readIBeaconProperties(DeviceRecord deviceInfo, StatusCallback callback) {
        if (sessionSummary.firmwareVersion < 5) {
            callback.onStatus(0);
            return;
        }
        BrokerMemoryField format = BrokerMemoryField.IBeaconProperties;
        readMemoryField(format, (error, data) -> parseIBeaconProperties(format, deviceInfo, callback, error, data));
    }

    /**
     * The 17-byte field is a 16-byte proximity UUID followed by a signed reference power byte at
     * offset 16, the same layout that writeIBeaconProperties writes.
     */
    private static void parseIBeaconProperties(BrokerMemoryField format, DeviceRecord deviceInfo, StatusCallback callback, int error, byte[] readBytes) {
        if (error == 0 && readBytes != null && readBytes.length == format.getLength()) {
            deviceInfo.iBeaconProximityUuid = ByteArrays.copyRange(readBytes, 0, 16);
            deviceInfo.iBeaconTxPowerRef = ByteReader.readByte(readBytes, 16);
        }
        callback.onStatus(error);
    }

    private void readBluetoothMac(DeviceRecord deviceInfo, StatusCallback callback) {
        BrokerMemoryField format = BrokerMemoryField.BluetoothMac;
        readMemoryField(format, (error, data) -> parseBluetoothMac(format, deviceInfo, callback, error, data));
    }

    private static void parseBluetoothMac(BrokerMemoryField format, DeviceRecord deviceInfo, StatusCallback callback, int error, byte[] readBytes) {
        if (error == 0 && readBytes != null && readBytes.length == format.getLength()) {
            deviceInfo.bluetoothMacAddress = ByteArrays.copyOf(readBytes);
        }
        callback.onStatus(error);
    }

    private void readLockCalibration(DeviceRecord input, StatusCallback callback) {
        BrokerMemoryField format = BrokerMemoryField.LockCalibration;
        readMemoryField(format, (error, data) -> parseLockCalibration(format, input, callback, error, data));
    }

    /**
     * Layout: txPower at 0, advertisingRate at 1, configBits at 2, major at 3 and 4, minor at 5
     * and 6, matching the 7 bytes that writeLockCalibration writes on firmware 5 and later.
     */
    private static void parseLockCalibration(BrokerMemoryField format, DeviceRecord input, StatusCallback callback, int error, byte[] readBytes) {
        if (error == 0 && readBytes != null && readBytes.length == format.getLength()) {
            input.txPower = ByteReader.readUInt8(readBytes, 0);
            input.advertisingRate = ByteReader.readUInt8(readBytes, 1);
            input.configBits = ByteReader.readUInt8(readBytes, 2);
            input.iBeaconMajor = ByteReader.readUInt16(0, readBytes, 3);
            input.iBeaconMinor = ByteReader.readUInt16(0, readBytes, 5);
        }
        callback.onStatus(error);
    }

    private void readTestStamp(DeviceRecord input, StatusCallback callback) {
        BrokerMemoryField format = BrokerMemoryField.TestStamp;
        readMemoryField(format, (error, data) -> parseTestStampReply(format, input, callback, error, data));
    }

    private void parseTestStampReply(BrokerMemoryField format, DeviceRecord input, StatusCallback callback, int error, byte[] readBytes) {
        if (error == 0 && readBytes != null && readBytes.length == format.getLength()) {
            input.testStampDate = parseTestStamp(readBytes);
        }
        callback.onStatus(error);
    }

    /**
     * Six BCD bytes from offset 2 are decoded in order, with 2000 added to the first; a byte of
     * 0x59 decodes to 59. Shorter data returns 0.
     */
    private long parseTestStamp(byte[] data) {
        if (data != null && data.length >= BrokerMemoryField.TestStamp.getLength()) {
            return UtcDates.utcMillis(ByteReader.readBcd2(data, 2) + 2000, ByteReader.readBcd2(data, 3),
                    ByteReader.readBcd2(data, 4), ByteReader.readBcd2(data, 5),
                    ByteReader.readBcd2(data, 6), ByteReader.readBcd2(data, 7));
        }
        return 0L;
    }

    /**
     * Writes the RTC, then the lock calibration, then the beacon properties, stopping at the first
     * error.
     */
    private void writeRtcForDevice(DeviceRecord deviceInfo, StatusCallback callback) {
        writeRtc(deviceInfo.rtcTime, error -> afterWriteRtc(callback, deviceInfo, error));
    }

    private void afterWriteRtc(StatusCallback callback, DeviceRecord deviceInfo, int error) {
        if (error != 0) {
            callback.onStatus(error);
            return;
        }
        writeLockCalibration(deviceInfo, e -> afterWriteLockCalibration(callback, deviceInfo, e));
    }

    private void afterWriteLockCalibration(StatusCallback callback, DeviceRecord deviceInfo, int error) {
        if (error != 0) {
            callback.onStatus(error);
            return;
        }
        writeIBeaconProperties(deviceInfo, callback);
    }

    /**
     * A null time means the phone's current clock. The frame is a flag byte, then seconds since
     * the start of the day and days since the epoch as 16-bit values, then zero filler of 2, 1 and
     * 16 bytes.
     */
    private void writeRtc(Long time, StatusCallback callback) {
        long currentTimeMillis = System.currentTimeMillis();
        if (time != null) {
            currentTimeMillis = time;
        }
        BrokerCommand command = new BrokerCommand(BrokerOpcode.WriteRtc);
        // The flag byte starts from 0, with bit 2 set and bits 1 and 4 cleared.
        command.writeUnsignedByte(ByteReader.setBit(ByteReader.setBit(ByteReader.setBit(0, 1, false), 2, true), 4, false));
        int ticksFromMidnight = UtcDates.secondsSinceLastEpochDay(currentTimeMillis);
        int daysFromRefDate = UtcDates.daysSinceEpoch(currentTimeMillis);
        command.writeShort(ticksFromMidnight, 0);
        command.writeShort(daysFromRefDate, 0);
        command.writeShort(0, 0);
        command.writeUnsignedByte(0);
        command.writeBytes(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        logDebug("writeRtc", "TimestampToWrite: " + TimestampFormat.formatUtcIso(currentTimeMillis));
        logDebug("writeRtc", "DaysFromRefDate: " + daysFromRefDate);
        logDebug("writeRtc", "TicksFromMidnight: " + ticksFromMidnight);
        sendCommand(command, callback);
    }

    private void writeLockCalibration(DeviceRecord deviceInfo, StatusCallback callback) {
        long serialNumber = sessionSummary.serialNumber;
        FrameworkLogger.logInfo(DeviceSession.class, "writeLockCalibration", "Writing Lock Calibration to device " + serialNumber);
        // Firmware 5 and later take 7 bytes; older firmware takes 2, holding txPower and
        // advertisingRate alone.
        byte[] data = new byte[sessionSummary.firmwareVersion >= 5 ? 7 : 2];
        // Each write helper returns the number of bytes written, which moves the offset on; on
        // firmware 5 this places txPower at 0, rate at 1, configBits at 2, major at 3 and minor at
        // 5.
        int offset = ByteReader.writeUInt8(data, 0, deviceInfo.txPower);
        int nextOffset = offset + ByteReader.writeUInt8(data, offset, deviceInfo.advertisingRate);
        if (sessionSummary.firmwareVersion >= 5) {
            int majorOffset = nextOffset + ByteReader.writeUInt8(data, nextOffset, deviceInfo.configBits);
            ByteReader.writeUInt16(0, data, majorOffset + ByteReader.writeUInt16(0, data, majorOffset, deviceInfo.iBeaconMajor), deviceInfo.iBeaconMinor);
        }
        writeBrokerEepromMemory(BrokerMemoryField.LockCalibration.getAddress(), data, callback);
    }

    /**
     * Skipped below firmware 5. A missing or wrongly sized proximity UUID leaves the first 16
     * bytes as zeros, while the reference power is still written.
     */
    private void writeIBeaconProperties(DeviceRecord deviceInfo, StatusCallback callback) {
        if (sessionSummary.firmwareVersion < 5) {
            callback.onStatus(0);
            return;
        }
        byte[] data = new byte[17];
        byte[] proximityUuid = deviceInfo.iBeaconProximityUuid;
        if (proximityUuid != null && proximityUuid.length == 16) {
            ByteReader.copyBytes(proximityUuid, 0, data, 0, proximityUuid.length);
        }
        ByteReader.writeByte(data, 16, deviceInfo.iBeaconTxPowerRef);
        writeBrokerEepromMemory(BrokerMemoryField.IBeaconProperties.getAddress(), data, callback);
    }

    // Broker commands

    private void readMemoryField(BrokerMemoryField format, FrameCallback callback) {
        // The field supplies both the address and the exact length that readMemoryComplete checks
        // the reply against.
        readMemory(format.getAddress(), format.getLength(), callback);
    }

    private void readMemory(long address, int length, FrameCallback callback) {
        sendBrokerCommand(buildReadMemory(address, length), (error, data) -> readMemoryComplete(address, length, callback, error, data));
    }

    /**
     * A successful reply must carry exactly the requested length after the opcode byte; otherwise
     * the status becomes 39430, and the bytes are still passed on.
     */
    private void readMemoryComplete(long address, int length, FrameCallback callback, int error, byte[] data) {
        byte[] readBytes;
        if (error == 0) {
            readBytes = extractMemoryBytes(data);
            logDebug("readMemory", String.format(Locale.US, "Read Memory Complete, addres: %X, size: %d, returned %d bytes with exitCode %X, bytes: %s",
                    Long.valueOf(address), Integer.valueOf(length), Integer.valueOf(readBytes != null ? readBytes.length : 0),
                    Integer.valueOf(error), ByteStrings.toHexString(readBytes)));
            if (readBytes == null || readBytes.length != length) {
                error = 39430;
            }
        } else {
            readBytes = null;
        }
        callback.onFrame(error, readBytes);
    }

    /**
     * Accepts only a reply whose first byte is the ReadMemory opcode, and returns everything after
     * that byte.
     */
    private byte[] extractMemoryBytes(byte[] rxFrame) {
        if (rxFrame != null && rxFrame.length > 0 && rxFrame[0] == BrokerOpcode.ReadMemory.code) {
            return ByteArrays.copyRange(rxFrame, 1, rxFrame.length - 1);
        }
        return null;
    }

    private void verifyCode(StatusCallback callback) {
        sendCommand(buildVerifyCode(), callback);
    }

    private void sendRemoteProgram(byte[] data, StatusCallback callback) {
        BrokerCommand command = new BrokerCommand(BrokerOpcode.RemoteProgram);
        command.writeBytes(data);
        sendCommand(command, callback);
    }

    private void writeBrokerEepromMemory(long address, byte[] data, StatusCallback callback) {
        sendCommand(buildWriteMemory(address, data), callback);
    }

    /**
     * Layout: a 4-byte address, a 2-byte data length, then the data.
     */
    private BrokerCommand buildWriteMemory(long address, byte[] data) {
        BrokerCommand c = new BrokerCommand(BrokerOpcode.WriteMemory);
        c.writeInt(address, 1);
        c.writeShort(data.length, 1);
        c.writeBytes(data);
        return c;
    }

    private BrokerCommand buildReadMemory(long address, int size) {
        // Giving ReadMemoryError as the ack error id lets checkBrokerResponse accept either reply
        // and turn a non-zero error status into an offset code.
        BrokerCommand c = new BrokerCommand(BrokerOpcode.ReadMemory, BrokerOpcode.ReadMemoryError);
        c.writeInt(address, 1);
        c.writeShort(size, 1);
        return c;
    }

    private BrokerCommand buildObtainKeyAuthorize() {
        BrokerCommand command = new BrokerCommand(BrokerOpcode.ObtainKeyAuthorize);
        // Sends the first stored cookie, the single one that authenticate puts in the list.
        command.writeBytes(sessionContext.authCookies.get(0));
        return command;
    }

    private BrokerCommand buildObtainKeyExecute() {
        return new BrokerCommand(BrokerOpcode.ObtainKeyExecute);
    }

    private BrokerCommand buildVerifyCode() {
        BrokerCommand c = new BrokerCommand(BrokerOpcode.VerifyCode);
        c.writeUnsignedByte(0);
        // obtainKeyData is set by deriveObtainKeyData during the obtain-key step, so verification
        // belongs after authentication.
        c.writeBytes(sessionContext.obtainKeyData);
        return c;
    }

    private BrokerCommand buildCloseConnection() {
        return new BrokerCommand(BrokerOpcode.CloseConnection);
    }

    /**
     * The downloaded cookie is sent unchanged as the whole command; the log shows how much time
     * has passed since the device time in the summary.
     */
    private BrokerCommand prepareRtcCookie() {
        logDebug("prepareProgramDeviceRtcCookie", "Time in session: %d", System.currentTimeMillis() - sessionSummary.deviceTime);
        return new BrokerCommand(sessionContext.rtcCookie);
    }

    private void sendObtainKeyAuthorize(StatusCallback callback) {
        sendCommand(buildObtainKeyAuthorize(), callback);
    }

    private void sendObtainKeyExecute(final StatusCallback callback) {
        BrokerCommand command = buildObtainKeyExecute();
        // Cleared before sending, so from here on an interrupt no longer aborts and the command
        // runs to its end.
        sessionActive = false;
        sendBrokerCommand(command, new FrameResponseCallback() {
            @Override
            public void onResponse(int error, byte[] data) {
                int result = error == 0 ? parseObtainKeyExecute(data) : error;
                safeNotifyStatus(callback, result);
            }
        });
    }

    private void sendObtainKey(final StatusCallback callback) {
        prepareObtainKey(new CommandPrepareCallback() {
            @Override
            public void onPrepared(int error, BrokerCommand command) {
                if (error != 0) {
                    safeNotifyStatus(callback, error);
                } else {
                    sendCommand(command, callback);
                }
            }
        });
    }

    private void sendConfiguration(final StatusCallback callback) {
        prepareSendConfiguration(new CommandPrepareCallback() {
            @Override
            public void onPrepared(int error, BrokerCommand command) {
                if (error != 0) {
                    safeNotifyStatus(callback, error);
                } else {
                    sendBrokerCommand(command, new FrameResponseCallback() {
                        @Override
                        public void onResponse(int error, byte[] data) {
                            int result = error == 0 ? parseSendConfigurationReply(data) : error;
                            safeNotifyStatus(callback, result);
                        }
                    });
                }
            }
        });
    }

    /**
     * Mode selection: 39677 (no system code) falls back to mode 4, and other errors fail
     * preparation. Mode 6 also needs a 16-byte kPin, an 18-byte PDA key and a 16-byte encrypted
     * kPin; if any of these checks fails it switches to mode 4. The command is the mode byte,
     * followed in mode 6 by the encrypted kPin and the PDA key, 35 bytes in all.
     */
    private void prepareStartConnection(CommandPrepareCallback callback) {
        // Uses the serial number and system code from the advertisement, since no start-connection
        // reply exists yet; after an interrupt even a success comes back as 39678, which fails
        // preparation.
        int error = resolveAuthError(peripheral.getSerialNumber(), peripheral.getSystemCode());
        if (error == 39677) {
            logWarning("prepareStartConnectionCommand", "System code not available from advertisement, can't use fully encrypted mode");
            sessionContext.encryptionMode = 4;
            sessionContext.kPin = null;
        } else if (error != 0) {
            safeNotifyPrepare(callback, error, null);
            return;
        }

        if (sessionContext.encryptionMode == 6) {
            sessionContext.kPin = TrFrameworkDatabase.getSharedInstance().getKPin();
            if (sessionContext.kPin == null || sessionContext.kPin.length != 16) {
                logWarning("prepareStartConnectionCommand", "KPin is not 16 bytes, can't use fully encrypted mode");
                sessionContext.encryptionMode = 4;
                sessionContext.kPin = null;
            }

            // resolveAuthError stored the PDA key just above from the matching cookie.
            if (sessionContext.pdaEncryptionKey.length != 18) {
                logWarning("prepareStartConnectionCommand", "PDA Encryption key is not 18 bytes, can't use fully encrypted mode");
                sessionContext.encryptionMode = 4;
                sessionContext.kPin = null;
            }

            if (sessionContext.encryptionMode == 6) {
                sessionContext.encryptedKPin = TrFrameworkDatabase.getSharedInstance().getEncryptedKPin();
                if (sessionContext.encryptedKPin == null || sessionContext.encryptedKPin.length != 16) {
                    logWarning("prepareStartConnectionCommand", "Encrypted KPin is not 16 bytes, can't use fully encrypted mode");
                    sessionContext.encryptionMode = 4;
                    sessionContext.kPin = null;
                }
            }
        }

        BrokerCommand command = new BrokerCommand(BrokerOpcode.StartConnection);
        command.writeUnsignedByte(sessionContext.encryptionMode);

        if (sessionContext.encryptionMode == 6) {
            if (loggingEnabled) {
                logDebug("prepareStartConnectionCommand", "Encrypted KPin: %s", ByteStrings.toHexString(sessionContext.encryptedKPin));
            }
            command.writeBytes(sessionContext.encryptedKPin);
            command.writeBytes(sessionContext.pdaEncryptionKey);
        }
        safeNotifyPrepare(callback, 0, command);
    }

    /**
     * Derives the key data once per connection, since the frame state is renewed on each connect.
     * The command is the derived data, four zero bytes and the signed tick adjustment.
     */
    private void prepareObtainKey(CommandPrepareCallback callback) {
        if (sessionContext.obtainKeyData == null) {
            int error = deriveObtainKeyData();
            if (error != 0) {
                safeNotifyPrepare(callback, error, null);
                return;
            }
        }

        BrokerCommand command = new BrokerCommand(BrokerOpcode.ObtainKey);
        command.writeBytes(sessionContext.obtainKeyData);
        command.writeBytes(new byte[]{0, 0, 0, 0});
        command.writeByte(sessionContext.clockTicksToAdjust);
        safeNotifyPrepare(callback, 0, command);
    }

    private int deriveObtainKeyData() {
        // Derived from the kPin, which the configuration reply has replaced by this point, the
        // challenge from the start-connection reply, and the pin.
        sessionContext.obtainKeyData = CipherUtil.deriveIv(sessionContext.kPin, sessionContext.challenge, sessionContext.pinCode);
        return applyErrorOverrides(0);
    }

    /**
     * Missing configuration data fails with 39435. When auth cookies are set, the key is resolved
     * again with the serial number and system code from the start-connection reply, which
     * refreshes the PDA key appended to the command.
     */
    private void prepareSendConfiguration(CommandPrepareCallback callback) {
        byte[] configuration = TrFrameworkDatabase.getSharedInstance().getCookieData(1);
        BrokerCommand command = null;
        int error;
        if (configuration == null) {
            error = 39435;
        } else {
            if (sessionContext.authCookies != null) {
                int authError = resolveAuthError(sessionSummary.serialNumber, sessionSummary.systemCode);
                if (authError != 0) {
                    safeNotifyPrepare(callback, authError, null);
                    return;
                }
            }
            command = new BrokerCommand(BrokerOpcode.SendConfiguration);
            command.writeBytes(configuration);
            command.writeBytes(sessionContext.pdaEncryptionKey);
            error = 0;
        }
        safeNotifyPrepare(callback, error, command);
    }

    private void prepareSendIdentity(CommandPrepareCallback callback) {
        // Cookie data slot 0 holds the identity; prepareSendConfiguration reads slot 1.
        byte[] identity = TrFrameworkDatabase.getSharedInstance().getCookieData(0);
        if (identity == null) {
            safeNotifyPrepare(callback, 39435, null);
            return;
        }
        BrokerCommand command = new BrokerCommand(BrokerOpcode.SendIdentity);
        command.writeBytes(identity);
        safeNotifyPrepare(callback, 0, command);
    }

    /**
     * A zero system code gives 39677, no cookies for the system code and serial number give 39443,
     * and no extractable key gives 39459; success stores the PDA key. Every result passes through
     * applyErrorOverrides, so after an interrupt even a success becomes 39678.
     */
    private int resolveAuthError(long serialNumber, long systemCode) {
        int error;
        if (systemCode == 0L) {
            error = 39677;
        } else {
            ArrayList<AccessCookie> credentials = TrFrameworkDatabase.getSharedInstance().getAuthenticationCookies(systemCode, serialNumber);
            if (credentials != null && credentials.size() != 0) {
                byte[] key = TrFrameworkDatabase.getSharedInstance().extractCookieKey(credentials);
                if (key == null) {
                    error = 39459;
                } else {
                    sessionContext.pdaEncryptionKey = key;
                    error = 0;
                }
            } else {
                error = 39443;
            }
        }
        return applyErrorOverrides(error);
    }

    /**
     * Needs at least 50 bytes. After the two-byte header come device type, hardware and firmware
     * version bytes, then the serial number (4 bytes) at 5, system code (4) at 9, status and
     * option flags (2 each) at 13 and 15, device time at 17, 11 info bytes at 23 and a 16-byte
     * challenge at 34, ending at 50.
     */
    private int parseStartConnectionReply(byte[] rxFrame) {
        if (rxFrame == null) {
            logDebug("parseStartConnectionReply", " ******** frame IS NULL!!! This is a developer error! ******** ");
            return applyErrorOverrides(39679);
        }
        if (rxFrame.length < 50) {
            // Response frame too short
            logDebug("parseStartConnectionReply", "Start connection reply too short: %d bytes", rxFrame.length);
            return applyErrorOverrides(39426);
        }

        sessionSummary.startConnectionReply = ByteArrays.copyOf(rxFrame);
        sessionSummary.encryptionMode = sessionContext.encryptionMode;
        sessionSummary.deviceType = (short) ByteReader.readUInt8(rxFrame, 2);
        sessionSummary.hardwareVersion = (short) ByteReader.readUInt8(rxFrame, 3);
        sessionSummary.firmwareVersion = (short) ByteReader.readUInt8(rxFrame, 4);
        sessionSummary.serialNumber = ByteReader.readUInt32(1, rxFrame, 5);
        sessionSummary.systemCode = ByteReader.readUInt32(1, rxFrame, 9);
        sessionSummary.statusFlags = ByteReader.readUInt16(1, rxFrame, 13);
        sessionSummary.optionFlags = ByteReader.readUInt16(1, rxFrame, 15);
        sessionSummary.deviceTime = ByteReader.readDateTime(rxFrame, 17);
        sessionSummary.deviceInfoBytes = ByteArrays.copyRange(rxFrame, 23, 11);

        logDebug("parseStartConnectionReply", "SerialNumber: %d, FWVersion: %d", sessionSummary.serialNumber, sessionSummary.firmwareVersion);

        // Firmware 4 and later replace the device time with the RTC time stored at offset 7 of the
        // info bytes.
        if (sessionSummary.firmwareVersion >= 4) {
            long logtime = ByteReader.readRtcTime(sessionSummary.deviceInfoBytes, 7);
            logDebug("parseStartConnectionReply", "\n\nOLD TIME: %s\n\nNEW TIME: %s\n\n", TimestampFormat.formatDefault(sessionSummary.deviceTime), TimestampFormat.formatDefault(logtime));
            sessionSummary.deviceTime = logtime;
        }

        // The challenge also seeds the IV that the frame cipher uses from the next frame on.
        sessionContext.challenge = ByteArrays.copyRange(rxFrame, 34, 16);
        sessionContext.iv = ByteArrays.copyOf(sessionContext.challenge);
        sessionSummary.phoneTime = System.currentTimeMillis();
        // Clears any cookie fetched for an earlier challenge, because downloadRtcCookie fetches
        // cookies against the current challenge.
        sessionContext.rtcCookie = null;
        sessionContext.rtcCookieTimestamp = 0L;
        calculateTicksToAdjust(sessionSummary.deviceTime);
        // Mode 6 switches encryption on here, so the start-connection exchange itself travels in
        // plain form and the identity command is the first encrypted one.
        if (sessionContext.encryptionMode == 6) {
            sessionContext.encryptionEnabled = true;
        }
        return applyErrorOverrides(0);
    }

    /**
     * Needs at least 6 bytes; the 4-byte kPin address at offset 2 selects the kPin from the
     * database, replacing any kPin chosen for mode 6.
     */
    private int parseSendConfigurationReply(byte[] rxFrame) {
        if (rxFrame == null) {
            logDebug("parseSendConfigurationReply", " ******** frame IS NULL!!! This is a developer error! ******** ");
            return applyErrorOverrides(39679);
        }
        if (rxFrame.length < 6) {
            // Response frame too short
            return applyErrorOverrides(39426);
        }
        // In mode 4 encryption is switched on here, so the identity and configuration commands go
        // out in plain form and the obtain-key command is the first encrypted one.
        if (sessionContext.encryptionMode == 4) {
            sessionContext.encryptionEnabled = true;
        }
        sessionContext.kPinAddress = ByteReader.readUInt32(1, rxFrame, 2);
        sessionContext.kPin = TrFrameworkDatabase.getSharedInstance().getKPinForAddress(sessionContext.kPinAddress);
        if (loggingEnabled) {
            logDebug("parseSendConfigurationReply", "kPinAddress: 0x%x", sessionContext.kPinAddress);
        }
        return applyErrorOverrides(0);
    }

    /**
     * The payload follows the two-byte header. Six or more payload bytes give a date-time at
     * offset 2, and a frame of at least 12 bytes also has an RTC time at offset 8 that takes
     * precedence. A 10-byte frame keeps the date-time; shorter frames leave 0.
     */
    private int parseObtainKeyExecute(byte[] rxFrame) {
        if (rxFrame == null) {
            logDebug("parseObtainKeyExecute", " ******** frame IS NULL!!! This is a developer error! ******** ");
            return applyErrorOverrides(39679);
        }

        sessionSummary.brokerReferenceTime = 0L;
        if ((rxFrame.length - 2) >= 6) {
            sessionSummary.brokerReferenceTime = ByteReader.readDateTime(rxFrame, 2);
            if ((rxFrame.length - 8) >= 4) {
                sessionSummary.brokerReferenceTime = ByteReader.readRtcTime(rxFrame, 8);
            }
        }
        logDebug("parseObtainKeyExecute", "Broker Reference Time: %s", TimestampFormat.formatDefault(sessionSummary.brokerReferenceTime));
        return applyErrorOverrides(0);
    }

    /**
     * Runs only when the frame state trusts key time. A tick is 1/16 minute, 3.75 seconds, so a
     * phone 5 minutes ahead gives 80 ticks, stored as 300 seconds in adjustedTicks. The result is
     * clamped to plus or minus 127 ticks, about 7.9 minutes, so it fits the signed byte sent with
     * obtain key.
     */
    private void calculateTicksToAdjust(long utcBox) {
        sessionSummary.adjustedTicks = 0.0;
        if (sessionContext.trustKeyTime) {
            long utcPhone = sessionSummary.phoneTime;
            double secondsDiff = (utcPhone - utcBox) / 1000.0;
            double minutesDiff = secondsDiff / 60.0;
            // 16 clock ticks per minute
            long ticksDiff = (long) (utcPhone / 1000.0 / 60.0 * 16.0) - (long) (utcBox / 1000.0 / 60.0 * 16.0);

            // The difference is taken between floored tick counts, so a 3-second gap that crosses
            // a tick boundary still counts as 1 tick.
            int ticks = (int) ticksDiff;
            if (ticks > 127) {
                ticks = 127;
            } else if (ticks < -127) {
                ticks = -127;
            }

            sessionSummary.adjustedTicks = ticks * 60.0F / 16.0F;
            sessionContext.clockTicksToAdjust = (byte) ticks;
            logDebug("calculateTicksToAdjust", "utcPhone: %s, utcBox: %s, secondsDiff %f, minutesDiff: %f, ticksDiff: %d",
                    UtcDates.formatUtcMillis(utcPhone), UtcDates.formatUtcMillis(utcBox), secondsDiff, minutesDiff, ticksDiff);
        }
        logDebug("calculateTicksToAdjust", "TrustKeyTime: %d, ClockTicksToAdjust: %d, self.sessionSummary.adjustedTicks %f",
                sessionContext.trustKeyTime ? 1 : 0, sessionContext.clockTicksToAdjust, sessionSummary.adjustedTicks);
    }

    // Frame encryption

    private byte[] decodeBrokerFrame(byte[] rxFrame) {
        byte[] brokerFrame;
        if (rxFrame != null) {
            // Drops the unused leading slot of the reassembly buffer before decryption.
            brokerFrame = ByteArrays.copyRange(rxFrame, 1, rxFrame.length - 1);
            if (brokerFrame != null) {
                if (loggingEnabled) {
                    logDebug("decryptFrame", "RX: %s", ByteStrings.toHexString(rxFrame));
                }
                if (sessionContext.encryptionEnabled) {
                    brokerFrame = decryptFrame(brokerFrame, true);
                }
            }
        } else {
            brokerFrame = null;
        }
        return brokerFrame;
    }

    /**
     * Frames pass through unchanged until a reply switches encryption on; after that the whole
     * frame goes through encryptFrame in broker-command form.
     */
    private byte[] prepareEncryptedFrame(byte[] unencryptedFrame) {
        if (!sessionContext.encryptionEnabled) {
            if (loggingEnabled) {
                logDebug("prepareEncryptedFrame", "Non-encrypted TX: %s", ByteStrings.toHexString(unencryptedFrame));
            }
            return unencryptedFrame;
        }
        if (loggingEnabled) {
            logDebug("prepareEncryptedFrame", "Pre-encrypted TX: %s", ByteStrings.toHexString(unencryptedFrame));
        }
        return encryptFrame(unencryptedFrame, true);
    }

    /**
     * Mode 4 decrypts by running the data through encryptFrame, with the command byte kept plain.
     * Otherwise the whole frame is deciphered with the masked kPin and the shared IV, and frames
     * of 0 or 1 byte come back unchanged.
     */
    private byte[] decryptFrame(byte[] data, boolean isbrokerCommand) {
        if (data == null) {
            return null;
        }

        if (sessionContext.encryptionMode == 4) {
            return encryptFrame(data, isbrokerCommand);
        }

        if (data.length <= 1)
            return data;

        byte returnArray[] = new byte[data.length];

        // The 16-byte key is the kPin XORed byte by byte with the fixed Latin-1 mask, so the kPin
        // must hold at least 16 bytes.
        byte tempKey[] = ByteArrays.copyOf(sessionContext.kPin);
        byte encryptionMask[] = CodecUtil.toLatin1Bytes("Enc Key1Enc Key2");
        for (int i = 0; i < 16; i++) {
            tempKey[i] ^= encryptionMask[i];
        }

        byte decryptionKey[] = new byte[16];
        ByteReader.copyBytes(tempKey, 0, decryptionKey, 0, 16);

        byte payload[] = new byte[data.length];
        ByteReader.copyBytes(data, 0, payload, 0, payload.length);

        String iv = CodecUtil.toHex(sessionContext.iv);
        // sessionContext.iv, seeded from the challenge, is passed as the IV for frames in both
        // directions; the log compares it before and after the call.
        byte decryptedData[] = CipherUtil.decryptFeedback(decryptionKey, sessionContext.iv, payload, payload.length);
        if (loggingEnabled) {
            logDebug("decryptFrame", "ivBefore: %s, ivAfter: %s, encrypted: %s, decrypted: %s", iv, CodecUtil.toHex(sessionContext.iv), CodecUtil.toHex(payload), CodecUtil.toHex(decryptedData));
        }

        ByteReader.copyBytes(decryptedData, 0, returnArray, 0, decryptedData.length);
        return returnArray;
    }

    private byte[] encryptFrame(byte[] data, boolean isbrokerCommand) {
        // Mode 6 enciphers the whole frame, command byte included; mode 4 keeps the command byte
        // plain and enciphers the rest. In mode 4 a frame of 0 or 1 byte is returned unchanged.
        if (sessionContext.encryptionMode == 6) {
            isbrokerCommand = false;
        }

        if (isbrokerCommand && data.length <= 1)
            return data;

        byte returnArray[] = new byte[data.length];
        byte payload[];

        int dataOffset;
        byte encryptedData[];

        // The command byte of a broker command stays in plain text
        if (isbrokerCommand) {
            returnArray[0] = data[0];
        }

        // Encrypt packet with KPIN
        byte tempKey[] = ByteArrays.copyOf(sessionContext.kPin);
        byte encryptionMask[] = CodecUtil.toLatin1Bytes("Enc Key1Enc Key2");
        for (int i = 0; i < 16; i++) {
            tempKey[i] ^= encryptionMask[i];
        }

        byte encryptionKey[] = new byte[16];
        ByteReader.copyBytes(tempKey, 0, encryptionKey, 0, 16);

        // dataOffset puts the enciphered payload back after the plain command byte, or at 0 when
        // the whole frame was enciphered.
        if (isbrokerCommand) {
            payload = new byte[data.length - 1];
            ByteReader.copyBytes(data, 1, payload, 0, payload.length);
            dataOffset = 1;
        } else {
            payload = new byte[data.length];
            ByteReader.copyBytes(data, 0, payload, 0, payload.length);
            dataOffset = 0;
        }

        String iv = CodecUtil.toHex(sessionContext.iv);
        encryptedData = CipherUtil.encryptFeedback(encryptionKey, sessionContext.iv, payload, payload.length);
        if (loggingEnabled) {
            logDebug("encryptFrame", "ivBefore: %s, ivAfter: %s, plain: %s, encrypted: %s", iv, CodecUtil.toHex(sessionContext.iv), CodecUtil.toHex(payload), CodecUtil.toHex(encryptedData));
        }

        ByteReader.copyBytes(encryptedData, 0, returnArray, dataOffset, encryptedData.length);
        return returnArray;
    }

    // Frame transport

    private void sendCommand(BrokerCommand command, final StatusCallback callback) {
        // Reduces a reply to its status; the reply bytes are dropped.
        sendBrokerCommand(command, new FrameResponseCallback() {
            @Override
            public void onResponse(int error, byte[] data) {
                safeNotifyStatus(callback, error);
            }
        });
    }

    /**
     * A null command fails with 39679, and a second command while one awaits its reply fails with
     * 39462, both before metrics are touched. The command in flight is recorded for reply
     * checking, and the frame is encrypted once encryption is on. A transport failure maps to
     * 39428; a received reply is decoded and checked.
     */
    private void sendBrokerCommand(BrokerCommand command, final FrameResponseCallback callback) {
        if (command == null) {
            logDebug("sendBrokerCommand", " ******** COMMAND IS NULL!!! This is a developer error! ******** ");
            safeNotifyResponse(callback, 39679, null);
            return;
        }

        // Only one command may be outstanding at a time
        if (brokerResponseDelegate != null) {
            safeNotifyResponse(callback, 39462, null);
            return;
        }

        sessionSummary.metrics.commandStarted();
        sessionContext.currentCommand = command;
        int commandCode = command.commandId;
        // CloseConnection does not overwrite lastCommand, so the summary keeps the last command of
        // the actual operation, which checkSendIdentityError reads.
        if (commandCode != BrokerOpcode.CloseConnection.code) {
            sessionSummary.lastCommand = commandCode;
        }

        sendBrokerFrame(prepareEncryptedFrame(command.toByteArray()), new BrokerResponseCallback() {
            @Override
            public void onBrokerResponse(FrameworkError error, byte[] data) {
                if (error != null) {
                    sessionSummary.metrics.commandFinished();
                    safeNotifyResponse(callback, 39428, null);
                } else {
                    handleBrokerResponse(data, new FrameParseCallback() {
                        @Override
                        public void onParsed(int error, byte[] data) {
                            sessionSummary.metrics.commandFinished();
                            safeNotifyResponse(callback, error, data);
                        }
                    });
                }
            }
        });
    }

    /**
     * Decryption and the status check happen together; the parse callback gets the status and the
     * decrypted bytes.
     */
    private void handleBrokerResponse(byte[] rxFrame, FrameParseCallback callback) {
        byte[] decryptedResponse = decodeBrokerFrame(rxFrame);
        safeNotifyParse(callback, checkBrokerResponse(decryptedResponse), decryptedResponse);
    }

    private void sendBrokerFrame(byte[] frame, BrokerResponseCallback callback) {
        // The response delegate is set before transmission starts, so a reply that arrives is
        // routed to this command's callback.
        brokerResponseDelegate = callback;
        // The receive watchdog below is armed as soon as this returns, while the message-timeout
        // write may still be pending.
        handleStartupFrame(frame);

        // Kick receive watchdog
        startReceiveWatchdog();
    }

    /**
     * Resends cut packets from the copy kept in txFrame, so that copy holds the frame as sent,
     * after encryption.
     */
    private void handleStartupFrame(byte[] frame) {
        // Cancel missing packet timer
        cancelMissingPacketTimer();

        // Assemble tx frame
        txFrame = ByteArrays.copyOf(frame);

        setMessageTimeout(new VoidCallback() {
            @Override
            public void onDone() {
                // Start packet transmission
                sendNextBytes(false, 0);
            }
        });
    }

    /**
     * Writes the database's message timeout to the rx status characteristic once per connection,
     * before the first packets; a timeout of 0 or less skips the write. The write's outcome is not
     * checked, and packet transmission goes on regardless.
     */
    private void setMessageTimeout(final VoidCallback callback) {
        if (interrupted) {
            logDebug("setMessageTimeout", "Session has been interrupted, aborting connection");
            endSession();
            return;
        }
        int timeout = TrFrameworkDatabase.getSharedInstance().getBtleMessageTimeout();
        if (timeout > 0 && !sessionContext.messageTimeoutSent) {
            byte[] data = new byte[2];
            ByteReader.writeUInt16(0, data, 0, timeout);
            String hex = CodecUtil.toHex(data);
            FrameworkLogger.logDebug(DeviceSession.class, "setMessageTimeout", "Sending Message Timeout: " + timeout + ", data: " + hex);
            peripheral.writeCharacteristic(rxStatusCharacteristic, data, sessionSummary.settings.receiveTimeout, new CharacteristicListener() {
                @Override
                public void onCharacteristic(BasePacket r, BluetoothGattCharacteristic c, GattResult error) {
                    sessionContext.messageTimeoutSent = true;
                    safeNotifyVoid(callback);
                }
            });
        } else {
            safeNotifyVoid(callback);
        }
    }

    /**
     * Wraps raw bytes in a HostCommand and records a HostCommand entry with the result. On success
     * it strips the two-byte reply header before passing the payload on; a successful status with
     * no data is reported as 39441.
     */
    void sendHostCommand(byte[] command, final BrokerResponseCallback callback) {
        BrokerCommand hostCommand = new BrokerCommand(BrokerOpcode.HostCommand);
        hostCommand.writeBytes(command);
        sendBrokerCommand(hostCommand, new FrameResponseCallback() {
            @Override
            public void onResponse(int error, byte[] data) {
                finishHostCommand(error);
                if (error == 0) {
                    if (data != null) {
                        byte[] resp = new byte[data.length - 2];
                        ByteReader.copyBytes(data, 2, resp, 0, resp.length);
                        safeNotifyBrokerResponse(callback, null, resp);
                        return;
                    }
                    error = 39441;
                }
                FrameworkError fe = FrameworkError.fromUnderlyingCode(error);
                safeNotifyBrokerResponse(callback, fe, null);
            }
        });
    }

    /**
     * Carries a parsed version, or null, together with a status code, for the version reads.
     */
    private interface ResultCallback {
        void onResult(ProtocolVersion protocolVersion, int error);
    }

    /**
     * Status plus the bytes read, used by the memory reads after readMemoryComplete has checked
     * the length.
     */
    private interface FrameCallback {
        void onFrame(int error, byte[] data);
    }

    private interface RequestCallback {
        void onRequestResult(DeviceRecord deviceInfo, int error);
    }

    interface VoidCallback {
        void onDone();
    }

    /**
     * A step that runs after authentication; in doBrokerSession the status passed to the callback
     * ends the session with that code.
     */
    interface SessionOperation {
        void run(DeviceSession session, StatusCallback callback);
    }

    private interface FrameParseCallback {
        void onParsed(int error, byte[] result);
    }

    private interface CommandPrepareCallback {
        void onPrepared(int error, BrokerCommand c);
    }

    private interface FrameResponseCallback {
        void onResponse(int error, byte[] data);
    }

    interface StatusCallback {
        void onStatus(int error);
    }

    interface InterruptCallback {
        void onInterrupted(DeviceSession session);
    }

    interface ErrorCallback {
        void onError(FrameworkError error);
    }

    interface DeviceResultCallback {
        void onDeviceResult(DeviceRecord device, FrameworkError error);
    }

    interface DeviceActionCallback {
        void onDeviceAction(AccessDevice device, FrameworkError error);
    }

    /**
     * Receives either a FrameworkError or a reply payload; the transport layer and sendHostCommand
     * both report through it.
     */
    interface BrokerResponseCallback {
        void onBrokerResponse(FrameworkError error, byte[] data);
    }

    /**
     * Fired once per session end, with the summary that notifySessionEnded finished and recorded.
     */
    interface SessionEndedCallback {
        void onSessionEnded(DeviceSession session, SessionData sessionData);
    }

    interface SessionAuthenticatedCallback {
        void onAuthenticated(DeviceSession session);
    }

    interface SessionStartedCallback {
        void onStarted(DeviceSession session);
    }
}
