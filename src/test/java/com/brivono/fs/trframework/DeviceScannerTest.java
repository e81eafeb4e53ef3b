/*
 * Drives the framework's device scanner against simulated lock boxes from LockBoxes, with time
 * moving only when the paused main looper is idled. setUp resets and initialises the framework
 * singleton, starts the simulated boxes and stores the authorization state a sync would leave;
 * each test then stores server cookies for chosen boxes, starts scanning and reads what the Heard
 * listener recorded. The tests cover cookie filtering, the RSSI floor, the intent-region delay,
 * dropping silent boxes, start throttling and the no-device report, and tearDown stops scanning
 * and the boxes before the next test's reset.
 */
package com.brivono.fs.trframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;
import android.util.JsonReader;

import java.io.StringReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// The framework's own classes are instrumented so that their System.currentTimeMillis follows the
// paused looper's clock, as the timers do.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.brivono.fs.trframework")
public class DeviceScannerTest {

    /** What the ScanListener heard, in order. */
    private static class Heard implements ScanConfig.ScanListener {
        /**
         * Each callback in arrival order; devices keeps only the latest report and stays null
         * until the first, which the throttling test relies on.
         */
        final ArrayList<String> events = new ArrayList<String>();
        ArrayList<AccessDevice> devices;
        FrameworkError error;

        @Override public void onStarted() { events.add("started"); }
        @Override public void onComplete(boolean stopped, FrameworkError e) { events.add("complete " + stopped); error = e; }
        @Override public void onDevicesFound(ArrayList<AccessDevice> found) { events.add("devices " + found.size()); devices = found; }
        @Override public void onFailure() { events.add("ended"); }

        ArrayList<String> serials() {
            ArrayList<String> serials = new ArrayList<String>();
            for (AccessDevice device : devices) serials.add(device.getSerialNumber());
            return serials;
        }
    }

