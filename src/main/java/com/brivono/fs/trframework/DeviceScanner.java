/*
 * Runs Bluetooth LE discovery for one ScanConfig at a time and reports nearby access devices to
 * that request's callbacks. startDiscovery copies the request's settings into fields, clears the
 * per-scan stores, and starts a scan plus three named timers: a repeating update timer, a one-shot
 * scan restart timer and a one-shot no-device-found timer. Scan results go through the RSSI and
 * broker filters, and then handlePeripheralFound merges each beacon into deviceStore by serial
 * number; session RSSI polls take the same path. Each update tick hides stale or weak devices,
 * expands the rest into one entry per stored cookie, starts quick connects and posts the list to
 * the listener. The update, restart and poll callbacks check activeRequest first, so once
 * stopDiscovery clears it, work still delivered by timers and sessions ends there.
 */
package com.brivono.fs.trframework;

import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

/**
 * Acts as the ConnectionRequestListener it hands to DeviceSession when requesting quick connects
 * and quick auths, so session readiness and session endings are handled here.
 */
class DeviceScanner implements ConnectionRequestListener
{
    private final Context context;
    /**
     * The one BleScanner used for the whole lifetime of this object: every scan start and stop,
     * and the peripheral ignore lists, go through it.
     */
    private final BleScanner scannerWrapper;
    /**
     * Keyed by serial number as a long. Devices that time out or fall below the RSSI filter stay
     * here; the update tick only leaves them out of what it broadcasts.
     */
    private final LongSparseArray<AccessDevice> deviceStore = new LongSparseArray<AccessDevice>();
    /**
     * Caches hasAuthCookie per device serial. It is cleared on startDiscovery,
     * refreshNearbyDevices and reloadCredentialsFromDb, so a database change is only seen after
     * one of those calls.
     */
    private final LongSparseArray<Boolean> authCache = new LongSparseArray<Boolean>();
    /**
     * Caches hasSystemAuthCookie per system code, and is cleared at the same points as authCache.
     */
    private final LongSparseArray<Boolean> systemAuthCache = new LongSparseArray<Boolean>();
    /**
     * Null when no discovery is running. It stays set while paused, which is how resumeDiscovery
     * knows there is something to resume.
     */
    private ScanConfig activeRequest;
    /**
     * Must be non-null for processQuickConnects to request any session.
     */
    private ConnectionSettings brokerOptions;
    /**
     * Period of the discovery update timer, and the poll interval handed to sessions in
     * onSessionReady.
     */
    private long updateIntervalMs = 1000;
    /**
     * Delay before a scheduled scan restart, in milliseconds, taken from the request's scan
     * restart watchdog.
     */
    private long restartDelayMs = 500;
    /**
     * In seconds, because it is compared with AccessDevice.getElapsedSeconds.
     */
    private float staleDeviceTimeout = 10.0f;
    /**
     * Taken from getRssiMax and applied to the average RSSI on each update tick. New beacons are
     * gated separately by getRssiMin in handlePeripheralFound and RssiPeripheralFilter.
     */
    private int rssiFilter = -120;
    /**
     * Read by BrokerPeripheralFilter: when true, a beacon lacking either cookie check is ignored
     * permanently.
     */
    private boolean requireAuth;
    /**
     * Reset to 0 when the update timer starts, so the too-often check in the first tick always
     * passes.
     */
    private long lastDiscoveryUpdateTime = 0;
    /**
     * Time of the last list published by the update tick. A device updated after it counts as a
     * change.
     */
    private long lastUpdateTime;
    /**
     * Size of the last list published by the update tick. Any change in the count forces a new
     * publish.
     */
    private long lastDeviceCount;
    /**
     * Set on every executeScan. The restart logic measures the elapsed time from it.
     */
    private long lastScanStartTime = 0;
    private long lastBeaconTime = 0;
    private boolean quickConnectEnabled = false;
    /**
     * In seconds; startNoDeviceFoundTimer multiplies it by 1000.
     */
    private long noDeviceFoundTimeout = 0;
    /**
     * Start of the 30 second window in which executeScan counts scan starts.
     */
    private long scanCheckStartTime = 0;
    /**
     * Number of scan starts in the current window. Reaching 5 makes executeScan refuse to scan.
     */
    private int scanCheckCount = 0;
    private ScopeMode beaconLogging = ScopeMode.Off;
    private boolean beaconLoggingEnabled = false;
    /**
     * A fresh random id for each startDiscovery, written on every logged beacon so sightings can
     * be grouped by scan.
     */
    private String scanId = "";
    private String sdkVersion = "";
    private String osVersion = "";
    private String osPlatform = "";
    /**
     * Gates logDebug and logError. logMessage always writes.
     */
    private static boolean loggingEnabled;
    /**
     * Passed as the scan's service filter only when the request reports isActive.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000FEA7-0000-1000-8000-00805F9B34FB");
    /**
     * Holds serial numbers, not display names: a session that ends with a non-connection error
     * adds its device's serial here, and shouldQuickConnect and shouldQuickAuth then skip that
     * device.
     */
    private final ArrayList<String> ignoredDeviceNames = new ArrayList<String>();
    // Beacons already written to the beacon log during this scan
    private final HashSet<String> loggedBeaconNames = new HashSet<String>();

    /**
     * Only stores the context and creates the scanner. No scan or timer runs until startDiscovery.
     */
    DeviceScanner(Context context) {
        this.context = context;
        this.scannerWrapper = new BleScanner(context);
    }

    /**
     * Stops radio work but keeps activeRequest, deviceStore and the caches, so resumeDiscovery can
     * carry on with the same request. The no-device-found timer is not cancelled here.
     */
    void pauseDiscovery() {
        DeviceScanner.logMessage("pauseDiscovery", "Pausing discovery");
        if (this.activeRequest != null) {
            // Sessions are reset before the scan stops, so no poll keeps feeding devices in while
            // paused.
            this.disconnectAllSessions();
            this.cancelDiscoveryUpdateTimer();
            this.cancelScanRestartTimer();
            this.scannerWrapper.stopScan();
            this.notifyDiscoveryPaused(this.activeRequest);
        }
    }

