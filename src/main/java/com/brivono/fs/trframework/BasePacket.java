/*
 * Holds one Bluetooth LE peripheral as seen in a scan: its address, RSSI and raw advertisement,
 * which is parsed into a local name, service UUID strings and manufacturer data handed to
 * subclasses through parseManufacturingData. The same object drives the GATT link: connect opens
 * it with a timeout, and GATT requests (service discovery, writes, notification setup, RSSI reads)
 * go through a FIFO queue in which only one request is in flight. Each overridden system GATT
 * callback reposts its work to a main-looper handler, which completes the current operation; that,
 * or the operation's own timeout, starts the next. When the link drops, all queued operations fail
 * before the link listener hears onResult.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * One advertising peripheral: the advertisement it was seen with, and the GATT link to it.
 * Every GATT callback is handed to the main looper, and GATT operations run one at a time, each
 * with its own timeout. Listeners get a null GattResult on success.
 */
class BasePacket {

    /**
     * Result of getLinkState; any state other than connected, connecting included, is reported as
     * Disconnected.
     */
    enum LinkState {
        Connected,
        Disconnected
    }

    /**
     * Standard Client Characteristic Configuration descriptor; writing its enable or disable value
     * tells the peripheral to start or stop notifications.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Null after the no-argument constructor, or after fromJson without an adapter or with an
     * invalid address; connect then fails at once.
     */
    private BluetoothDevice device;
    private String address;
    private int rssi;
    /**
     * The advertisement as a sequence of length-type-data structures; parseAdvertisement derives
     * name, serviceUuids and manufacturer data from it.
     */
    private byte[] rawPacket;
    /**
     * Null when the advertisement carries no local name.
     */
    private String name;
    // Service UUIDs as hex of their advertised (little-endian) bytes, so 0xFEA7 is "A7FE"
    private final ArrayList<String> serviceUuids = new ArrayList<String>();

    /**
     * Posts to the main looper; GATT callback work, queue steps, timeouts and RSSI ticks all run
     * through it, one after another.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null from a successful connectGatt until the disconnected callback or the connect
     * timeout closes it; operations started while it is null fail.
     */
    private BluetoothGatt gatt;
    /**
     * Cleared by linkClosed before onResult, so each connect reports its close at most once.
     */
    private DeviceCallbacks linkListener;
    /**
     * Pending only while a connection is being made; cleared when the link comes up or closes.
     */
    private Runnable connectTimeout;
    /**
     * Set by the services-discovered callback; null before that and after clearConnectionState.
     */
    private List<BluetoothGattService> services;
    /**
     * Waiting operations in FIFO order; currentOperation is the one in flight, and at most one is.
     */
    private final LinkedList<GattOperation> operations = new LinkedList<GattOperation>();
    private GattOperation currentOperation;
    /**
     * One notification listener per characteristic UUID, so characteristics sharing a UUID share
     * one entry.
     */
    private final HashMap<UUID, CharacteristicListener> changeListeners = new HashMap<UUID, CharacteristicListener>();
    /**
     * The runnable polling RSSI now; once it is replaced or nulled, the old one stops at its next
     * tick.
     */
    private Runnable rssiPoll;

    /**
     * Leaves every field unset; fromJson can fill the packet in.
     */
    BasePacket() { }

    BasePacket(BluetoothDevice device, int rssi, byte[] rawPacket) {
        this.device = device;
        this.address = device != null ? device.getAddress() : null;
        this.rssi = rssi;
        this.rawPacket = rawPacket;
        // Parsed at once, so name and service UUIDs are ready as soon as the packet exists.
        parseAdvertisement();
    }

