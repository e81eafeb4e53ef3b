// Stand-in for React Native's host: the start command's example. It does React Native's part and
// no more, under Robolectric with the manifest's application: it builds the context with a current
// activity, asks ServiceTechReactPackage for its modules, plays a calls file and prints what the
// modules emit and how each call settles.
package com.zendara.caservicetech.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.camera.ShadowFeedCamera;

import com.brivono.fs.trframework.LockBoxes;
import com.brivono.fs.trframework.TrServer;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.zendara.caservicetech.ServiceTechReactPackage;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFeedCamera.class)
public class HostExample {
  /** How long a call with a promise or callback may take to settle. */
  private static final long SETTLE_MS = 60_000;
  /** How long the loopers run after a call that settles nothing. */
  private static final long NO_PROMISE_MS = 2_000;

  private static final Gson GSON = new GsonBuilder().serializeNulls().create();

  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private volatile boolean settled;

  /** ./run CALLS [DATA]: runs the example under Robolectric's test runner. */
  public static void main(String[] args) {
    System.setProperty("host.calls", args[0]);
    if (args.length > 1) {
      System.setProperty("host.data", args[1]);
    }
    Result result = new JUnitCore().run(HostExample.class);
    for (Failure failure : result.getFailures()) {
      System.out.println("host failed: " + failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void play() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // The runtime permissions of the manifest, as a user grants them when asked.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT);
    CameraFeed.install();
    String dataFile = System.getProperty("host.data", LockBoxes.DEFAULT_DATA_FILE);
    TrServer server = TrServer.start(dataFile);
    // The setting that points the app's sync host at the stand-in server on this machine.
    System.setProperty("trframework.server", server.getUrl());
    LockBoxes.start(app, dataFile);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ReactApplicationContext context = new ReactApplicationContext(app);
    context.onHostResume(activity);
    context.setEventEmitter((name, data) -> print("event " + name + " " + json(data)));
    for (NativeModule module : new ServiceTechReactPackage().createNativeModules(context)) {
      modules.put(module.getName(), module);
      print("module " + module.getName());
    }
    for (String line : Files.readAllLines(Paths.get(System.getProperty("host.calls")))) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      print("> " + line);
      String[] words = line.split("\\s+", 2);
      if (words[0].contains(".")) {
        call(words[0], words.length > 1 ? words[1] : "");
      } else if (words[0].equals("camera")) {
        CameraFeed.show(Paths.get(System.getProperty("host.calls")).resolveSibling(words[1]).toFile());
      } else if (words[0].equals("wait")) {
        runLoopers(Long.parseLong(words[1]), false);
      } else if (words[0].equals("location")) {
        String[] latLon = words[1].split("\\s+");
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(latLon[0]));
        location.setLongitude(Double.parseDouble(latLon[1]));
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        runLoopers(100, false);
      } else {
        print("unknown line: " + line);
      }
    }
    print("done");
  }

  /** Invokes Module.method as React Native's bridge does, then runs the loopers until it settles. */
  private void call(String target, String argText) throws Exception {
    String[] names = target.split("\\.", 2);
    NativeModule module = modules.get(names[0]);
    Method method = null;
    if (module != null) {
      for (Method m : module.getClass().getMethods()) {
        if (m.getName().equals(names[1]) && m.isAnnotationPresent(ReactMethod.class)) {
          method = m;
        }
      }
    }
    if (method == null) {
      print("no such method: " + target);
      return;
    }
    List<JsonElement> given = new ArrayList<>();
    JsonReader reader = new JsonReader(new StringReader(argText));
    reader.setLenient(true);
    while (!argText.isBlank() && reader.peek() != JsonToken.END_DOCUMENT) {
      given.add(JsonParser.parseReader(reader));
    }
    Class<?>[] types = method.getParameterTypes();
    Object[] args = new Object[types.length];
    boolean waits = false;
    settled = false;
    for (int i = 0; i < types.length; i++) {
      if (types[i] == Promise.class) {
        waits = true;
        args[i] = new Promise() {
          @Override
          public void resolve(Object value) {
            settle("resolve " + json(value));
          }

          @Override
          public void reject(String code, String message) {
            settle("reject " + code + " " + message);
          }
        };
      } else if (types[i] == Callback.class) {
        waits = true;
        args[i] = (Callback) values -> settle("callback " + json(values));
      } else {
        args[i] = convert(i < given.size() ? given.get(i) : null, types[i]);
      }
    }
    try {
      method.invoke(module, args);
    } catch (java.lang.reflect.InvocationTargetException e) {
      print("threw " + e.getCause());
      return;
    }
    runLoopers(waits ? SETTLE_MS : NO_PROMISE_MS, waits);
    if (waits && !settled) {
      print("unsettled after " + SETTLE_MS + " ms");
    }
  }

  private static Object convert(JsonElement value, Class<?> type) {
    if (value == null || value.isJsonNull()) {
      return type == int.class ? 0 : type == double.class ? 0.0 : type == boolean.class ? false : null;
    }
    if (type == ReadableArray.class) {
      List<Object> list = new ArrayList<>();
      for (JsonElement e : value.getAsJsonArray()) {
        list.add(e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? (Object) e.getAsDouble()
            : e.isJsonPrimitive() ? e.getAsString() : null);
      }
      return new ReadableArray(list);
    }
    if (type == int.class || type == Integer.class) {
      return value.getAsInt();
    }
    if (type == double.class || type == Double.class) {
      return value.getAsDouble();
    }
    if (type == boolean.class || type == Boolean.class) {
      return value.getAsBoolean();
    }
    return value.getAsString();
  }

  private synchronized void settle(String outcome) {
    print(outcome);
    settled = true;
  }

  /** Lets the main looper (and real time, for the app's own threads) run for up to ms. */
  private void runLoopers(long ms, boolean untilSettled) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end && !(untilSettled && settled)) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static Object plain(Object value) {
    if (value instanceof ReadableArray) {
      return plain(((ReadableArray) value).toArrayList());
    }
    if (value instanceof Map) {
      Map<Object, Object> map = new LinkedHashMap<>();
      ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
      return map;
    }
    if (value instanceof List || value instanceof Object[]) {
      List<Object> list = new ArrayList<>();
      for (Object v : value instanceof List ? (List<?>) value : java.util.Arrays.asList((Object[]) value)) {
        list.add(plain(v));
      }
      return list;
    }
    return value;
  }

  private static String json(Object value) {
    return GSON.toJson(plain(value));
  }

  static synchronized void print(String line) {
    System.out.println(line);
    System.out.flush();
  }
}