    /**
     * Re-checks every stored device against the current cookies after the credential database
     * changes. A device that no longer passes both hasAuthCookie and hasSystemAuthCookie is
     * removed, its peripheral is forgotten by the scanner, and any session in authentication with
     * it is interrupted.
     */
    void reloadCredentialsFromDb() {
        try {
            if (this.activeRequest != null) {
                boolean isPeripheralStateChanged = false;
                // The caches are cleared first so the two cookie checks below query the database
                // again instead of returning stale answers.
                this.authCache.clear();
                this.systemAuthCache.clear();
                // Clears the scanner's ignored peripherals, so beacons that BrokerPeripheralFilter
                // rejected permanently for missing cookies are decided again with the new
                // credentials.
                this.scannerWrapper.clearIgnoredPeripherals();
                ArrayList<Long> devicesToRemove = new ArrayList<Long>();
                for (int i = 0; i < this.deviceStore.size(); ++i) {
                    AccessDevice device = this.deviceStore.valueAt(i);
                    // The condition reads as: skip when the device is null, or when both cookie
                    // checks pass. This removal runs whether or not requireAuth is set.
                    if (device == null || this.hasAuthCookie(device.getSerialNumberAsLong(), device.brokerSystemCode) && this.hasSystemAuthCookie(device.brokerSystemCode)) continue;
                    devicesToRemove.add(device.getSerialNumberAsLong());
                    if (device.getPeripheral() != null) {
                        this.scannerWrapper.forgetPeripheral(device.getPeripheral().getAddress());
                    }
                    this.closeAuthenticatedSessions(device.getSerialNumber());
                    isPeripheralStateChanged = true;
                }
                // Removal is deferred to this second loop because removing inside the index loop
                // above would shift the remaining indices and skip entries.
                for (Long deviceId : devicesToRemove) {
                    this.deviceStore.remove(deviceId);
                }
                if (isPeripheralStateChanged) {
                    // A null list is turned into an empty one by notifyNearbyDeviceListChanged, so
                    // the listener sees an empty result until the next update tick republishes the
                    // devices that remain.
                    this.notifyNearbyDeviceListChanged(this.activeRequest, null);
                }
            }
        }
        catch (Exception ex) {
            DeviceScanner.logError("reloadCredentialsFromDb", ex);
        }
    }

    @Override
    public void onSessionReady(final DeviceSession session) {
		// Asks the session to poll its peripheral at updateIntervalMs. Each poll result is merged
		// like a beacon, but with isScanResult false, so it does not update lastBeaconTime.
		session.preparePeripheral(this.context, this.updateIntervalMs,
				new DeviceCallback() {
			@Override
			public void onDevice(BasePacket packet) {
				// The poll can outlive discovery; once stopDiscovery has cleared the request, the
				// session is reset and the result is dropped.
				if (DeviceScanner.this.activeRequest == null) {
					DeviceScanner.logDebug("rssiPolling.tick",
							"No active discovery, ignore RSSI poll result");
					session.resetPeripheral();
					return;
				}
				BasePacket.LinkState connectionState = packet.getLinkState(DeviceScanner.this.context);
				DeviceScanner.logDebug("rssiPolling.tick",
						"Device: " + packet.getName() + ", connection state: " + connectionState);
				DeviceScanner.this.handlePeripheralFound(
						(TrackerBeaconPacket)packet, false);
			}
		});
	}

    /**
     * Puts a device back into the store with a fresh timestamp, and lifts any quick-connect block
     * on its serial that an earlier failed session left in ignoredDeviceNames.
     */
    void resetDevice(AccessDevice device) {
        device.touch();
        this.deviceStore.put(device.getSerialNumberAsLong(), device);
        this.ignoredDeviceNames.remove(device.getSerialNumber());
    }

    /**
     * Reverses pauseDiscovery for the same request. Re-adding the devices of open sessions before
     * scanning lets connected devices show up in the next tick without waiting for an
     * advertisement.
     */
    void resumeDiscovery() {
        DeviceScanner.logMessage("resumeDiscovery", "Resuming discovery");
        if (this.activeRequest != null) {
            this.refreshSessionDevices();
            this.executeScan("resumeDiscovery");
            this.startDiscoveryUpdateTimer();
            this.notifyDiscoveryResumed(this.activeRequest);
            this.scheduleDefaultScanRestart();
        }
    }

    /**
     * Starts or replaces discovery. Preconditions are a valid token in the database and a usable
     * Bluetooth state; failing either reports a stopping error to the new request and leaves any
     * current discovery untouched.
     */
    void startDiscovery(ScanConfig request, ConnectionSettings brokerSessionOptions) {
        if (!TrFrameworkDatabase.getSharedInstance().hasValidKpinToken()) {
            FrameworkError err = new FrameworkError(ErrorCode.TRFrameworkErrorApiNotInitialized);
            this.notifyDiscoveryError(request, true, err);
            return;
        }
        FrameworkError bluetoothError = FrameworkError.checkBluetooth(this.context);
        if (bluetoothError != null) {
            this.notifyDiscoveryError(request, true, bluetoothError);
            return;
        }
        // A different request already running is told it was cancelled. Passing the same request
        // again just reinitialises it without an error.
        if (this.activeRequest != null && this.activeRequest != request) {
            FrameworkError error = new FrameworkError(ErrorCode.TRFrameworkErrorDiscoveryCancelled);
            this.notifyDiscoveryError(this.activeRequest, true, error);
        }
        this.activeRequest = request;
        this.brokerOptions = brokerSessionOptions;
        // Seconds to milliseconds: an update frequency of 1.5 gives a 1500 ms update interval.
        this.updateIntervalMs = (long)(request.getUpdateFrequency() * 1000.0f);
        // Also seconds to milliseconds: a watchdog of 5.0 gives a 5000 ms restart delay.
        this.restartDelayMs = (long)(this.activeRequest.getScanRestartWatchdog() * 1000.0f);
        this.staleDeviceTimeout = this.activeRequest.getTimeout();
        this.rssiFilter = this.activeRequest.getRssiMax();
        this.quickConnectEnabled = TrFrameworkDatabase.getSharedInstance().hasBitFlagSetRaw();
        this.noDeviceFoundTimeout = this.activeRequest.reportInterval;
        this.beaconLogging = this.activeRequest.getLogLevel();
        this.beaconLoggingEnabled = FrameworkController.isFeatureEnabled(Feature.BeaconLogging);
        // A new scanId for each start, so beacons logged under different discoveries are kept
        // apart.
        this.scanId = CodecUtil.randomUuid();
        this.sdkVersion = "3.1.0.200";
        this.osVersion = PhoneInfo.getOsVersion();
        this.osPlatform = PhoneInfo.getOsPlatform();
        // Devices, cookie caches and quick-connect blocks from an earlier discovery are cleared so
        // nothing from it leaks into this one.
        this.deviceStore.clear();
        this.authCache.clear();
        this.systemAuthCache.clear();
        this.ignoredDeviceNames.clear();
        this.requireAuth = this.activeRequest.isFilterByPermission();
        this.activeRequest.startTime = System.currentTimeMillis();
        // The First beacon logging mode starts over for each discovery.
        this.loggedBeaconNames.clear();
        this.scannerWrapper.setUseLollipopScanning(this.activeRequest.useLollipopScanning());
        DeviceScanner.logMessage("startDiscovery", String.format(Locale.US, "Scan Started, OutOfRangeTimeout: %f, UpdateFrequency: %f, RSSI Filter: %d, RSSI Avg Param: %f, ScanId: %s, BeaconLoggingMode: %s", Float.valueOf(request.getTimeout()), Float.valueOf(request.getUpdateFrequency()), Integer.valueOf(request.getRssiMin()), Float.valueOf(request.getFilterRatio()), this.scanId, this.beaconLogging));
        // Order matters: session devices are merged first, the scan and update timer start next,
        // listeners hear onStarted, and only then are the restart and no-device-found timers
        // armed.
        this.refreshSessionDevices();
        this.executeScan("startDiscovery");
        this.startDiscoveryUpdateTimer();
        this.notifyDiscoveryStarted(this.activeRequest);
        this.scheduleDefaultScanRestart();
        this.startNoDeviceFoundTimer();
    }

