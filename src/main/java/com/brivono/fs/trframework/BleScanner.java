/*
 * Android Bluetooth LE scanning: each advertisement is passed through a packet factory and a list
 * of deciders, and the peripherals that get through are reported. startScan stores the factory,
 * deciders and callback in fields. It then starts either a BluetoothLeScanner scan or the
 * adapter's legacy startLeScan. Both platform callbacks feed handleAdvertisement, which drops
 * everything unless the scanning flag is set. activeScanner records which path was started, so
 * stopScan stops the matching callback. ignoredPeripherals is only read or written under its own
 * lock.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Runs one Bluetooth LE scan at a time. Each advertisement becomes a packet from the factory and
 * goes through the deciders in order; the first decision other than Discover wins. A peripheral
 * ignored forever is skipped until it is forgotten or the ignore list is cleared. Without
 * Lollipop scanning (setUseLollipopScanning(false)) the adapter's legacy scan is used.
 */
class BleScanner {

    /**
     * Receives each packet that no decider ignored, along with this scanner as registrar.
     */
    interface FoundCallback {
        void onPeripheralFound(BleScanner registrar, BasePacket peripheral);
    }

    private final Context context;
    /**
     * Holds the addresses from BluetoothDevice.getAddress that a decider marked IgnoreForever.
     */
    private final HashSet<String> ignoredPeripherals = new HashSet<String>();
    /**
     * Only read in startScan, so a change takes effect on the next scan.
     */
    private boolean useLollipopScanning = true;
    /**
     * Gates handleAdvertisement; it is cleared by stopScan, onScanFailed or a startScan that
     * throws.
     */
    private boolean scanning;
    private DeviceFactory factory;
    private ArrayList<DiscoveryDecider> deciders;
    private FoundCallback foundCallback;
    /**
     * Set only when a Lollipop scan is started; stopScan uses it to choose which stop call to
     * make.
     */
    private BluetoothLeScanner activeScanner;

    BleScanner(Context context) {
        this.context = context;
    }

    void setUseLollipopScanning(boolean useLollipopScanning) {
        this.useLollipopScanning = useLollipopScanning;
    }

    boolean isScanning() {
        return scanning;
    }

    void clearIgnoredPeripherals() {
        synchronized (ignoredPeripherals) {
            ignoredPeripherals.clear();
        }
    }

    /**
     * An address that is not in the set is left as it is.
     */
    void forgetPeripheral(String address) {
        synchronized (ignoredPeripherals) {
            ignoredPeripherals.remove(address);
        }
    }

    /**
     * A running scan is stopped first. Null settings mean a low-latency scan; a null filter
     * reports every advertisement.
     */
    @SuppressWarnings("deprecation")
    void startScan(DeviceFactory factory, UUID[] serviceFilter, ScanSettings settings, ArrayList<DiscoveryDecider> deciders, FoundCallback foundCallback) {
        // The previous scan is stopped before its factory, deciders and callback are replaced.
        stopScan();
        // These fields are stored even when there is no adapter; scanning then stays false, so
        // they are never used.
        this.factory = factory;
        this.deciders = deciders;
        this.foundCallback = foundCallback;
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return;
        }
        try {
            if (useLollipopScanning) {
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner == null) {
                    return;
                }
                List<ScanFilter> filters = null;
                // One filter is built per UUID, and the platform reports a result that matches any
                // of them: {A, B} gives advertisements carrying A or B.
                if (serviceFilter != null) {
                    filters = new ArrayList<ScanFilter>();
                    for (UUID uuid : serviceFilter) {
                        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
                    }
                }
                if (settings == null) {
                    settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                }
                // Both fields are set before startScan, because results may arrive at once and
                // stopScan needs activeScanner.
                activeScanner = scanner;
                scanning = true;
                scanner.startScan(filters, settings, scanCallback);
            } else {
                // On the legacy path the scanning flag is the boolean that startLeScan returns.
                scanning = adapter.startLeScan(serviceFilter, leScanCallback);
            }
        } catch (Exception ex) {
            // With the flag cleared, stray results from the failed start are dropped.
            scanning = false;
            FrameworkLogger.logErrorThrowable(BleScanner.class, "startScan", ex);
        }
    }

    @SuppressWarnings("deprecation")
    void stopScan() {
        // With no scan running, nothing is stopped, even if activeScanner is still set.
        if (!scanning) {
            return;
        }
        // The flag is cleared before the platform stop, so results delivered while stopping are
        // ignored.
        scanning = false;
        try {
            if (activeScanner != null) {
                activeScanner.stopScan(scanCallback);
                activeScanner = null;
            } else {
                BluetoothAdapter adapter = getAdapter();
                if (adapter != null) {
                    adapter.stopLeScan(leScanCallback);
                }
            }
        } catch (Exception ex) {
            FrameworkLogger.logErrorThrowable(BleScanner.class, "stopScan", ex);
        }
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    private void handleAdvertisement(BluetoothDevice device, int rssi, byte[] data) {
        if (!scanning || device == null) {
            return;
        }
        String address = device.getAddress();
        // The lock covers only the lookup, not the factory or decider calls.
        synchronized (ignoredPeripherals) {
            if (ignoredPeripherals.contains(address)) {
                return;
            }
        }
        BasePacket packet = factory.create(device, rssi, data);
        // When the factory returns null, the advertisement is dropped without asking the deciders,
        // and the address is not ignored.
        if (packet == null) {
            return;
        }
        // Example: with deciders [A gives Discover, B gives IgnoreOnce], nothing is reported, and
        // the next advertisement from that address is checked again. If B gave IgnoreForever,
        // later advertisements would stop at the set lookup. An empty list reports every packet.
        for (DiscoveryDecider decider : deciders) {
            DiscoveryDecider.DiscoveryDecision decision = decider.decide(packet);
            if (decision == DiscoveryDecider.DiscoveryDecision.IgnoreForever) {
                synchronized (ignoredPeripherals) {
                    ignoredPeripherals.add(address);
                }
                return;
            }
            if (decision == DiscoveryDecider.DiscoveryDecision.IgnoreOnce) {
                return;
            }
        }
        // Runs on the thread that delivered the scan result; anything it throws is caught and
        // logged by the callback wrappers.
        foundCallback.onPeripheralFound(this, packet);
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {
                // Without a scan record the factory gets null data.
                handleAdvertisement(result.getDevice(), result.getRssi(), result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
            } catch (Exception ex) {
                FrameworkLogger.logErrorThrowable(BleScanner.class, "onScanResult", ex);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Each batch result goes through onScanResult, so one that throws does not stop the
            // rest.
            for (ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Later results are ignored and isScanning reports false.
            scanning = false;
            FrameworkLogger.logInfo(BleScanner.class, "onScanFailed", "Scan failed with error " + errorCode);
        }
    };

    @SuppressWarnings("deprecation")
    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                handleAdvertisement(device, rssi, scanRecord);
            } catch (Exception ex) {
                FrameworkLogger.logErrorThrowable(BleScanner.class, "onLeScan", ex);
            }
        }
    };
}