    /**
     * Reads every AD structure first (local name, service UUIDs, manufacturer data), then hands
     * the manufacturer data (empty when absent) to parseManufacturingData.
     */
    protected void parseAdvertisement() {
        name = null;
        serviceUuids.clear();
        // Stays empty without a 0xFF structure, so parseManufacturingData always receives a
        // non-null array.
        byte[] manufacturerData = new byte[0];
        byte[] data = rawPacket;
        int i = 0;
        // Each structure is one length byte, then that many bytes: a type byte and the data.
        // Example: bytes 03 03 A7 FE give length 3, type 0x03, data A7 FE, and the next structure
        // starts at 0 + 1 + 3 = 4.
        while (data != null && i < data.length) {
            int length = data[i] & 0xFF;
            // A zero length or a structure running past the buffer stops parsing, keeping what was
            // read so far.
            if (length == 0 || i + 1 + length > data.length) {
                break;
            }
            int type = data[i + 1] & 0xFF;
            int start = i + 2;
            int end = i + 1 + length;
            switch (type) {
                case 0x02:
                case 0x03:
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x07: {
                    // Per the Bluetooth AD types, 0x02/0x03 hold 16-bit UUIDs (2 bytes each),
                    // 0x04/0x05 32-bit ones (4 bytes) and 0x06/0x07 128-bit ones (16 bytes).
                    int size = type <= 0x03 ? 2 : (type <= 0x05 ? 4 : 16);
                    // Only whole UUIDs are taken; trailing bytes shorter than size are skipped, so
                    // type 0x03 with data A7 FE 0A yields one UUID.
                    for (int j = start; j + size <= end; j += size) {
                        serviceUuids.add(CodecUtil.toHexRange(data, j, size));
                    }
                    break;
                }
                case 0x08:
                case 0x09:
                    // A complete local name wins over a shortened one.
                    if (name == null || type == 0x09) {
                        name = new String(data, start, end - start, StandardCharsets.UTF_8);
                    }
                    break;
                case 0xFF:
                    // Only the last 0xFF structure is kept, including the company identifier bytes
                    // at its start.
                    manufacturerData = Arrays.copyOfRange(data, start, end);
                    break;
                default:
                    break;
            }
            i = end;
        }
        parseManufacturingData(manufacturerData);
    }

    /**
     * Hook for subclasses, called at the end of every parseAdvertisement; from the constructor it
     * runs before a subclass's own field initialisers have run.
     */
    protected void parseManufacturingData(byte[] data) { }

    /**
     * Case-insensitive match against the stored hex form, so a 16-bit UUID must be given in
     * advertised byte order.
     */
    boolean hasServiceUuid(String uuid) {
        for (String serviceUuid : serviceUuids) {
            if (serviceUuid.equalsIgnoreCase(uuid)) {
                return true;
            }
        }
        return false;
    }

    String getName() {
        return name;
    }

    String getAddress() {
        return address;
    }

    /**
     * The advertised RSSI, replaced by each successful polled read.
     */
    int getRssi() {
        return rssi;
    }

    byte[] getRawPacket() {
        // Returns the stored array itself; changing it changes this packet's bytes without
        // reparsing.
        return rawPacket;
    }

    /**
     * Stores only address, RSSI and raw advertisement; fromJson derives name and UUIDs again.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("address", address);
            json.put("rssi", rssi);
            json.put("rawPacket", CodecUtil.toHex(rawPacket));
        } catch (Exception ex) {
            FrameworkLogger.logErrorThrowable(BasePacket.class, "toJson", ex);
        }
        return json;
    }

    void fromJson(JSONObject json) {
        // A missing address gives null and a missing rssi gives 0.
        address = json.optString("address", null);
        rssi = json.optInt("rssi");
        rawPacket = CodecUtil.fromHex(json.optString("rawPacket", null));
        device = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // checkBluetoothAddress rejects null and malformed addresses, which leaves device null and
        // makes connect fail at once.
        if (adapter != null && BluetoothAdapter.checkBluetoothAddress(address)) {
            device = adapter.getRemoteDevice(address);
        }
        parseAdvertisement();
    }

    @Override
    public String toString() {
        return address + " - " + name;
    }

    // Link

    /**
     * Asks the system whether the device has a GATT connection.
     */
    LinkState getLinkState(Context context) {
        // Any exception, such as a missing permission, is logged and reported as Disconnected.
        try {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (device != null && manager != null && manager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
                return LinkState.Connected;
            }
        } catch (Exception ex) {
            FrameworkLogger.logErrorThrowable(BasePacket.class, "getLinkState", ex);
        }
        return LinkState.Disconnected;
    }