    @Override
    public void onSessionEnded(DeviceSession session, SessionData response) {
        session.resetPeripheral();
        FrameworkError error = FrameworkError.fromSessionData(response);
        if (error != null) {
            AccessDevice device = session.getDeviceHandle();
            if (device != null) {
                switch (error.getErrorCode()) {
                    // For link-level errors, the device is dropped from the store; its next valid
                    // beacon adds it back as a new device.
                    case TRFrameworkErrorBTLEDisconnected:
                    case TRFrameworkErrorDeviceCommunicationFailure:
                    case TRFrameworkErrorDeviceConnectionFailure: {
                        String brokerSerial = device.getSerialNumber();
                        FrameworkLogger.logInfo(DeviceScanner.class, "handleSessionEnded", "Session ended with bluetooth error for broker: " + brokerSerial);
                        this.deviceStore.remove(device.getSerialNumberAsLong());
                        break;
                    }
                    // For any other error, the serial is blocked from quick connect and quick auth
                    // until resetDevice, an interrupt completed by closeAuthenticatedSessions, or
                    // a new startDiscovery removes it.
                    default: {
                        String brokerSerial = device.getSerialNumber();
                        if (brokerSerial == null) break;
                        this.ignoredDeviceNames.add(brokerSerial);
                    }
                }
            }
        }
    }

    /**
     * Forgets every device and cookie answer and publishes an empty list. Scanning and timers go
     * on, so devices reappear as beacons arrive.
     */
    void refreshNearbyDevices() {
        this.deviceStore.clear();
        this.authCache.clear();
        this.systemAuthCache.clear();
        if (this.activeRequest != null) {
            this.notifyNearbyDeviceListChanged(this.activeRequest, null);
        }
    }

    /**
     * Safe to call with no active request: the timers and scan are still stopped, and
     * notifyDiscoveryEnded ignores a null request.
     */
    void stopDiscovery() {
        DeviceScanner.logMessage("stopDiscovery", "Stopping discovery");
        this.disconnectAllSessions();
        this.cancelDiscoveryUpdateTimer();
        this.cancelScanRestartTimer();
        this.cancelNoDeviceFoundTimer();
        if (this.activeRequest != null) {
            // stopTime is set only for a request that was running.
            this.activeRequest.stopTime = System.currentTimeMillis();
        }
        ScanConfig completedRequest = this.activeRequest;
        // activeRequest is cleared before the scan stops, so timer and poll callbacks that still
        // arrive see no discovery and return.
        this.activeRequest = null;
        this.scannerWrapper.stopScan();
        this.notifyDiscoveryEnded(completedRequest);
    }

    /**
     * Starts one scan pass for the active request, or refuses when too many starts have fallen
     * into the current 30 second window. method is only used in the log.
     */
    private void executeScan(String method) {
        UUID[] serviceFilter = null;
        ArrayList<DiscoveryDecider> decisionFilters = new ArrayList<DiscoveryDecider>();
        if (this.activeRequest != null) {
            // The RSSI filter captures getRssiMin when the scan starts, so a later change to the
            // request only applies from the next scan.
            decisionFilters.add(new RssiPeripheralFilter(this.activeRequest));
        }
        decisionFilters.add(new BrokerPeripheralFilter());
        this.lastScanStartTime = System.currentTimeMillis();
        DeviceScanner.logDebug("executeScan", "Start Scanning Now from: " + method);
        ScanSettings scanSettings = null;
        if (this.activeRequest != null) {
            // Without isActive, no service filter is passed, and the broker filter alone decides
            // which packets are kept.
            serviceFilter = this.activeRequest.isActive() ? new UUID[]{SERVICE_UUID} : null;
            scanSettings = this.activeRequest.getSettings();
            this.activeRequest.startTime = this.lastScanStartTime;
        }
        // Count scan starts within a 30 second window to detect system scan throttling
        if (this.scanCheckCount == 0 || System.currentTimeMillis() - this.scanCheckStartTime >= 30000) {
            this.scanCheckStartTime = System.currentTimeMillis();
            this.scanCheckCount = 1;
        } else {
            ++this.scanCheckCount;
        }
        DeviceScanner.logDebug("executeScan", "ScanCheckCount: " + this.scanCheckCount + ", ScanCheckStartTime: " + TimestampFormat.formatLocalIso(this.scanCheckStartTime));
        // Example: the window opens at t=0 and the fifth start comes at t=12000. The delay is
        // 30000 - 12000 + 1000 = 19000 ms, so the forced restart lands just after the window ends,
        // and that call then opens a new window with a count of 1.
        if (this.scanCheckCount >= 5) {
            DeviceScanner.logDebug("executeScan", "WARNING - System is not scanning!!!");
            long restartDiscoveryIn = 30000 - (System.currentTimeMillis() - this.scanCheckStartTime) + 1000;
            FrameworkError error = new FrameworkError(ErrorCode.TRFrameworkErrorScanningTooFrequently);
            error.setRecoverySuggestion("Scanning too frequently, scan will automatically resume in " + restartDiscoveryIn + " milliseconds.");
            this.notifyDiscoveryError(this.activeRequest, false, error);
            // Forced, because the usual rule of skipping while the scanner reports it is scanning
            // must not block this recovery restart.
            this.kickScanRestartTimer(restartDiscoveryIn, true);
            return;
        }
        // Each found peripheral is handled as a scan result, so it updates lastBeaconTime and can
        // be logged as a beacon sighting.
        this.scannerWrapper.startScan(new TrackerPacketFactory(), serviceFilter, scanSettings, decisionFilters, new BleScanner.FoundCallback(){

            @Override
            public void onPeripheralFound(BleScanner registrar, BasePacket peripheral) {
                DeviceScanner.this.handlePeripheralFound((TrackerBeaconPacket)peripheral, true);
            }
        });
    }

    /**
     * Arms the named one-shot restart timer. An unforced kick is skipped while the scanner is
     * scanning, and any kick is skipped once discovery has stopped.
     */
    private void kickScanRestartTimer(long time, boolean force) {
        if (!force && this.scannerWrapper.isScanning()) {
            return;
        }
        if (this.activeRequest == null) {
            DeviceScanner.logDebug("kickScanRestartTimer", "Scan has been stopped, do not kick scan timer.");
            return;
        }
        // The start times are captured so the callback can log how far the actual firing drifted
        // from the requested delay.
        final long desiredFireTimeMs = time;
        final long initialMillis = System.currentTimeMillis();
        final long initialNanos = System.nanoTime();
        DeviceScanner.logDebug("kickScanRestartTimer", "Kicking scan restart timer to fire in: " + time + " millis.");
		ScheduledTimer.schedule("TRDeviceScanner.ScanRestartTimerId",
				time, null,
				new ScheduledTimer.Listener() {
			@Override
			public void onTimer(ScheduledTimer t, Object context) {
				long truncatedElapsedTimeMs = System.currentTimeMillis() - initialMillis;
				DeviceScanner.logDebug("kickScanRestartTimer.onTimer",
						"Timer fired in " + truncatedElapsedTimeMs +
						" millis. Delta from desired fire time: "
						+ (desiredFireTimeMs - truncatedElapsedTimeMs) +
						" millis., nanoDiff: "
						+ (System.nanoTime() - initialNanos));
				// The restart itself re-checks activeRequest, because discovery may stop while the
				// timer is pending.
				DeviceScanner.this.restartScan();
			}
		});
    }

