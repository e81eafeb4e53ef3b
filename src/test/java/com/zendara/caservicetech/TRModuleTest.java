/*
 * Exercises TRModule, taken from the package's native modules, against a local TrServer and the
 * simulated lock boxes of LockBoxes. setUp resets and initializes the framework, grants
 * permissions, starts server and boxes on one data file, and gives the context a resumed activity
 * and an emitter that records every event; tearDown undoes this in reverse. Each promise call goes
 * through settle, which pumps the main looper until exactly one outcome arrives, and emitted
 * events are read back by name. Several tests first authorize and start discovery so the boxes are
 * listed.
 */
package com.zendara.caservicetech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.brivono.fs.trframework.FrameworkController;
import com.brivono.fs.trframework.HostSession;
import com.brivono.fs.trframework.LockBoxes;
import com.brivono.fs.trframework.TrServer;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * TRModule's jobs as the app joins them: the package's module on a context with a current
 * activity, against the stand-in server and lock boxes, as the host example starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class TRModuleTest {
  /** Events the module emitted: name, then payload (arrays as lists). */
  private final List<Object[]> events = new CopyOnWriteArrayList<>();
  private Application app;
  private TrServer server;
  private TRModule module;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    // Robolectric keeps the framework's statics from test to test: start it afresh on this app.
    FrameworkController.resetFramework(app);
    // initFramework is expected to return null on this fresh start; any other value fails setup.
    assertNull(FrameworkController.initFramework(app, "test"));
    // The permissions a user grants: location first (TRModule's constructor asks for updates).
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    // Server and boxes both load LockBoxes.DEFAULT_DATA_FILE, so they work from the same box data.
    server = TrServer.start(LockBoxes.DEFAULT_DATA_FILE);
    // Points the framework at this server; tearDown clears it so later tests do not inherit the
    // URL.
    System.setProperty("trframework.server", server.getUrl());
    LockBoxes.start(app, LockBoxes.DEFAULT_DATA_FILE);
    ReactApplicationContext context = new ReactApplicationContext(app);
    // A resumed activity gives the context a current activity.
    context.onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
    // ReadableArray payloads are stored as lists so assertions can compare them with
    // Arrays.asList.
    context.setEventEmitter((name, data) ->
        events.add(new Object[] {name, data instanceof ReadableArray ? ((ReadableArray) data).toArrayList() : data}));
    for (NativeModule m : new ServiceTechReactPackage().createNativeModules(context)) {
      if (m instanceof TRModule) {
        module = (TRModule) m;
      }
    }
  }

  @After
  public void tearDown() {
    // Order matters: discovery stops and every session is disconnected, then the looper runs until
    // no device is active and no sync is pending, before the boxes and server stop and the
    // framework is reset for the next test.
    module.stopDiscovery();
    for (HostSession session : FrameworkController.getInstance().getAvailableDevices()) {
      session.disconnect();
    }
    runUntil(() -> FrameworkController.getInstance().getActiveDevices().isEmpty()
        && FrameworkController.getInstance().getSyncRequest() == null, 10_000);
    LockBoxes.stop();
    server.stop();
    System.clearProperty("trframework.server");
    FrameworkController.resetFramework(app);
  }

  /** Runs the main looper in small real-time steps (the HTTP calls run on their own threads). */
  private static void runUntil(BooleanSupplier done, long ms) {
    // Each round idles the looper 10 ms and sleeps 10 ms of real time, so a 10_000 ms limit allows
    // at most about 1000 rounds; it ends early once done holds.
    for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        // An interrupt fails the test instead of being swallowed.
        throw new AssertionError(e);
      }
    }
  }

  /** Calls the job with a promise and returns how it settled: "resolve VALUE" or "reject CODE MESSAGE". */
  private static String settle(Consumer<Promise> job) {
    // Thread-safe because the promise may be settled from another thread while this thread polls.
    List<String> outcome = new CopyOnWriteArrayList<>();
    job.accept(new Promise() {
      @Override
      public void resolve(Object value) {
        outcome.add("resolve " + (value instanceof ReadableArray ? ((ReadableArray) value).toArrayList() : value));
      }

      @Override
      public void reject(String code, String message) {
        outcome.add("reject " + code + " " + message);
      }
    });
    runUntil(() -> !outcome.isEmpty(), 60_000);
    // Waits up to 60 s for the first outcome; no outcome fails with size 0, and a second one
    // recorded before this check fails with size 2.
    assertEquals("settled once", 1, outcome.size());
    return outcome.get(0);
  }

  /**
   * Payloads of the named event in emission order; empty if it was never emitted.
   */
  private List<Object> payloads(String name) {
    List<Object> found = new ArrayList<>();
    for (Object[] event : events) {
      if (event[0].equals(name)) {
        found.add(event[1]);
      }
    }
    return found;
  }

  /** Authorizes (with its sync) and starts discovery until the boxes are listed. */
  private void authorizeAndDiscover() {
    assertEquals("resolve null", settle(p -> module.authorize("tech@example.com", p)));
    module.startDiscovery();
    runUntil(() -> !payloads("deviceDiscoveryNearbyDevicesChanged").isEmpty(), 10_000);
  }

  @Test
  public void authorizeSyncsThenRequestSyncAndLogout() {
    assertEquals("resolve false", settle(module::isAuthorized));

    assertEquals("resolve null", settle(p -> module.authorize("tech@example.com", p)));
    // Its sync brought the user's owner.
    List<Long> owners = new ArrayList<>();
    // The ids are read right after getOwners returns, so only owners delivered before then are
    // counted.
    FrameworkController.getInstance().getOwners((list, error) -> list.forEach(o -> owners.add(o.getId())));
    assertEquals(Arrays.asList(816L), owners);
    assertEquals("resolve true", settle(module::isAuthorized));
    // Only the first line of the rejection is compared; anything after the first newline is
    // ignored.
    assertEquals("reject TRFrameworkErrorAlreadyAuthorized Framework already authorized. You must remove authorizations to reset.",
        settle(p -> module.authorize("tech@example.com", p)).split("\n")[0]);

    assertEquals("resolve null", settle(module::requestSync));

    assertEquals("resolve null", settle(module::logout));
    // Logout removes the authorization: isAuthorized reports false again.
    assertEquals("resolve false", settle(module::isAuthorized));
  }

  @Test
  public void discoverySessionCommandAndStops() {
    authorizeAndDiscover();
    List<Object> listed = new ArrayList<>();
    // Only the first nearby-devices event is inspected: a list of device maps.
    for (Object device : (List<?>) payloads("deviceDiscoveryNearbyDevicesChanged").get(0)) {
      Map<?, ?> map = (Map<?, ?>) device;
      listed.add(map.get("serialNumber") + " " + map.get("deviceName") + " " + map.get("model"));
    }
    // Nearer box first, one entry per cookie: the box's own (named) and, with quick connect, the
    // system's.
    assertEquals(Arrays.asList("1000001 SVC-100 Service box, north gate", "1000001 null null",
        "1000002 SVC-200 Service box, loading dock", "1000002 null null"), listed);

    assertEquals("reject null A device with this serial number could not be found", settle(p -> module.startSession("999", p)));
    assertEquals("resolve null", settle(p -> module.startSession("1000001", p)));
    // The doubles arrive at the box as bytes; the box answers a host command with the bytes it
    // got, so the reply lists 1, 2 and 255.
    assertEquals("resolve [1, 2, 255]", settle(p -> module.sendCommand(new ReadableArray(Arrays.asList(1.0, 2.0, 255.0)), "1000001", p)));
    assertEquals("resolve null", settle(p -> module.stopSession("1000001", p)));
    // Stopping the session leaves no available device, so the next command finds none.
    assertTrue(FrameworkController.getInstance().getAvailableDevices().isEmpty());
    assertEquals("reject null No connected device found with this serial number",
        settle(p -> module.sendCommand(new ReadableArray(Arrays.asList(1.0)), "1000001", p)));

    module.stopDiscovery();
    // Waits up to 2 s for the end event, which carries a single null payload.
    runUntil(() -> !payloads("deviceDiscoveryEnded").isEmpty(), 2_000);
    assertEquals(Arrays.asList((Object) null), payloads("deviceDiscoveryEnded"));
  }

  @Test
  public void startAndCommandSettleWhenTheSessionEndsWithoutAnError() {
    // No discovery has listed the boxes yet.
    assertEquals("reject null A device with this serial number could not be found", settle(p -> module.startSession("1000001", p)));
    authorizeAndDiscover();
    // The user ends the session while it starts, then while a command waits for its reply.
    assertEquals("reject null The session ended before it started", settle(p -> {
      // Disconnect runs in the same job, before the looper delivers anything, so the session ends
      // while it is still starting.
      module.startSession("1000001", p);
      FrameworkController.getInstance().getAvailableDevices().get(0).disconnect();
    }));
    // A new session on the same box still starts after the aborted one.
    assertEquals("resolve null", settle(p -> module.startSession("1000001", p)));
    assertEquals("reject null The session ended before the command was answered", settle(p -> {
      module.sendCommand(new ReadableArray(Arrays.asList(1.0)), "1000001", p);
      FrameworkController.getInstance().getAvailableDevices().get(0).disconnect();
    }));
  }

  @Test
  public void installReportsEachStepThenResolves() {
    authorizeAndDiscover();
    assertEquals("reject null Could not find a device with name: SVC-999", settle(p -> module.install("SVC-999", "1000002", p)));
    assertEquals("reject null A device with serial number: 999 could not be found", settle(p -> module.install("SVC-200", "999", p)));
    // Both rejections come before any progress event is emitted.
    assertTrue(payloads("installProgressStateChanged").isEmpty());

    assertEquals("resolve null", settle(p -> module.install("SVC-200", "1000002", p)));
    List<Object> states = new ArrayList<>();
    for (Object payload : payloads("installProgressStateChanged")) {
      states.add(((Map<?, ?>) payload).get("state"));
    }
    // One event per step, states 2 through 8 in order.
    assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 8), states);
    // The install stops discovery first.
    assertEquals(1, payloads("deviceDiscoveryEnded").size());
  }

  @Test
  public void requestGeolocationSyncGivesTheFrameworkTheDevicesLocation() {
    Location location = new Location(LocationManager.GPS_PROVIDER);
    location.setLatitude(45.52);
    location.setLongitude(-122.68);
    location.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    // A condition that never holds just pumps the looper for 100 ms so the simulated fix reaches
    // the module.
    runUntil(() -> false, 100);

    assertEquals("resolve null", settle(module::requestGeolocationSync));
    Location seen = FrameworkController.getInstance().getLocationSource().getLocation();
    assertEquals(45.52, seen.getLatitude(), 1e-9);
    assertEquals(-122.68, seen.getLongitude(), 1e-9);
  }
}