    private List<LockBoxes.Box> boxes;
    private FrameworkController controller;
    private DeviceScanner scanner;
    private ScanConfig config;
    private final Heard heard = new Heard();

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resetting before initialising gives each test a fresh controller and database; a null
        // from initFramework means it succeeded.
        FrameworkController.resetFramework(app);
        assertNull(FrameworkController.initFramework(app, "test"));
        controller = FrameworkController.getInstance();
        scanner = controller.scanner;
        // Starts the simulated boxes from the default data file; the tests change their rssi and
        // inRange fields while scanning runs.
        boxes = LockBoxes.start(app, LockBoxes.DEFAULT_DATA_FILE);
        // Authorized as a sync would leave it; the sync itself is not part of these tests.
        TrFrameworkDatabase db = TrFrameworkDatabase.getSharedInstance();
        db.setDns("auth-host.example");
        db.setAuthorizationId(new byte[] {1, 2, 3, 4});
        db.setEncryptionKey(new byte[16]);
        db.storeKpinToken(LockBoxes.kpinToken());
        controller.setAutosyncEnabled(false);
        config = ScanConfig.create();
        config.setListener(heard);
    }

    @After
    public void tearDown() {
        controller.stopScanning();
        LockBoxes.stop();
    }

    /**
     * Server cookies: a type-52 (0x34) access cookie per given box, named as the box, and a type-51
     * (0x33) system cookie per system code of the boxes.
     */
    private void storeCookies(LockBoxes.Box... withAccess) throws Exception {
        JSONArray cookies = new JSONArray();
        // Cookie numbers run from 1 in order: access cookies for the given boxes first, then one
        // system cookie per simulated box, so storeCookies(box0) with two simulated boxes numbers
        // them 1, 2 and 3.
        int number = 1;
        for (LockBoxes.Box box : withAccess) {
            byte[] data = cookieData(number++, 0x34, box.serial);
            cookies.put(new JSONObject().put("Data", Base64.encodeToString(data, Base64.NO_WRAP))
                    .put("DeviceName", box.name).put("DeviceNameDescription", box.description));
        }
        for (LockBoxes.Box box : boxes) {
            // The box's system code is a hex string, parsed base 16 into the four-byte id.
            byte[] system = cookieData(number++, 0x33, Long.parseLong(box.systemCode, 16));
            cookies.put(new JSONObject().put("Data", Base64.encodeToString(system, Base64.NO_WRAP)));
        }
        // The array is wrapped in an object under the key Cookies and streamed into the database,
        // the same shape a sync body takes.
        TrFrameworkDatabase.getSharedInstance().bulkInsertCookies(new JsonReader(new StringReader(new JSONObject().put("Cookies", cookies).toString())));
    }

    /** Cookie number (2 B), type, a zero byte, then the serial or system code (4 B, big-endian). */
    private static byte[] cookieData(int number, int type, long id) {
        byte[] data = new byte[40];
        // Only the low byte of the two-byte number is written and byte 0 stays zero, so numbers
        // must stay below 256; cookie 1 of type 0x34 starts 00 01 34 00.
        data[1] = (byte) number;
        data[2] = (byte) type;
        // The first argument 1 writes the id big-endian into bytes 4 to 7; the rest of the 40
        // bytes stay zero.
        ByteReader.writeUInt32(1, data, 4, id);
        return data;
    }

    private void idle(long ms) {
        // Advances the paused looper's clock and runs due tasks; the instrumented framework reads
        // its time from the same clock, so timers and timestamps move together.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void discoveryReportsTheBoxesWithCookiesAndStopReportsTheEnd() throws Exception {
        storeCookies(boxes.get(0), boxes.get(1));
        controller.startScanning(config);
        idle(2000);

        assertEquals("started", heard.events.get(0));
        // Both boxes, sorted by RSSI (the nearer first), named as their cookies say.
        assertEquals(2, heard.devices.size());
        for (int i = 0; i < 2; i++) {
            AccessDevice device = heard.devices.get(i);
            // Reported order must match the boxes' list order, so the first simulated box is the
            // stronger one.
            assertEquals(String.valueOf(boxes.get(i).serial), device.getSerialNumber());
            assertEquals(boxes.get(i).name, device.getDeviceName());
            assertEquals(boxes.get(i).description, device.getDeviceDescription());
        }

        controller.stopScanning();
        idle(100);
        assertEquals("ended", heard.events.get(heard.events.size() - 1));
    }

    @Test
    public void aBoxWithoutCookieIsIgnored() throws Exception {
        storeCookies(boxes.get(0));
        controller.startScanning(config);
        idle(2000);

        assertEquals(Arrays.asList(String.valueOf(boxes.get(0).serial)), heard.serials());
    }

    @Test
    public void aBoxBelowTheRssiFloorIsSkippedUntilItComesCloser() throws Exception {
        storeCookies(boxes.get(0), boxes.get(1));
        // A box exactly at the floor is not reported, so the floor is exclusive; raising it to -65
        // gets it reported within the next 2 s.
        boxes.get(1).rssi = config.getRssiMin();
        controller.startScanning(config);
        idle(2000);
        assertEquals(1, heard.devices.size());

        boxes.get(1).rssi = -65;
        idle(2000);
        assertEquals(2, heard.devices.size());
    }

    @Test
    public void aBoxEntersTheIntentRegionOnlyAfterStayingNearForTheDelay() throws Exception {
        // Box 0 advertises at the near threshold (-60) every 500 ms; the delay is 1 s.
        storeCookies(boxes.get(0));
        controller.startScanning(config);
        // After 1 s the box is still outside the intent region; after 2 s in all it has stayed
        // near past the 1 s delay and is inside.
        idle(1000);
        assertFalse(heard.devices.get(0).toJson().optBoolean("isWithinIntentRegion"));
        idle(1000);
        assertTrue(heard.devices.get(0).toJson().optBoolean("isWithinIntentRegion"));
    }

    @Test
    public void aBoxThatStopsAdvertisingIsDroppedAfterTheTimeout() throws Exception {
        storeCookies(boxes.get(0), boxes.get(1));
        controller.startScanning(config);
        idle(2000);
        assertEquals(2, heard.devices.size());

        boxes.get(1).inRange = false;
        // getTimeout is in seconds; idling the timeout minus 1 s keeps both boxes, and 2.5 s more
        // puts the check 1.5 s past the timeout, when box 1 is gone.
        idle((long) (config.getTimeout() * 1000) - 1000);
        assertEquals(2, heard.devices.size());
        idle(2500);
        assertEquals(Arrays.asList(String.valueOf(boxes.get(0).serial)), heard.serials());
    }

    @Test
    public void theFifthScanStartWithinThirtySecondsIsDeferredUntilTheWindowEnds() throws Exception {
        storeCookies(boxes.get(0), boxes.get(1));
        controller.startScanning(config);
        // startScanning plus four resumes makes five starts; the fifth within 30 s is refused with
        // complete false and the too-frequently error.
        for (int i = 0; i < 4; i++) {
            scanner.pauseDiscovery();
            scanner.resumeDiscovery();
        }
        idle(100);
        assertTrue(heard.events.contains("complete false"));
        assertEquals(ErrorCode.TRFrameworkErrorScanningTooFrequently, heard.error.getErrorCode());

        // No scan runs until the 30 s window has passed.
        idle(20000);
        assertNull(heard.devices);
        idle(13000);
        assertEquals(2, heard.devices.size());
    }

    @Test
    public void withNoBoxFoundTheNoDeviceReportWaitsForTheDatabaseDelay() throws Exception {
        // The controller's no-device report clears the last credential sync time.
        storeCookies();
        TrFrameworkDatabase db = TrFrameworkDatabase.getSharedInstance();
        db.setLastCredentialSyncTime(1000L);
        controller.startScanning(config);
        // getNoDeviceOnScanSyncDelay is in seconds; 500 ms before the delay the sync time is
        // unchanged and 500 ms after it has been cleared to 0.
        idle(db.getNoDeviceOnScanSyncDelay() * 1000L - 500);
        assertEquals(1000L, db.getLastCredentialSyncTime());
        idle(1000);
        assertEquals(0L, db.getLastCredentialSyncTime());
    }
}