    private void cancelScanRestartTimer() {
        ScheduledTimer.cancel("TRDeviceScanner.ScanRestartTimerId");
    }

    /**
     * Stops the scan and either gives up on a Bluetooth error, waits out the throttle window, or
     * starts a fresh scan. Exceptions are logged, not thrown, because this runs from a timer.
     */
    private void restartScan() {
        try {
            if (this.activeRequest == null) {
                DeviceScanner.logDebug("restartScan", "Scan has been stopped, do not restart it.");
                return;
            }
            // The scan is stopped before the checks, so a restart that is postponed still leaves
            // the radio idle until the rescheduled attempt.
            this.scannerWrapper.stopScan();
            FrameworkError bluetoothError = FrameworkError.checkBluetooth(this.context);
            if (bluetoothError != null) {
                DeviceScanner.logDebug("restartScan", "Bluetooth error, stopping scan");
                this.notifyDiscoveryError(this.activeRequest, true, bluetoothError);
                this.stopDiscovery();
                return;
            }
            if (this.isScanningTooOften()) {
                // The wait is recomputed from the last start rather than taking the full delay
                // again.
                long restartDiscoveryIn = this.computeRestartDelay();
                this.scheduleScanRestart(restartDiscoveryIn);
                return;
            }
            this.executeScan("restartScan");
        }
        catch (Exception ex) {
            DeviceScanner.logError("restartScan", ex);
        }
    }

