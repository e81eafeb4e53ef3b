/*
 * Holds the parameters for one scan. RSSI thresholds, timing values, permission filtering and
 * logging mode are copied from the shared database at construction, and the field initializers
 * remain only when no database instance exists. Instances come only from create(), since the
 * constructor is private. Public getters expose the values, while the timing fields and the start
 * and stop callbacks are package-private so code in the same package can reach them directly.
 */
package com.brivono.fs.trframework;

import android.bluetooth.le.ScanSettings;

import java.util.ArrayList;

public final class ScanConfig
{
    /**
     * Receives a single device; the same type serves both the found and the lost callbacks.
     */
    public interface DeviceCallback { void onDevice(AccessDevice device); }
    /**
     * Both filter types share one signature and also receive the config itself, so a filter can
     * consult values such as the RSSI thresholds.
     */
    public interface RejectFilter { boolean accepts(ScanConfig config, AccessDevice device); }
    public interface AcceptFilter { boolean accepts(ScanConfig config, AccessDevice device); }

    public interface ScanListener
    {
        void onStarted();

        void onComplete(boolean stopped, FrameworkError error);

        void onDevicesFound(ArrayList<AccessDevice> devices);

        void onFailure();
    }

    /**
     * Also the value logLevel keeps when no database is available.
     */
    public static final ScopeMode DEFAULT_LOG_LEVEL = ScopeMode.Off;

    /**
     * Package-private, unlike its neighbours; the literal -120 survives only when
     * getSharedInstance returns null.
     */
    int rssiMin = -120;
    private int rssiMax = -130;

    private float filterRatio = 0.75f;
    private float timeout = 10;
    private float updateFrequency = 1;
    private float scanRestartWatchdog = 6f;
    private float rssiNear = -60;
    private float intentToOpenTime = 1;

    private boolean filterByPermission = true;
    private String pinCode = null;
    private boolean useLollipopScanning = true;
    private boolean active = false;

    private DeviceCallback onFound;
    private DeviceCallback onLost;
    private RejectFilter rejectFilter;
    private AcceptFilter acceptFilter;

    private ScanSettings settings = null;
    /**
     * Package-private and 0 when no database exists; startTime and stopTime below also start at 0,
     * and nothing in this class assigns them.
     */
    long reportInterval = 0;
    long startTime;
    long stopTime;
    private ScopeMode logLevel = DEFAULT_LOG_LEVEL;

    private ScanListener listener;
    private TimeoutCallback timeoutCallback;
    private ResetCallback resetCallback;
    StartCallback startCallback;
    StopCallback stopCallback;

    /**
     * Package-private hook interfaces. StartCallback and StopCallback are held in package-private
     * fields, while the reset and timeout hooks are read through final getters.
     */
    interface StartCallback
    {
        void onStart();
    }

    interface StopCallback
    {
        void onStop();
    }

    interface ResetCallback
    {
        void onReset();
    }

    interface TimeoutCallback
    {
        void onTimeout();
    }

    /**
     * Database getters map onto fields with different names. For example, rssiMin comes from
     * getDefaultRssiFilterLevel and reportInterval (seconds) from getNoDeviceOnScanSyncDelay.
     */
    private ScanConfig() {
        // May return null, in which case every field keeps its initializer value.
        TrFrameworkDatabase db = TrFrameworkDatabase.getSharedInstance();

        if(db != null) {
            this.rssiMin = db.getDefaultRssiFilterLevel();
            this.rssiMax = db.getDefaultRssiOutOfRangeFilterLevel();

            this.filterRatio = db.getDefaultRssiAvgParam();
            this.timeout = db.getDefaultOutOfRangeTimeout();
            this.updateFrequency = db.getDefaultUpdateFrequency();
            this.scanRestartWatchdog = db.getDefaultScanRestartWatchdog();
            this.rssiNear = db.getDefaultIntentToOpenRssi();
            this.intentToOpenTime = db.getDefaultIntentToOpenTime();

            this.filterByPermission = db.isFilterByPermission();
            this.useLollipopScanning = db.useLollipopScanning();

            this.logLevel = db.getBeaconLoggingMode();

            this.reportInterval = db.getNoDeviceOnScanSyncDelay();
        }
    }

    /**
     * Each call reads the database afresh; primitive values are copied, so later database changes
     * do not reach an existing config.
     */
    public static ScanConfig create(){
        return new ScanConfig();
    }

    final ResetCallback getResetCallback()
    {
        return resetCallback;
    }

    final TimeoutCallback getTimeoutCallback()
    {
        return timeoutCallback;
    }

    /**
     * Off unless a database was present at construction, in which case it is whatever
     * getBeaconLoggingMode returned.
     */
    public ScopeMode getLogLevel()
    {
        return logLevel;
    }

    public final ScanListener getListener()
    {
        return listener;
    }

    public final DeviceCallback getOnFound()
    {
        return onFound;
    }

    public final DeviceCallback getOnLost()
    {
        return onLost;
    }

    public final RejectFilter getRejectFilter()
    {
        return rejectFilter;
    }

    public final AcceptFilter getAcceptFilter()
    {
        return acceptFilter;
    }

    public final float getUpdateFrequency()
    {
        return updateFrequency;
    }

    public final boolean isFilterByPermission()
    {
        return filterByPermission;
    }

    public final float getRssiNear()
    {
        return rssiNear;
    }

    public final float getIntentToOpenTime()
    {
        return intentToOpenTime;
    }

    public final float getTimeout()
    {
        return timeout;
    }

    public final String getPinCode() { return pinCode; }

    public final float getFilterRatio()
    {
        return filterRatio;
    }

    public final int getRssiMin()
    {
        return rssiMin;
    }

    public final int getRssiMax()
    {
        return rssiMax;
    }

    public boolean isActive(){ return active; }

    public final float getScanRestartWatchdog() {
        return scanRestartWatchdog;
    }

    public ScanSettings getSettings() {
        return settings;
    }

    public final boolean useLollipopScanning()
    {
        return useLollipopScanning;
    }

    /**
     * This is the only setter in this class. Pin code, settings, filters and found/lost
     * callbacks stay null, and active stays false.
     */
    public final void setListener(ScanListener listener)
    {
        this.listener = listener;
    }
}