    /**
     * Opens the GATT link. listener.onDevice follows once connected, and listener.onResult when
     * the link drops or does not come up within timeoutMs.
     */
    void connect(Context context, long timeoutMs, DeviceCallbacks listener) {
        // Stored first so the posted connection callback and linkClosed can find it.
        linkListener = listener;
        // autoConnect false asks for a direct connection, and TRANSPORT_LE forces LE on dual-mode
        // devices.
        gatt = device != null ? device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE) : null;
        if (gatt == null) {
            // Without a device or GATT object the failure reaches onResult before connect returns.
            linkClosed(new GattResult(GattStatus.Error, BluetoothGatt.GATT_FAILURE));
            return;
        }
        // The timeout closes the GATT object itself and nulls gatt, so a late connection callback
        // for that object fails the g != gatt check.
        connectTimeout = new Runnable() {
            @Override
            public void run() {
                connectTimeout = null;
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;
                }
                linkClosed(new GattResult(GattStatus.Timeout, BluetoothGatt.GATT_FAILURE));
            }
        };
        handler.postDelayed(connectTimeout, timeoutMs);
    }

    /**
     * Drops the GATT link. The listener given to connect hears of it through onResult.
     */
    void disconnect() {
        // Does nothing without a link; the close and the listener's report come later from the
        // disconnected callback.
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Order matters: the connect timeout is cancelled, pending operations fail with GATT_FAILURE,
     * and only then the link listener hears the close.
     */
    private void linkClosed(GattResult error) {
        if (connectTimeout != null) {
            handler.removeCallbacks(connectTimeout);
            connectTimeout = null;
        }
        failOperations();
        DeviceCallbacks listener = linkListener;
        linkListener = null;
        if (listener != null) {
            listener.onResult(this, error);
        }
    }

    /**
     * Polls the RSSI of the connected device every intervalMs, and reports each reading.
     */
    void prepare(Context context, final long intervalMs, final DeviceCallback listener) {
        // Stops an earlier poll first, so one poll at most runs per packet.
        reset();
        rssiPoll = new Runnable() {
            @Override
            public void run() {
                // A tick of a replaced or stopped poll ends here without rescheduling.
                if (rssiPoll != this) {
                    return;
                }
                // Each tick queues one RSSI read whose timeout equals the interval; it waits
                // behind any other queued operation.
                enqueue(new GattOperation(intervalMs) {
                    @Override
                    boolean begin() {
                        // gatt is non-null here, as runNextOperation checks it before begin.
                        return gatt.readRemoteRssi();
                    }

                    @Override
                    void finish(GattResult error) {
                        // A failed read, or one that finishes after the poll was stopped, is not
                        // reported; onReadRemoteRssi has already stored a successful value.
                        if (error == null && rssiPoll != null) {
                            listener.onDevice(BasePacket.this);
                        }
                    }
                });
                // Rescheduled whatever the read's outcome, so polling goes on until reset.
                handler.postDelayed(this, intervalMs);
            }
        };
        // The first read is queued on the next handler turn, not after a full interval.
        handler.post(rssiPoll);
    }

    /**
     * Stops the RSSI polling.
     */
    void reset() {
        // An RSSI read already queued still runs, but its finish then sees rssiPoll null and
        // reports nothing.
        if (rssiPoll != null) {
            handler.removeCallbacks(rssiPoll);
            rssiPoll = null;
        }
    }

    /**
     * Lets go of the RSSI polling before the session uses the link.
     */
    void releaseWithCallback(final ReleaseListener listener) {
        // The listener is called on a later handler turn, always with true, after polling has
        // stopped.
        reset();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReleased(BasePacket.this, true);
            }
        });
    }

    /**
     * Forgets the services, queued operations and notification listeners of an earlier link.
     */
    void clearConnectionState() {
        // With the listeners gone, later notifications are dropped; failOperations finishes every
        // pending operation with an error so its listener hears of it.
        services = null;
        changeListeners.clear();
        failOperations();
    }

    /**
     * onServicesDiscovered stores the services before completing, so getServices is filled by the
     * time the listener runs.
     */
    void requestServiceDiscovery(long timeoutMs, final ResultListener listener) {
        enqueue(new GattOperation(timeoutMs) {
            @Override
            boolean begin() {
                return gatt.discoverServices();
            }

            @Override
            void finish(GattResult error) {
                listener.onResult(BasePacket.this, error);
            }
        });
    }

    List<BluetoothGattService> getServices() {
        // A new empty list before discovery, never null.
        return services != null ? services : new ArrayList<BluetoothGattService>();
    }

    /**
     * The queue still moves on only at onCharacteristicWrite or the timeout.
     */
    void writeWithoutResponse(BluetoothGattCharacteristic c, byte[] value, long timeoutMs, CharacteristicListener listener) {
        write(c, value, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, timeoutMs, listener);
    }

    void writeCharacteristic(BluetoothGattCharacteristic c, byte[] value, long timeoutMs, CharacteristicListener listener) {
        write(c, value, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, timeoutMs, listener);
    }

    private void write(final BluetoothGattCharacteristic c, final byte[] value, final int writeType, long timeoutMs, final CharacteristicListener listener) {
        enqueue(new GattOperation(timeoutMs) {
            @Override
            boolean begin() {
                // Write type and value are set at begin rather than at enqueue, as other queued
                // writes may share this characteristic object and overwrite them.
                c.setWriteType(writeType);
                c.setValue(value);
                return gatt.writeCharacteristic(c);
            }

            @Override
            void finish(GattResult error) {
                listener.onCharacteristic(BasePacket.this, c, error);
            }
        });
    }

    /**
     * Turns notifications of c on or off, locally and in its client configuration descriptor.
     * onChanged gets every notified value while they are on; onDone gets the result.
     */
    void notifyCharacteristic(final BluetoothGattCharacteristic c, final boolean enable, long timeoutMs, CharacteristicListener onChanged, final CharacteristicListener onDone) {
        // The map changes before the descriptor write runs, so notifications arriving meanwhile
        // already reach onChanged, and a failed write leaves the listener registered.
        if (enable) {
            changeListeners.put(c.getUuid(), onChanged);
        } else {
            changeListeners.remove(c.getUuid());
        }
        // Without the configuration descriptor the operation fails at begin with GATT_FAILURE.
        final BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG_UUID);
        byte[] value = enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        writeDescriptor(c, descriptor, enable, value, timeoutMs, new DescriptorCallback() {
            @Override
            public void onDescriptor(BasePacket packet, BluetoothGattDescriptor d, GattResult result) {
                onDone.onCharacteristic(packet, c, result);
            }
        });
    }

    private void writeDescriptor(final BluetoothGattCharacteristic c, final BluetoothGattDescriptor descriptor, final boolean enable, final byte[] value, long timeoutMs, final DescriptorCallback callback) {
        enqueue(new GattOperation(timeoutMs) {
            @Override
            boolean begin() {
                // setCharacteristicNotification enables delivery on this side only; the descriptor
                // write asks the peripheral.
                if (descriptor == null || !gatt.setCharacteristicNotification(c, enable)) {
                    return false;
                }
                descriptor.setValue(value);
                return gatt.writeDescriptor(descriptor);
            }

            @Override
            void finish(GattResult error) {
                callback.onDescriptor(BasePacket.this, descriptor, error);
            }
        });
    }

    // GATT operation queue, run on the main looper

    private abstract class GattOperation {
        /**
         * Zero or less arms no timeout, so the operation waits for its callback or a link close.
         */
        final long timeoutMs;
        /**
         * Hands this operation to complete, which ignores it once another is current.
         */
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                complete(GattOperation.this, new GattResult(GattStatus.Timeout, BluetoothGatt.GATT_FAILURE));
            }
        };

        GattOperation(long timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        /**
         * Starts the GATT request; false or an exception fails the operation at once.
         */
        abstract boolean begin();

        /**
         * Null on success, otherwise a GattResult with the status.
         */
        abstract void finish(GattResult error);
    }

    /**
     * The start is posted, so begin runs on the main looper after enqueue returns; a post that
     * finds an operation in flight does nothing.
     */
    private void enqueue(GattOperation operation) {
        operations.add(operation);
        handler.post(new Runnable() {
            @Override
            public void run() {
                runNextOperation();
            }
        });
    }

    private void runNextOperation() {
        // A second post while one is in flight returns here; complete starts the next one.
        if (currentOperation != null || operations.isEmpty()) {
            return;
        }
        GattOperation operation = operations.poll();
        currentOperation = operation;
        boolean started = false;
        try {
            // Without a link the operation fails without begin being called.
            started = gatt != null && operation.begin();
        } catch (Exception ex) {
            FrameworkLogger.logErrorThrowable(BasePacket.class, "runNextOperation", ex);
        }
        if (!started) {
            // Failing synchronously lets complete start the next one, so a run of failures drains
            // the queue in one go.
            complete(operation, new GattResult(GattStatus.Error, BluetoothGatt.GATT_FAILURE));
            return;
        }
        // The timeout is armed only after a successful begin.
        if (operation.timeoutMs > 0) {
            handler.postDelayed(operation.timeout, operation.timeoutMs);
        }
    }

    private void complete(GattOperation operation, GattResult error) {
        // Drops a late callback or timeout for an operation that already finished or was failed.
        if (operation != currentOperation) {
            return;
        }
        handler.removeCallbacks(operation.timeout);
        // Cleared before finish, so an operation enqueued from a listener can start.
        currentOperation = null;
        try {
            operation.finish(error);
        } catch (Exception ex) {
            FrameworkLogger.logErrorThrowable(BasePacket.class, "complete", ex);
        }
        runNextOperation();
    }

    /**
     * GATT callbacks carry no operation, so they complete whichever is current; without one the
     * callback is dropped. GATT_SUCCESS maps to null, any other status to an Error result carrying
     * it.
     */
    private void completeCurrent(int status) {
        GattOperation operation = currentOperation;
        if (operation != null) {
            complete(operation, status == BluetoothGatt.GATT_SUCCESS ? null : new GattResult(GattStatus.Error, status));
        }
    }

    /**
     * The queue is copied and cleared before any finish runs, so operations enqueued by a finish
     * are kept; the in-flight one is finished first.
     */
    private void failOperations() {
        GattOperation operation = currentOperation;
        currentOperation = null;
        ArrayList<GattOperation> failed = new ArrayList<GattOperation>(operations);
        operations.clear();
        if (operation != null) {
            handler.removeCallbacks(operation.timeout);
            failed.add(0, operation);
        }
        for (GattOperation pending : failed) {
            try {
                pending.finish(new GattResult(GattStatus.Error, BluetoothGatt.GATT_FAILURE));
            } catch (Exception ex) {
                FrameworkLogger.logErrorThrowable(BasePacket.class, "failOperations", ex);
            }
        }
    }

    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    /**
     * System callbacks arrive on a binder thread; each one only posts its work to the handler.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Ignores callbacks for a GATT object that was closed or replaced.
                    if (g != gatt) {
                        return;
                    }
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        if (connectTimeout != null) {
                            handler.removeCallbacks(connectTimeout);
                            connectTimeout = null;
                        }
                        if (linkListener != null) {
                            linkListener.onDevice(BasePacket.this);
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Closing frees the system's client for this link; the error is null after
                        // a clean disconnect.
                        g.close();
                        gatt = null;
                        linkClosed(status == BluetoothGatt.GATT_SUCCESS ? null : new GattResult(GattStatus.Error, status));
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Stored even on failure, before the discovery operation completes.
                    services = g.getServices();
                    completeCurrent(status);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    completeCurrent(status);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    completeCurrent(status);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, final int value, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // The stored RSSI changes only on success; the read completes either way.
                        rssi = value;
                    }
                    completeCurrent(status);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            // The newer callback passes the value; the deprecated one below reads it from the
            // characteristic.
            changed(c, value);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            changed(c, c.getValue());
        }

        // The value is set again just before the listener runs, as a later notification may
        // have replaced it meanwhile.
        private void changed(final BluetoothGattCharacteristic c, final byte[] value) {
            post(new Runnable() {
                @Override
                public void run() {
                    // Notifications for a characteristic with no registered listener are dropped;
                    // a listener gets a null result.
                    CharacteristicListener listener = changeListeners.get(c.getUuid());
                    if (listener != null) {
                        c.setValue(value);
                        listener.onCharacteristic(BasePacket.this, c, null);
                    }
                }
            });
        }
    };
}
