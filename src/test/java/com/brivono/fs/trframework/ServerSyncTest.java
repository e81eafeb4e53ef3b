/*
 * Exercises the framework's server sync against local HTTP servers. It covers authorization, a
 * full sync that stores owners, device names and cookies while emptying the upload queues, and the
 * wipe of serial cookies on HTTP 401 or a disabled user. It also covers parsing of
 * remote-programming cookies, a reply whose challenge does not match, and the retry policy for I/O
 * errors versus timeouts. Each server is registered in cleanup so tearDown stops it. The
 * trframework.server property picks the server, and a later startServer overrides the earlier one.
 * await pumps the main looper until a callback arrives there.
 */
package com.brivono.fs.trframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
  /**
   * Data file for the default server; the disabled-user test reads it and serves an altered copy.
   */
  private static final String DATA = "stubs/host/standins.json";

  /**
   * Stop actions for every server a test started, run in registration order by tearDown.
   */
  private final List<Runnable> cleanup = new ArrayList<>();
  private FrameworkController controller;
  private TrFrameworkDatabase db;

  @Before
  public void setUp() throws Exception {
    // The server is started and the property set before the framework is reset and initialised.
    startServer(DATA);
    FrameworkController.resetFramework(RuntimeEnvironment.getApplication());
    assertNull(FrameworkController.initFramework(RuntimeEnvironment.getApplication(), "test"));
    controller = FrameworkController.getInstance();
    controller.setAutosyncEnabled(false);
    db = TrFrameworkDatabase.getSharedInstance();
  }

  @After
  public void tearDown() {
    for (Runnable r : cleanup) {
      r.run();
    }
    System.clearProperty("trframework.server");
  }

  private void startServer(String dataFile) throws Exception {
    TrServer server = TrServer.start(dataFile);
    cleanup.add(server::stop);
    System.setProperty("trframework.server", server.getUrl());
  }

  /** Runs the call and the main looper until its callback (delivered there) reports. */
  private static FrameworkError await(Consumer<FrameworkController.ErrorCallback> call) throws Exception {
    // Single-element arrays let the callback lambda hand back its result and completion.
    FrameworkError[] result = new FrameworkError[1];
    boolean[] done = new boolean[1];
    call.accept(error -> {
      // Callbacks must be delivered on the main looper thread.
      assertTrue(Looper.getMainLooper().isCurrentThread());
      result[0] = error;
      done[0] = true;
    });
    // Runs whatever is due on the main looper, sleeping 5 ms between rounds so work on other
    // threads can finish, for at most 20 seconds.
    for (long end = System.currentTimeMillis() + 20_000; !done[0] && System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
    // Fails with a message if the callback never came, instead of returning a null that reads as
    // success.
    assertTrue("callback delivered", done[0]);
    return result[0];
  }

  private FrameworkError authorize() throws Exception {
    return await(cb -> controller.setAuthorizationCode("tech@example.com", "auth-host.example", "1234", cb));
  }

  private FrameworkError sync(SyncType type) throws Exception {
    return await(cb -> {
      SyncJob job = SyncJob.createManual(type);
      job.setListener(cb);
      controller.startSync(job);
    });
  }

  @Test
  public void authorizeThenFullSyncStoresTheServersDataAndEmptiesTheQueues() throws Exception {
    assertNull(authorize());
    // Authorization alone stores the server's KPIN token and the serial number.
    assertTrue(db.hasValidKpinToken());
    assertEquals("5A3C19E07B2D4F6A8C1E3B5D7F90A2C4", ByteStrings.toHexString(db.getDecryptedKpinToken()));
    assertEquals(5000001L, db.getSerialNumber());

    // One pending row in each upload queue.
    TrackingRecord tracking = new TrackingRecord();
    // The tracking row gets an operation code and a current timestamp.
    tracking.setOperationCode(1);
    tracking.setActivityTimestamp(System.currentTimeMillis());
    db.insertRecord(TrackingRecord.class, tracking);
    BeaconRecord beacon = new BeaconRecord();
    beacon.setSerialNumber(1000001L);
    beacon.setTimestamp(System.currentTimeMillis() - 1000);
    db.addBeacon(beacon);
    db.setDebugLogging(true);
    db.addDebugLog("TRTracking", "test", TrDebugLog.LogSeverity.Debug, 0, 0, "", "");
    SessionData session = new SessionData();
    session.serialNumber = 1000002L;
    db.addRemoteProgrammingCompletion(session, 816);
    DeviceEntity device = new DeviceEntity();
    db.putEntity(DeviceEntity.class, device);

    // The full sync uploads and empties every queue filled above.
    assertNull(sync(SyncType.TRSyncTypeFull));

    // The table name is the assertion message, so a failure names the queue left non-empty.
    for (String table : new String[] {"tr_tracking", "tr_beacon", "tr_debug_log", "tr_remote_programming_completion", "tr_device_entity"}) {
      assertEquals(table, 0, db.countRows(table, null));
    }
    // The server's single owner, 816, comes back with two device names in this order.
    ArrayList<OwnerData> owners = db.getOwners();
    assertEquals(1, owners.size());
    assertEquals(Long.valueOf(816), owners.get(0).getId());
    List<String> names = new ArrayList<>();
    for (BeaconDevice name : db.getOwnerDeviceNames(new Owner(owners.get(0)))) {
      names.add(name.getDeviceName());
    }
    assertEquals(List.of("SVC-100", "SVC-200"), names);
    // The cookies the boxes need: identity, a valid configuration with installer permission, and
    // per box a serial cookie with its name and a system cookie.
    assertEquals(5000001L, AccessCookie.readSerialNumber(db.getCookieData(0)));
    assertTrue(db.isConfigCookieValid());
    assertTrue(db.hasBitFlagSet());
    assertEquals("SVC-100", db.getSerialCookie(1000001).getDeviceName());
    assertNotNull(db.getSerialCookie(1000002));
    // The system cookie for code 0x1A2B3C4D is present, and the authentication cookies for that
    // system and box 1000001 yield a cookie key.
    assertTrue(db.hasSystemAuthCookie(0x1A2B3C4DL));
    assertNotNull(db.extractCookieKey(db.getAuthenticationCookies(0x1A2B3C4DL, 1000001)));
  }

  @Test
  public void rejectedOrDisabledKeyLosesItsAccessCookies() throws Exception {
    assertNull(authorize());
    // Kept so the real id can be restored after the 401 case.
    byte[] authorizationId = db.getAuthorizationId();
    assertNull(sync(SyncType.TRSyncTypeFull));
    // Type 52 holds the per-box serial cookies: two after the sync, one for each box.
    assertEquals(2, db.countCookiesOfType(52));
    // The server does not know this authorization (any more): HTTP 401.
    db.setAuthorizationId(new byte[16]);
    // Any id but the issued one is refused with 401; the activity sync then reports the
    // authorization as invalidated and every type 52 cookie is gone.
    assertEquals(ErrorCode.TRFrameworkErrorAuthorizationInvalidated, sync(SyncType.TRSyncTypeActivity).getErrorCode());
    assertEquals(0, db.countCookiesOfType(52));

    db.setAuthorizationId(authorizationId);
    // Restoring the id and syncing again brings the serial cookies back before the disabled-user
    // case.
    assertNull(sync(SyncType.TRSyncTypeFull));
    // Copies the data file with user.disabled set to true into a temp file and serves it from a
    // second server; both servers are stopped in cleanup.
    JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), StandardCharsets.UTF_8));
    data.getJSONObject("user").put("disabled", true);
    Path disabled = Files.createTempFile("standins", ".json");
    disabled.toFile().deleteOnExit();
    Files.write(disabled, data.toString().getBytes(StandardCharsets.UTF_8));
    startServer(disabled.toString());
    // Against a disabled user the full sync fails with SerialNumberDisabled and again leaves no
    // type 52 cookie.
    assertEquals(ErrorCode.TRFrameworkErrorSerialNumberDisabled, sync(SyncType.TRSyncTypeFull).getErrorCode());
    assertEquals(0, db.countCookiesOfType(52));
  }

  @Test
  public void remoteProgrammingWithoutASystemCodeKeepsTheCookiesOfTheReply() throws Exception {
    // A RemoteProgramming reply's Cookies, as fetchRemoteProgramming reads them.
    JSONArray cookies = new JSONArray("[{\"CookieNum\":1,\"DeviceSerialNumber\":1000001},"
        + "{\"CookieNum\":2,\"DeviceSerialNumber\":1000002,\"NewSystemCode\":\"1A2B3C4D\"}]");
    ArrayList<RemoteProgrammingCookie> parsed = JsonUtils.parseList(RemoteProgrammingCookie.class, cookies);
    assertEquals(2, parsed.size());
    // Without NewSystemCode the updated system code is null; the hex string "1A2B3C4D" is read as
    // the long 0x1A2B3C4D.
    assertNull(parsed.get(0).getUpdatedSystemCode());
    assertEquals(Long.valueOf(0x1A2B3C4DL), parsed.get(1).getUpdatedSystemCode());
  }

  @Test
  public void replyThatDoesNotEchoTheChallengeIsRejected() throws Exception {
    // Bound to loopback on a free port chosen by the system.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      // The Auth header carries a fixed ClientChallenge that does not match the client's,
      // encrypted with the database's own key and authorization id.
      String auth = "{\"SyncCode\":\"0000\",\"ClientChallenge\":\"" + Base64.encodeToString(new byte[16], Base64.NO_WRAP) + "\"}";
      exchange.getResponseHeaders().set("Auth", CipherUtil.encryptString(db.getEncryptionKey(), db.getAuthorizationId(), auth, true));
      // Status 200 with no body; a length of -1 tells HttpServer none follows.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    cleanup.add(() -> server.stop(0));
    System.setProperty("trframework.server", "http://127.0.0.1:" + server.getAddress().getPort());

    FrameworkError error = authorize();
    // The mismatch is reported through the TRFrameworkUnderlyingError detail, and no KPIN token is
    // stored.
    assertEquals(ServerErrorCode.TRServerErrorCodeClientChallengeMismatch.toString(), error.getDetail("TRFrameworkUnderlyingError"));
    assertNull(db.getDecryptedKpinToken());
  }

  @Test
  public void ioErrorsAreTriedThreeTimesTimeoutsOnce() throws Exception {
    // A server that drops every connection unanswered, then one that never answers.
    assertEquals(3, connectionsFor(true, 5000).get());
    assertEquals(1, connectionsFor(false, 300).get());
  }

  /**
   * Returns how many connections the request opened against a server that either closes each one
   * at once or holds it unanswered.
   */
  private static AtomicInteger connectionsFor(boolean drop, int timeout) throws Exception {
    AtomicInteger accepted = new AtomicInteger();
    List<Socket> held = new ArrayList<>();
    // Closing the socket at the end of the try block makes accept throw, which ends the acceptor
    // loop.
    try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
      Thread acceptor = new Thread(() -> {
        try {
          while (true) {
            Socket s = socket.accept();
            accepted.incrementAndGet();
            if (drop) {
              s.close();
            } else {
              // Held sockets are never answered, so the request waits until its timeout.
              held.add(s);
            }
          }
        } catch (IOException e) {
          // closed
        }
      });
      acceptor.start();
      HttpRequest request = new HttpRequest();
      request.setUrl("http://127.0.0.1:" + socket.getLocalPort() + "/sync/Activity");
      request.setMethod("POST");
      request.setBody("{}");
      request.setTimeout(timeout);
      // executeWithRetry returns the last response with its exception attached rather than
      // throwing.
      HttpResponse response = new RetryingRequestTask(null).executeWithRetry(request);
      // Only the held connection produces a SocketTimeoutException; both cases report an
      // IOException.
      assertEquals(!drop, response.getException() instanceof SocketTimeoutException);
      assertTrue(response.getException() instanceof IOException);
    }
    // Held sockets are closed only after the server socket, once the request is done.
    for (Socket s : held) {
      s.close();
    }
    return accepted;
  }
}