    /**
     * Returns restartDelayMs minus the time since the last scan start on Android N and later; on
     * older versions, or before any scan, it returns the full delay. Example: a 10000 ms delay and
     * a scan that started 4000 ms ago give 6000 ms.
     */
    private long computeRestartDelay() {
        long timeSinceLastScanStart = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && this.lastScanStartTime != 0) {
            timeSinceLastScanStart = System.currentTimeMillis() - this.lastScanStartTime;
        }
        long restartDiscoveryIn = this.restartDelayMs - timeSinceLastScanStart;
        return restartDiscoveryIn;
    }

    /**
     * True only on Android N and later, and only when the last scan started less than 6000 ms ago.
     * The time since the last beacon is computed for the log only.
     */
    private boolean isScanningTooOften() {
        boolean scanningTooOften = false;
        long timeSinceLastStartScan = 0;
        long timeSinceLastBeacon = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (this.lastScanStartTime != 0) {
                timeSinceLastStartScan = System.currentTimeMillis() - this.lastScanStartTime;
                if (timeSinceLastStartScan < 6000) {
                    DeviceScanner.logDebug("executeScan", " ****** WARNING! We might be scanning too often!!! ****** ");
                    scanningTooOften = true;
                }
            }
            if (this.lastBeaconTime != 0) {
                timeSinceLastBeacon = System.currentTimeMillis() - this.lastBeaconTime;
            }
        }
        DeviceScanner.logDebug("isScanningTooOften", scanningTooOften + ", timeSinceLastStartScan: " + timeSinceLastStartScan + ", timeSinceLastBeacon: " + timeSinceLastBeacon);
        return scanningTooOften;
    }

    /**
     * Always an unforced kick, so it has no effect while the scanner is scanning.
     */
    private void scheduleScanRestart(long restartScanDelay) {
        this.kickScanRestartTimer(restartScanDelay, false);
    }

    /**
     * Called after each accepted or partial beacon and on start and resume, so the restart timer
     * is re-armed whenever the scanner has stopped.
     */
    private void scheduleDefaultScanRestart() {
        this.scheduleScanRestart(this.restartDelayMs);
    }

    /**
     * Any earlier update timer is cancelled first, so a restart or resume never leaves two
     * repeating timers running.
     */
    private void startDiscoveryUpdateTimer() {
        this.cancelDiscoveryUpdateTimer();
        this.lastDiscoveryUpdateTime = 0;
        new ScheduledTimer("TRDeviceScanner.DiscoveryUpdateTimerId", this.updateIntervalMs, true, null, new ScheduledTimer.Listener(){

            @Override
            public void onTimer(ScheduledTimer t, Object context) {
                DeviceScanner.this.handleDiscoveryUpdateTimer();
            }
        }).start();
    }

	/**
	 * Runs once per update interval and decides what the listener should see. It is synchronized
	 * on this, so overlapping ticks run one at a time. A Bluetooth failure here stops the whole
	 * discovery.
	 */
	private synchronized void handleDiscoveryUpdateTimer() {
        try {
            long timeSinceLastFireMs = System.currentTimeMillis() - this.lastDiscoveryUpdateTime;
            // Guards against a tick arriving sooner than updateIntervalMs after the last one.
            if (timeSinceLastFireMs < this.updateIntervalMs) {
                DeviceScanner.logDebug("handleDiscoveryUpdateTimer", "Discovery update timer is firing too often! Frequency is " + this.updateIntervalMs + ", and time since last fire was " + timeSinceLastFireMs);
                return;
            }
            if (this.activeRequest == null) {
                return;
            }
            DeviceScanner.logDebug("handleDiscoveryUpdateTimer", "Time: " + UtcDates.formatLocalMillis(System.currentTimeMillis()));
            FrameworkError bluetoothError = FrameworkError.checkBluetooth(this.context);
            if (bluetoothError != null) {
                DeviceScanner.logDebug("handleDiscoveryUpdateTimer", "Bluetooth error, stopping scan");
                this.notifyDiscoveryError(this.activeRequest, true, bluetoothError);
                this.stopDiscovery();
                return;
            }
            StringBuilder statLines = new StringBuilder();
            statLines.append("\n\n ***** Discovery Update Timer ***** ");
            statLines.append(String.format(Locale.US, "\n Last Update: %s ", UtcDates.formatLocalMillis(this.lastUpdateTime)));
            ArrayList<AccessDevice> devicesToBroadcast = new ArrayList<AccessDevice>();
            boolean anythingChanged = false;
            for (int i = 0; i < this.deviceStore.size(); ++i) {
                AccessDevice device = this.deviceStore.valueAt(i);
                // Seconds since the device's last update, compared below with staleDeviceTimeout.
                float timeSinceUpdate = device.getElapsedSeconds();
                BasePacket.LinkState peripheralState = BasePacket.LinkState.Disconnected;
                if (device.getPeripheral() != null) {
                    peripheralState = device.getPeripheral().getLinkState(this.context);
                }
                // A device only times out while its link is disconnected. Example: with a 10.0 s
                // timeout, a disconnected device last seen 12.5 s ago is hidden, but the same
                // device with a live session stays listed.
                boolean isTimedOut = peripheralState == BasePacket.LinkState.Disconnected && timeSinceUpdate > this.staleDeviceTimeout;
                // Strictly below: with a filter of -80, an average of -80 is kept and -81 is
                // hidden.
                boolean isRssiFiltered = device.getAverageRssiOrMin() < this.rssiFilter;
                statLines.append(String.format(Locale.US, "\n %s, rssi: %d, %s, timeSinceUpdate: %.2f, outOfRange: %d, rssiBelowThreshold: %d, DoorOpen: %d, DoorUnlocked: %d, PrivacyBolt: %d, RTC Reset Required: %d", device.getSerialNumber(), Integer.valueOf(device.getAverageRssiOrMin()), peripheralState.toString(), Float.valueOf(timeSinceUpdate), isTimedOut ? 1 : 0, isRssiFiltered ? 1 : 0, device.isDoorOpen() ? 1 : 0, device.isDoorUnlocked() ? 1 : 0, device.isDeadbolt() ? 1 : 0, device.isRtcReset() ? 1 : 0));
                if (!(isTimedOut || isRssiFiltered)) {
                    devicesToBroadcast.add(device);
                }
                // A hidden device stays in deviceStore, so it marks a change on every tick for as
                // long as it stays hidden.
                if (isTimedOut || isRssiFiltered || device.getLastUpdatedOrZero() > this.lastUpdateTime) {
                    anythingChanged = true;
                }
            }
            // This catches a device that disappeared from the list without any other change being
            // noticed.
            if (this.lastDeviceCount != devicesToBroadcast.size()) {
                DeviceScanner.logDebug("handleDiscoveryUpdateTimer", "Device count changed from last update, triggering notify to UI");
                anythingChanged = true;
            }
            DeviceScanner.logDebug("handleDiscoveryUpdateTimer", "\n\n" + statLines.append(String.format(Locale.US, "\n %sChanges since last update", anythingChanged ? "" : "No ")).toString() + "\n\n");
            if (anythingChanged) {
                // Both values are saved before notifying, so the next tick compares against what
                // was actually published.
                this.lastUpdateTime = System.currentTimeMillis();
                this.lastDeviceCount = devicesToBroadcast.size();
                this.notifyNearbyDeviceListChanged(this.activeRequest, devicesToBroadcast);
            }
        }
        catch (Exception ex) {
            DeviceScanner.logError("handleDiscoveryUpdateTimer", ex);
        }
    }

    private void cancelDiscoveryUpdateTimer() {
        ScheduledTimer.cancel("TRDeviceScanner.DiscoveryUpdateTimerId");
    }

    /**
     * Fires the request's onFound or onLost callbacks when the device reports entering or leaving
     * its intent region. The device is first expanded by cookies, so one region change can give
     * one callback per cookie.
     */
    private void processIntentRegions(AccessDevice device) {
        if (this.activeRequest != null) {
            ScanConfig.DeviceCallback found = this.activeRequest.getOnFound();
            boolean notifyDeviceFound = found != null && device.isDidEnterIntentRegion();
            ScanConfig.DeviceCallback lost = this.activeRequest.getOnLost();
            boolean notifyDeviceLost = lost != null && device.isDidExitIntentRegion();
            // Nothing is expanded unless at least one callback is set and its region flag is
            // raised.
            if (!notifyDeviceFound && !notifyDeviceLost) {
                return;
            }
            ArrayList<AccessDevice> filtered = new ArrayList<AccessDevice>();
            filtered.add(device);
            // With isFilterByPermission set, a device without cookies expands to nothing, and no
            // callback fires.
            ArrayList<AccessDevice> filteredWithCookies = this.expandDevicesWithCookies(this.activeRequest, filtered);
            if (filteredWithCookies != null) {
                for (AccessDevice expandedDevice : filteredWithCookies) {
                    if (notifyDeviceFound) {
                        if (DeviceScanner.loggingEnabled) {
                            DeviceScanner.logDebug("processIntentToOpen", "Device " + expandedDevice.getSerialNumber() + " entered intent region");
                        }
                        this.notifyDeviceEnteredIntentRegion(this.activeRequest, expandedDevice);
                    }
                    if (!notifyDeviceLost) continue;
                    if (DeviceScanner.loggingEnabled) {
                        DeviceScanner.logDebug("processIntentToOpen", "Device " + expandedDevice.getSerialNumber() + " left intent region");
                    }
                    this.notifyDeviceExitedIntentRegion(this.activeRequest, expandedDevice);
                }
            }
        }
    }

    /**
     * Resets every session known to DeviceSession, not only those started by quick connect here.
     */
    private void disconnectAllSessions() {
        ArrayList<DeviceSession> sessions = DeviceSession.getAllSessions();
        for (DeviceSession session : sessions) {
            session.resetPeripheral();
        }
    }

    /**
     * Interrupts sessions for one serial, matched without regard to case, but only those that are
     * not locked and are authenticating or authenticated. When an interrupt completes, that
     * serial's quick-connect block is lifted.
     */
    private void closeAuthenticatedSessions(String serialNum) {
        try {
            ArrayList<DeviceSession> sessions = DeviceSession.getAllSessions();
            for (DeviceSession peripheralSession : sessions) {
                final AccessDevice device = peripheralSession.getDeviceHandle();
                if (device == null || !device.getSerialNumber().equalsIgnoreCase(serialNum) || peripheralSession.isLocked() || peripheralSession.state != ConnectionState.Authenticating && peripheralSession.state != ConnectionState.Authenticated) continue;
                DeviceScanner.logDebug("interruptSession", "Interrupting session %s - %s", device.getSerialNumber(), device.getDeviceName());
                peripheralSession.interruptSession(new DeviceSession.InterruptCallback(){

                    @Override
                    public void onInterrupted(DeviceSession session) {
						DeviceScanner.logDebug("interruptSession", "Session interrupt done for %s - %s", device.getSerialNumber(), device.getDeviceName());
                        DeviceScanner.this.ignoredDeviceNames.remove(device.getSerialNumber());
                    }
                });
            }
        }
        catch (Exception ex) {
            DeviceScanner.logError("closeAllAuthenticatedSessions", ex);
        }
    }

    /**
     * The delay is noDeviceFoundTimeout seconds in milliseconds: a report interval of 15 gives
     * 15000 ms. Publishing a non-empty list or stopping discovery cancels it first.
     */
    private void startNoDeviceFoundTimer() {
        final DeviceScanner self = this;
        ScheduledTimer.schedule("Discovery_NoDeviceFoundTimer", this.noDeviceFoundTimeout * 1000, null, (t, context) -> self.onNoDeviceFoundTimer(t, context));
    }

    /**
     * Calls the request's stop callback directly on the timer's thread, not through
     * ThreadUtil.post.
     */
    private void onNoDeviceFoundTimer(ScheduledTimer t, Object context) {
        this.notifyNoDevicesFound(this.activeRequest);
    }

    private void cancelNoDeviceFoundTimer() {
        ScheduledTimer.cancel("Discovery_NoDeviceFoundTimer");
    }

    /**
     * Sorts the caller's list in place by RSSI, then expands it with cookies. The returned list is
     * a new one built by expandDevicesWithCookies.
     */
    private ArrayList<AccessDevice> sortAndExpandDevices(ScanConfig request, ArrayList<AccessDevice> devices) {
        Collections.sort(devices, AccessDevice.comparatorByRssi(false));
        devices = this.expandDevicesWithCookies(request, devices);
        return devices;
    }

    /**
     * Turns each scanned device into one entry per usable cookie. Example: a device with 2 serial
     * cookies and, with quick connect enabled, 1 system cookie gives 3 entries, each marked with
     * both setHasKdp(true) and setHasKop(true).
     */
    private ArrayList<AccessDevice> expandDevicesWithCookies(ScanConfig request, ArrayList<AccessDevice> devices) {
        ArrayList<AccessDevice> result = new ArrayList<AccessDevice>();
        for (AccessDevice device : devices) {
            ArrayList<AccessCookie> cookies = new ArrayList<AccessCookie>();
            boolean hasKdpCookie = false;
            boolean hasKopCookie = false;
            ArrayList<AccessCookie> kdpCookies = TrFrameworkDatabase.getSharedInstance().getSerialCookies(device.getSerialNumberAsLong());
            if (kdpCookies != null) {
                cookies.addAll(kdpCookies);
                if (kdpCookies.size() > 0) {
                    hasKdpCookie = true;
                }
            }
            // System cookies are only looked up when the database flag read at startDiscovery
            // enabled quick connect.
            if (this.quickConnectEnabled) {
                ArrayList<AccessCookie> kopCookies = TrFrameworkDatabase.getSharedInstance().getSystemCookies(device.brokerSystemCode);
                if (kopCookies != null) {
                    cookies.addAll(kopCookies);
                    if (kopCookies.size() > 0) {
                        hasKopCookie = true;
                    }
                }
            }
            if (cookies.size() > 0) {
                // One entry per cookie, each carrying the radio state of the scanned device
                for (AccessCookie cookie : cookies) {
                    // A new AccessDevice per cookie keeps the stored device unchanged; the copy
                    // takes its identity from the cookie and its signal data from the scanned
                    // device.
                    AccessDevice newDevice = new AccessDevice();
                    newDevice.updateFromRecord(device.getPeripheral(), cookie, request);
                    newDevice.copyRadioState(device);
                    newDevice.setHasKdp(hasKdpCookie);
                    newDevice.setHasKop(hasKopCookie);
                    result.add(newDevice);
                }
                continue;
            }
            // A device without cookies is dropped when isFilterByPermission is set. Otherwise it is
            // passed through unchanged.
            if (request.isFilterByPermission()) continue;
            result.add(device);
        }
        return result;
    }

    /**
     * Feeds the peripheral of every open session back through handlePeripheralFound as a non-scan
     * result, so connected devices enter the store even while they are not advertising.
     */
    private void refreshSessionDevices() {
        ArrayList<DeviceSession> sessions = DeviceSession.getAllSessions();
        for (DeviceSession session : sessions) {
            this.handlePeripheralFound(session.peripheral, false);
        }
    }

    /**
     * For each published device, the quick-connect check runs before quick auth, and a device that
     * passes it never reaches quick auth in the same pass. Each request gets its own copy() of
     * brokerOptions.
     */
    private void processQuickConnects(ArrayList<AccessDevice> filteredDevices) {
        if (this.brokerOptions != null) {
            for (AccessDevice device : filteredDevices) {
                if (this.shouldQuickConnect(device)) {
                    String pinCode = this.getPinCode();
                    // Without a pin code, the device is skipped, and it is not retried as a quick
                    // auth on this pass.
                    if (pinCode != null) {
                        ConnectionSettings options = this.brokerOptions.copy();
                        DeviceSession.requestAuthenticate(this, device, pinCode, options);
                        continue;
                    }
                    DeviceScanner.logDebug("processQuickConnectLogic", "Null pin code, cannot authenticate with %s - %s", device.getSerialNumber(), device.getDeviceName());
                    continue;
                }
                if (!this.shouldQuickAuth(device)) continue;
                ConnectionSettings options = this.brokerOptions.copy();
                DeviceSession.requestConnection(this, device, options);
            }
        } else {
            DeviceScanner.logDebug("processQuickLogic", "Broker session options are null, unable to perform quick connect or quick auth");
        }
    }

    /**
     * True only during discovery, for a serial not blocked by a failed session, and only when the
     * request's reject filter exists and accepts the device.
     */
    private boolean shouldQuickConnect(AccessDevice device) {
        if (this.activeRequest == null) {
            return false;
        }
        if (this.ignoredDeviceNames.contains(device.getSerialNumber())) {
            return false;
        }
        ScanConfig.RejectFilter rejectFilter = this.activeRequest.getRejectFilter();
        if (rejectFilter != null) {
            return rejectFilter.accepts(this.activeRequest, device);
        }
        return false;
    }

    /**
     * True only during discovery, for a serial not blocked by a failed session, and only when the
     * request's accept filter exists and accepts the device.
     */
    private boolean shouldQuickAuth(AccessDevice device) {
        if (this.activeRequest == null) {
            return false;
        }
        if (this.ignoredDeviceNames.contains(device.getSerialNumber())) {
            return false;
        }
        ScanConfig.AcceptFilter acceptFilter = this.activeRequest.getAcceptFilter();
        if (acceptFilter != null) {
            return acceptFilter.accepts(this.activeRequest, device);
        }
        return false;
    }

    /**
     * The pin code is the request's, and null when no discovery is running.
     */
    private String getPinCode() {
        ScanConfig request = this.activeRequest;
        return request != null ? request.getPinCode() : null;
    }

    /**
     * Caches the database answer per system code, so each system is queried once until the caches
     * are cleared.
     */
    private boolean hasSystemAuthCookie(long systemId) {
        Boolean result = this.systemAuthCache.get(systemId);
        if (result == null) {
            result = TrFrameworkDatabase.getSharedInstance().hasSystemAuthCookie(systemId);
            this.systemAuthCache.put(systemId, result);
        }
        return result;
    }

    /**
     * Caches per serial. The system-level lookup is only made when quick connect is enabled and
     * the serial lookup found nothing, and the combined answer is stored under the serial.
     */
    private boolean hasAuthCookie(long serialNum, long systemId) {
        Boolean result = this.authCache.get(serialNum);
        if (result == null) {
            boolean kdpCookieResult = TrFrameworkDatabase.getSharedInstance().hasCookieOfTypeAndSerial(52, serialNum);
            boolean kopCookieResult = false;
            if (this.quickConnectEnabled && !kdpCookieResult) {
                kopCookieResult = TrFrameworkDatabase.getSharedInstance().hasCookieOfTypeForSystem(51, systemId);
            }
            result = kdpCookieResult || kopCookieResult;
            this.authCache.put(serialNum, result);
        }
        return result;
    }

    /**
     * Posts onStarted to the public listener through ThreadUtil, then calls the internal start
     * callback directly, so the internal one may run before the listener.
     */
    private void notifyDiscoveryStarted(ScanConfig request) {
        if (request != null) {
            try {
                final ScanConfig.ScanListener listener = request.getListener();
                if (listener != null) {
                    ThreadUtil.post(new Runnable(){

                        @Override
                        public void run() {
                            try {
                                listener.onStarted();
                            }
                            catch (Exception ex) {
                                DeviceScanner.logError("notifyDiscoveryStarted.run", ex);
                            }
                        }
                    });
                }
                this.notifyInternalDiscoveryStarted(request);
            }
            catch (Exception ex) {
                DeviceScanner.logError("notifyDiscoveryStarted", ex);
            }
        }
    }

    /**
     * Runs on the caller's thread; an exception from the callback is logged and swallowed.
     */
    private void notifyInternalDiscoveryStarted(ScanConfig request) {
        try {
            final ScanConfig.StartCallback listener = request.startCallback;
            if (listener != null) {
                listener.onStart();
            }
        }
        catch (Exception ex) {
            DeviceScanner.logError("notifyInternalDiscoveryStarted", ex);
        }
    }

    /**
     * Posts onFound with one expanded device. An exception thrown by the listener is caught in the
     * posted task and logged.
     */
    private void notifyDeviceEnteredIntentRegion(ScanConfig request, final AccessDevice device) {
        if (request != null) {
            try {
                final ScanConfig.DeviceCallback listener = request.getOnFound();
                if (listener != null) {
                    ThreadUtil.post(new Runnable(){

                        @Override
                        public void run() {
                            try {
                                listener.onDevice(device);
                            }
                            catch (Exception ex) {
                                DeviceScanner.logError("notifyDeviceEnteredIntentRegion.run", ex);
                            }
                        }
                    });
                }
            }
            catch (Exception ex) {
                DeviceScanner.logError("notifyDeviceEnteredIntentRegion", ex);
            }
        }
    }

    /**
     * Posts onLost with one expanded device. An exception thrown by the listener is caught in the
     * posted task and logged.
     */
    private void notifyDeviceExitedIntentRegion(ScanConfig request, final AccessDevice device) {
        if (request != null) {
            try {
                final ScanConfig.DeviceCallback listener = request.getOnLost();
                if (listener != null) {
                    ThreadUtil.post(new Runnable(){

                        @Override
                        public void run() {
                            try {
                                listener.onDevice(device);
                            }
                            catch (Exception ex) {
                                DeviceScanner.logError("deviceExitedIntentRegion.run", ex);
                            }
                        }
                    });
                }
            }
            catch (Exception ex) {
                DeviceScanner.logError("deviceExitedIntentRegion", ex);
            }
        }
    }

    /**
     * Resuming is reported through the request's timeout callback, posted through ThreadUtil.
     */
    private void notifyDiscoveryResumed(final ScanConfig request) {
        if (request != null) {
            try {
                final ScanConfig.TimeoutCallback listener = request.getTimeoutCallback();
                if (listener != null) {
                    ThreadUtil.post(new Runnable(){

                        @Override
                        public void run() {
                            try {
                                listener.onTimeout();
                            }
                            catch (Exception ex) {
                                DeviceScanner.logError("notifyDiscoveryResumed.run", ex);
                            }
                        }
                    });
                }
            }
            catch (Exception ex) {
                DeviceScanner.logError("notifyDiscoveryResumed", ex);
            }
        }
    }

    /**
     * Builds the published list and starts quick connects from it. Both happen only when the
     * request has a listener. A null input is treated as empty.
     */
    private void notifyNearbyDeviceListChanged(ScanConfig request, ArrayList<AccessDevice> devices) {
        try {
            ArrayList<AccessDevice> filteredDevices;
            if (request != null) {
                final ScanConfig.ScanListener listener = request.getListener();
                if (listener != null) {
                    if (devices == null) {
                        devices = new ArrayList<AccessDevice>();
                    }
                    // Sorting and expansion happen on the calling thread; only delivery to the
                    // listener is posted.
                    filteredDevices = this.sortAndExpandDevices(request, devices);
                    final ArrayList<AccessDevice> listDevices = filteredDevices;
                    this.processQuickConnects(listDevices);
                    ThreadUtil.post(new Runnable(){

                        @Override
                        public void run() {
                            try {
                                listener.onDevicesFound(listDevices);
                            }
                            catch (Exception ex) {
                                DeviceScanner.logError("notifyNearbyDeviceListChanged.run", ex);
                            }
                        }
                    });
                }
            }
        }
        catch (Exception ex) {
            DeviceScanner.logError("notifyNearbyDeviceListChanged", ex);
        }
        finally {
            // Checks the list as passed in, before cookie expansion: any non-empty input cancels
            // the no-device-found timer, even if expansion or an exception leaves nothing to
            // publish.
            if (devices != null && devices.size() > 0) {
                this.cancelNoDeviceFoundTimer();
            }
        }
    }

    /**
     * Unlike the other notifiers, this one does not check for a null request before reading its
     * stop callback; any exception is logged.
     */
    private void notifyNoDevicesFound(ScanConfig request) {
        try {
            final ScanConfig.StopCallback listener = request.stopCallback;
            if (listener != null) {
                listener.onStop();
            }
        }
        catch (Exception ex) {
            DeviceScanner.logError("notifyNoDevicesFound", ex);
        }
    }

    /**
     * Pausing is reported through the request's reset callback, posted through ThreadUtil.
     */
    private void notifyDiscoveryPaused(final ScanConfig request) {
        if (request != null) {
            try {
                final ScanConfig.ResetCallback listener = request.getResetCallback();
                if (listener != null) {
                    ThreadUtil.post(new Runnable(){

                        @Override
                        public void run() {
                            try {
                                listener.onReset();
                            }
                            catch (Exception ex) {
                                DeviceScanner.logError("notifyDiscoveryPaused.run", ex);
                            }
                        }
                    });
                }
            }
            catch (Exception ex) {
                DeviceScanner.logError("notifyDiscoveryPaused", ex);
            }
        }
    }

    /**
     * The end of discovery is reported to the listener as onFailure, posted through ThreadUtil.
     */
    private void notifyDiscoveryEnded(final ScanConfig request) {
        if (request != null) {
            try {
                final ScanConfig.ScanListener listener = request.getListener();
                if (listener != null) {
                    ThreadUtil.post(new Runnable(){

                        @Override
                        public void run() {
                            try {
                                listener.onFailure();
                            }
                            catch (Exception ex) {
                                DeviceScanner.logError("notifyDiscoveryEnded.run", ex);
                            }
                        }
                    });
                }
            }
            catch (Exception ex) {
                DeviceScanner.logError("notifyDiscoveryEnded", ex);
            }
        }
    }

    /**
     * The error is logged through logMessage whether or not loggingEnabled is set. stopScan tells
     * the listener whether discovery has ended or will resume by itself.
     */
    private void notifyDiscoveryError(final ScanConfig request, final boolean stopScan, final FrameworkError error) {
        DeviceScanner.logMessage("notifyDiscoveryError", "Discovery Error: " + ByteStrings.toStringOrEmpty(error));
        if (request != null) {
            try {
                final ScanConfig.ScanListener listener = request.getListener();
                if (listener != null) {
                    ThreadUtil.post(new Runnable(){

                        @Override
                        public void run() {
                            try {
                                listener.onComplete(stopScan, error);
                            }
                            catch (Exception ex) {
                                DeviceScanner.logError("notifyDiscoveryError.run", ex);
                            }
                        }
                    });
                }
            }
            catch (Exception ex) {
                DeviceScanner.logError("notifyDiscoveryError", ex);
            }
        }
    }

    /**
     * Keyed by the packet name, and guarded by the set's own lock rather than this object's.
     */
    private boolean isLoggedBeacon(TrackerBeaconPacket packet) {
        synchronized (this.loggedBeaconNames) {
            return this.loggedBeaconNames.contains(packet.getName());
        }
    }

    private void addToLoggedBeacons(TrackerBeaconPacket packet) {
        synchronized (this.loggedBeaconNames) {
            this.loggedBeaconNames.add(packet.getName());
        }
    }

    /**
     * Writes a BeaconRecord only for real scan results, with the feature enabled and a mode other
     * than Off. In All mode every sighting is stored; in First mode only the first per name during
     * this discovery.
     */
    private void logDeviceSighting(TrackerBeaconPacket packet, boolean isScanResult) {
        if (this.beaconLoggingEnabled && isScanResult && this.beaconLogging != ScopeMode.Off && (this.beaconLogging == ScopeMode.All || this.beaconLogging == ScopeMode.First && !this.isLoggedBeacon(packet))) {
            this.addToLoggedBeacons(packet);
            BeaconRecord beacon = new BeaconRecord(packet);
            beacon.setScanId(this.scanId);
            beacon.setFrameworkVersion(this.sdkVersion);
            beacon.setOsVersion(this.osVersion);
            beacon.setOsPlatform(this.osPlatform);
            TrFrameworkDatabase.getSharedInstance().addBeacon(beacon);
        }
    }

	/**
	 * Merges one beacon into deviceStore. A new device needs a complete beacon and an RSSI at or
	 * above getRssiMin; a known device is updated whatever its RSSI or completeness.
	 */
	private void handlePeripheralFound(final TrackerBeaconPacket peripheral,
			boolean isScanResult) {
		if (isScanResult) {
			// Only scan results count as beacons for lastBeaconTime; session polls do not.
			this.lastBeaconTime = System.currentTimeMillis();
		}
		DeviceScanner.logDebug("handlePeripheralFound",
				"Got beacon from: " + peripheral.toString() +
				", background: " + TRAppLifecycleObserver.isInBackground() +
				", isLocked: " + TRAppLifecycleObserver.isDeviceLocked());
		boolean hasCompleteBeaconData = peripheral.isValid();
		AccessDevice device = this.deviceStore.get(peripheral.getSerialNumber());
		// A partial beacon cannot create a device, but it still re-arms the restart timer so
		// scanning picks up again.
		if (device == null && !hasCompleteBeaconData) {
			DeviceScanner.logMessage("handlePeripheralFound",
					"Received a partial beacon for device " + peripheral.getName() +
					", " + peripheral.getAddress());
			this.scheduleDefaultScanRestart();
			return;
		}
		boolean isNewDevice = false;
		if (device == null) {
			isNewDevice = true;
			device = new AccessDevice();
		}
		// With no active request, nothing is stored or reported.
		if (this.activeRequest != null) {
			int rssiFilter = this.activeRequest.getRssiMin();
			// Example: with a minimum of -90, a new device at -95 is ignored, while a known device
			// at -95 is still updated.
			if (isNewDevice && peripheral.getRssi() < rssiFilter) {
				DeviceScanner.logDebug("handlePeripheralFound",
						"New beacon from device " + device.getSerialNumber() +
						" not above RSSI threshold, ignoring");
			} else {
				device.updateFromRecord(peripheral, null, this.activeRequest);
				this.deviceStore.put(device.getSerialNumberAsLong(), device);
				this.scheduleDefaultScanRestart();
				// Region callbacks run after the store update, so the device they see is the
				// updated one.
				this.processIntentRegions(device);
			}
		}
	}

    /**
     * Logs only when loggingEnabled is set.
     */
    private static void logError(String method, Exception ex) {
        if (loggingEnabled) {
            FrameworkLogger.logErrorThrowable(DeviceScanner.class, method, ex);
        }
    }

    private static void logMessage(String method, String message, Object ... args) {
        // logFramework always formats, so without arguments a percent sign is escaped.
        FrameworkController.logFramework(DeviceScanner.class, method, args.length > 0 ? message : message.replace("%", "%%"), args);
    }

    /**
     * With no extra arguments, args is an empty array, not null. The message then skips
     * String.format, so a literal percent sign stays as it is.
     */
    private static void logDebug(String method, String message, Object ... args) {
        if (loggingEnabled) {
            if (args != null && args.length > 0) {
                message = String.format(Locale.US, message, args);
            }
            FrameworkLogger.logDebug(DeviceScanner.class, method, message);
        }
    }

    /**
     * Decides per packet before anything reaches this class. The test is strictly greater: with a
     * threshold of -90, a packet at -90 gives IgnoreOnce and one at -89 gives Discover.
     */
    private class RssiPeripheralFilter implements DiscoveryDecider {
        private int rssiThreshold;

        RssiPeripheralFilter(ScanConfig request) {
            this.rssiThreshold = request.getRssiMin();
        }

        @Override
        public DiscoveryDecider.DiscoveryDecision decide(BasePacket peripheral) {
            if (peripheral.getRssi() > this.rssiThreshold) {
                return DiscoveryDecider.DiscoveryDecision.Discover;
            }
            return DiscoveryDecider.DiscoveryDecision.IgnoreOnce;
        }
    }

    /**
     * Keeps only tracker beacons that carry the broker UUID. When requireAuth is set, it also
     * needs both the per-device and the per-system cookie checks to pass.
     */
    private class BrokerPeripheralFilter implements DiscoveryDecider
    {
        @Override
        public DiscoveryDecider.DiscoveryDecision decide(BasePacket peripheral)
        {
            if ( ! (peripheral instanceof TrackerBeaconPacket))
            {
                return DiscoveryDecider.DiscoveryDecision.IgnoreForever;
            }
            TrackerBeaconPacket beacon = (TrackerBeaconPacket)peripheral;
            if ( ! beacon.hasBrokerUuid())
            {
                if (loggingEnabled)
                {
                    DeviceScanner.logDebug("handlePeripheralFound", "Beacon from " + peripheral.getName() + " is not a valid broker.");
                }
                return DiscoveryDecider.DiscoveryDecision.IgnoreForever;
            }

            // The sighting is logged before the cookie checks, so beacons rejected below for
            // missing cookies still reach the beacon log.
            DeviceScanner.this.logDeviceSighting(beacon, true);
            boolean hasAuthCookie = DeviceScanner.this.hasAuthCookie(beacon.getSerialNumber(), beacon.getSystemCode());
            
            if (DeviceScanner.this.requireAuth)
            {
                if ( ! hasAuthCookie)
                {
                    DeviceScanner.logMessage("handlePeripheralFound", "Found no auth cookie for device " + peripheral.getName() + ", " + peripheral.getAddress());
                    // Rejected permanently; reloadCredentialsFromDb clears the scanner's ignored
                    // peripherals so this decision can be made again.
                    return DiscoveryDecider.DiscoveryDecision.IgnoreForever;
                }
                
                boolean hasSystemAuthCookie = DeviceScanner.this.hasSystemAuthCookie(beacon.getSystemCode());
                if ( ! hasSystemAuthCookie)
                {
                    DeviceScanner.logMessage("handlePeripheralFound", "Found no system auth cookie for device " + peripheral.getName() + ", " + peripheral.getAddress());
                    return DiscoveryDecider.DiscoveryDecision.IgnoreForever;
                    
                }
            }
            return DiscoveryDecider.DiscoveryDecision.Discover;
        }
    }
}
