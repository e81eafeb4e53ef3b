// Stand-in for the lock boxes: Bluetooth LE peripherals near the phone. Each box of the stand-ins'
// data file (stubs/host/standins.json, "boxes") advertises every ADVERTISING_INTERVAL_MS on
// Robolectric's Bluetooth shadows while it is in range: the broker service UUID 0xFEA7, the local
// name "<serial>.<system code>" and manufacturer data with a header record (serial, battery,
// counter), delivered to every running LE scan whose filters match it (and to legacy LE scans).
// Connections to an advertised box go to its GATT side (LockBoxProtocol), which finds the box
// with boxFor(address).
package com.brivono.fs.trframework;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class LockBoxes {
  public static final String DEFAULT_DATA_FILE = "stubs/host/standins.json";
  static final long ADVERTISING_INTERVAL_MS = 500;

  /** One box of the data file. rssi and inRange may be changed while it advertises. */
  public static final class Box {
    public final long serial;
    public final String systemCode;
    /** The system code the box reports once connected; one that advertises 00000000 may have one. */
    public final String brokerSystemCode;
    public final String name;
    public final String description;
    public final String address;
    public volatile int rssi;
    public volatile boolean inRange = true;

    Box(JSONObject o) throws Exception {
      serial = o.getLong("serial");
      systemCode = o.getString("systemCode");
      brokerSystemCode = o.optString("brokerSystemCode", systemCode);
      name = o.getString("name");
      description = o.optString("description", "");
      address = o.getString("address");
      rssi = o.optInt("rssi", -60);
    }
  }

  private static final Map<String, Box> boxes = new LinkedHashMap<>();
  private static Handler handler;
  private static byte[] kpinToken;
  private static Runnable advertiser;

  private LockBoxes() {}

  /**
   * Turns the phone's Bluetooth LE on and lets the boxes of the data file advertise. Returns them
   * in file order.
   */
  public static synchronized List<Box> start(Context context, String dataFile) throws Exception {
    stop();
    JSONObject root = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
    kpinToken = CodecUtil.fromHex(root.getJSONObject("user").getString("kpinToken"));
    JSONArray list = root.getJSONArray("boxes");
    for (int i = 0; i < list.length(); i++) {
      Box box = new Box(list.getJSONObject(i));
      boxes.put(box.address, box);
    }
    shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    final BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
    shadowOf(adapter).setEnabled(true);
    handler = new Handler(Looper.getMainLooper());
    advertiser = new Runnable() {
      @Override
      public void run() {
        advertiseAll(adapter);
        handler.postDelayed(this, ADVERTISING_INTERVAL_MS);
      }
    };
    handler.post(advertiser);
    return new ArrayList<>(boxes.values());
  }

  public static synchronized void stop() {
    if (handler != null) {
      handler.removeCallbacks(advertiser);
    }
    handler = null;
    advertiser = null;
    boxes.clear();
  }

  /** The KPIN token the boxes share with the server (the data file's user.kpinToken). */
  static synchronized byte[] kpinToken() {
    return kpinToken;
  }

  /** The box with this Bluetooth address, or null. */
  public static synchronized Box boxFor(String address) {
    return boxes.get(address);
  }

  @SuppressWarnings("deprecation")
  private static synchronized void advertiseAll(BluetoothAdapter adapter) {
    for (Box box : boxes.values()) {
      if (!box.inRange) {
        continue;
      }
      BluetoothDevice device = adapter.getRemoteDevice(box.address);
      // A connection to the box goes to its GATT side.
      shadowOf(device).setGattConnectionInterceptor(LockBoxProtocol::onNewGattConnection);
      byte[] bytes = advertisement(box);
      ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(bytes), box.rssi, SystemClock.elapsedRealtimeNanos());
      BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
      if (scanner != null) {
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(shadowOf(scanner).getActiveScans())) {
          if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
            scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
          }
        }
      }
      for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
        callback.onLeScan(device, box.rssi, bytes);
      }
    }
  }

  private static boolean matches(List<ScanFilter> filters, ScanResult result) {
    if (filters == null || filters.isEmpty()) {
      return true;
    }
    for (ScanFilter filter : filters) {
      if (filter.matches(result)) {
        return true;
      }
    }
    return false;
  }

  /** Flags, the 16-bit service UUID 0xFEA7, the local name and the manufacturer data. */
  static byte[] advertisement(Box box) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[] {0x02, 0x01, 0x06}, 0, 3);
    out.write(new byte[] {0x03, 0x03, (byte) 0xA7, (byte) 0xFE}, 0, 4);
    byte[] name = (box.serial + "." + box.systemCode).getBytes(StandardCharsets.UTF_8);
    out.write(name.length + 1);
    out.write(0x09);
    out.write(name, 0, name.length);
    // Company id 0xFFFF (none), then a header record: type 0x01, serial (big-endian), battery 100 %,
    // event counter 0.
    byte[] manufacturer = {
      (byte) 0xFF, (byte) 0xFF, 0x01,
      (byte) (box.serial >> 24), (byte) (box.serial >> 16), (byte) (box.serial >> 8), (byte) box.serial,
      100, 0
    };
    out.write(manufacturer.length + 1);
    out.write(0xFF);
    out.write(manufacturer, 0, manufacturer.length);
    return out.toByteArray();
  }
}
