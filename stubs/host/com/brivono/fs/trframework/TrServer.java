// Stand-in for the TR server (the sync host ServerSync talks to): a plain HTTP server on 127.0.0.1
// that speaks AuthSession's envelope and answers every request ServerSync makes from the stand-ins'
// data file (user, owners with their device names, boxes, remote programming). It prints each
// request it handles: the endpoint and the body it received.
package com.brivono.fs.trframework;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.codec.binary.Base32;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves HTTP requests under /sync/ on the loopback address from a JSON data file, after checking
 * the ID header's authorization id against one derived by SHA-256 from the user's Base32-decoded
 * name, a fixed salt and the PIN (its first 16 bytes are the key). The Auth header is decrypted
 * with that key and id to get the client challenge, which then serves as the body key: the request
 * body is decrypted with it, the endpoint named by the last path segment builds its reply from the
 * data file, and both the reply body and a new Auth header are encrypted the same way. Failures
 * get plain, unencrypted JSON with status 401, 403, 404, 409 or 400. The cookie counter and the
 * inventory set keep their state across requests for the server's lifetime, so the same serial
 * sent to Inventory a second time gets 409. start builds and starts the server on a free port that
 * getUrl reports, and stop ends it at once.
 */
public final class TrServer {
  private static final long BASE_2000 = 946684800000L;
  private static final long QUARTER_HOUR = 15L * 60L * 1000L;
  private static final long DAY = 24L * 60L * 60L * 1000L;

  private final JSONObject data;
  private final JSONObject user;
  /** The user's key and authorization id, derived as FrameworkController.setAuthorizationCode does. */
  private final byte[] key;
  private final byte[] authorizationId;
  private final Set<Long> inventory = new HashSet<>();
  private final HttpServer server;
  private int cookieNumber;

  private TrServer(JSONObject data) throws Exception {
    this.data = data;
    user = data.getJSONObject("user");
    byte[] code = new Base32().decode(user.getString("name"));
    byte[] salt = CipherUtil.toUtf16LeBytes("ElectronicKeyWebApplicationInterface");
    byte[] pin = CipherUtil.toUtf16LeBytes(user.optString("pin", "1234"));
    byte[] combined = new byte[code.length + salt.length + pin.length];
    System.arraycopy(code, 0, combined, 0, code.length);
    System.arraycopy(salt, 0, combined, code.length, salt.length);
    System.arraycopy(pin, 0, combined, code.length + salt.length, pin.length);
    byte[] first = CipherUtil.sha256(combined);
    key = Arrays.copyOf(first, 16);
    authorizationId = Arrays.copyOf(CipherUtil.sha256(first), 16);
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/sync/", this::handle);
  }

  /** Starts a server on an ephemeral port of 127.0.0.1 that answers from the data file. */
  public static TrServer start(String dataFile) throws Exception {
    TrServer s = new TrServer(new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)));
    s.server.start();
    return s;
  }

  /** Scheme and authority to give the app as the "trframework.server" system property. */
  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) {
    String path = exchange.getRequestURI().getPath();
    String endpoint = path.substring(path.lastIndexOf('/') + 1);
    try {
      JSONObject id = new JSONObject(exchange.getRequestHeaders().getFirst("ID"));
      if (!Arrays.equals(authorizationId, Base64.decode(id.optString("AuthorizationID", ""), Base64.NO_WRAP))) {
        System.out.println("server " + endpoint + ": unknown authorization id");
        plain(exchange, 401, "{\"ErrorCode\":\"AuthorizationInvalid\",\"Message\":\"Unknown authorization id\"}");
        return;
      }
      if (user.optBoolean("disabled")) {
        System.out.println("server " + endpoint + ": key disabled");
        plain(exchange, 403, "{\"ErrorCode\":\"KeyDisabled\",\"Message\":\"The key is disabled\"}");
        return;
      }
      JSONObject auth = new JSONObject(CipherUtil.decryptFromBase64(key, authorizationId, exchange.getRequestHeaders().getFirst("Auth"), true));
      String challenge = auth.getString("ClientChallenge");
      byte[] bodyKey = Base64.decode(challenge, Base64.NO_WRAP);
      String received = CipherUtil.decryptFromBase64(key, bodyKey, new String(readAll(exchange.getRequestBody()), StandardCharsets.US_ASCII), true);
      System.out.println("server " + endpoint + " from " + user.getString("name") + ": " + received);
      JSONObject body = new JSONObject(received);

      Object reply;
      switch (endpoint) {
        case "Authorize":
          reply = new JSONObject()
              .put("KpinToken", Base64.encodeToString(hex(user.getString("kpinToken")), Base64.NO_WRAP))
              .put("KeySerialNumber", user.getLong("keySerial"));
          break;
        case "Activity":
        case "GeoLocation":
          reply = new JSONObject();
          break;
        case "Cookies":
          reply = cookies();
          break;
        case "Owners":
          reply = owners();
          break;
        case "Inventory":
          if (!inventory.add(body.optLong("SerialNumber"))) {
            plain(exchange, 409, "{\"ErrorCode\":\"DeviceExistsAlready\",\"Message\":\"The device is in the inventory already\"}");
            return;
          }
          reply = new JSONObject();
          break;
        case "RemoteProgramming":
          reply = new JSONObject().put("Cookies", remoteProgramming(body.optLong("OwnerID")));
          break;
        case "RtcCookie":
          long now = System.currentTimeMillis();
          byte[] cookie = new byte[22];
          cookie[0] = 0x49;
          ByteReader.writeUInt32(1, cookie, 2, (now - BASE_2000) / 1000);
          System.arraycopy(Base64.decode(body.getString("Challenge"), Base64.NO_WRAP), 0, cookie, 6, 16);
          reply = new JSONObject().put("Cookie", Base64.encodeToString(cookie, Base64.NO_WRAP)).put("Timestamp", now);
          break;
        default:
          plain(exchange, 404, "{\"ErrorCode\":\"NotFound\",\"Message\":\"No endpoint " + endpoint + "\"}");
          return;
      }

      JSONObject replyAuth = new JSONObject().put("SyncCode", "0000").put("ClientChallenge", challenge).put("ServerSupportsVersionInfo", true);
      exchange.getResponseHeaders().set("Auth", CipherUtil.encryptString(key, authorizationId, replyAuth.toString(), true));
      exchange.getResponseHeaders().set("ApiVersion", String.valueOf(data.optInt("apiVersion", 1)));
      send(exchange, 200, CipherUtil.encryptString(key, bodyKey, reply.toString(), true));
    } catch (Exception e) {
      System.out.println("server " + endpoint + ": " + e);
      plain(exchange, 400, JSONObject.quote(String.valueOf(e)));
    }
  }

  /**
   * The whole cookie set: identity (type 0) and configuration (type 1) of the user, then per box a
   * type 52 (with its device name) and 48 cookie, and per system code (the boxes' and those remote
   * programming gives) a type 51 and 49 cookie.
   */
  JSONObject cookies() throws Exception {
    long now = System.currentTimeMillis();
    JSONArray owners = data.getJSONArray("owners");
    JSONArray boxes = data.getJSONArray("boxes");
    Set<Long> systems = new LinkedHashSet<>();

    byte[] identity = cookie(0, user.getLong("keySerial"));
    ByteReader.writeUInt32(1, identity, 8, Long.parseLong(owners.getJSONObject(0).getString("systemCode"), 16));
    byte[] config = cookie(1, 0);
    // Installer permission (flag 0x08 at 24), version 0, valid from a day ago to a day ahead.
    config[24] = 0x08;
    config[25] = 0;
    writeUInt24(config, 26, (now - DAY - BASE_2000) / QUARTER_HOUR);
    writeUInt24(config, 29, (now + DAY - BASE_2000) / QUARTER_HOUR);

    JSONArray serialCookies = new JSONArray();
    for (int i = 0; i < boxes.length(); i++) {
      JSONObject box = boxes.getJSONObject(i);
      long systemCode = Long.parseLong(box.getString("systemCode"), 16);
      systems.add(systemCode);
      byte[] auth = cookie(52, box.getLong("serial"));
      // Access frame: version 0, a timestamp, valid from a day ago for a year.
      auth[10] = 0x08;
      writeUInt24(auth, 11, (now - DAY - BASE_2000) / QUARTER_HOUR);
      writeUInt24(auth, 14, (now + 365 * DAY - BASE_2000) / QUARTER_HOUR);
      serialCookies.put(cookieJson(auth)
          .put("DeviceName", box.getString("name"))
          .put("DeviceNameDescription", box.optString("description", ""))
          .put("DeviceOwnerName", ownerName(owners, box.getString("systemCode"))));
      serialCookies.put(cookieJson(cookie(48, box.getLong("serial"))));
    }
    JSONArray programming = data.optJSONArray("remoteProgramming");
    for (int i = 0; programming != null && i < programming.length(); i++) {
      systems.add(Long.parseLong(programming.getJSONObject(i).getString("newSystemCode"), 16));
    }
    JSONArray systemCookies = new JSONArray();
    for (long systemCode : systems) {
      systemCookies.put(cookieJson(cookie(51, systemCode)));
      systemCookies.put(cookieJson(cookie(49, systemCode)));
    }
    return new JSONObject()
        .put("Identity", cookieJson(identity))
        .put("Configuration", cookieJson(config))
        .put("Devices", serialCookies)
        .put("Systems", systemCookies);
  }

  private JSONObject owners() throws Exception {
    JSONArray owners = data.getJSONArray("owners");
    JSONArray reply = new JSONArray();
    for (int i = 0; i < owners.length(); i++) {
      JSONObject owner = owners.getJSONObject(i);
      JSONArray names = new JSONArray();
      JSONArray deviceNames = owner.optJSONArray("deviceNames");
      for (int j = 0; deviceNames != null && j < deviceNames.length(); j++) {
        JSONObject name = deviceNames.getJSONObject(j);
        names.put(new JSONObject()
            .put("DeviceName_ID", name.getLong("id"))
            .put("DeviceName", name.getString("name"))
            .put("Description", name.optString("description", ""))
            .put("BeaconPeriodMs", name.getInt("beaconPeriodMs"))
            .put("BeaconTransmitPowerPercentage", name.getInt("txPower"))
            .put("iBeaconEnabled", false)
            .put("OwnerID", owner.getLong("id")));
      }
      reply.put(new JSONObject()
          .put("ID", owner.getLong("id"))
          .put("Name", owner.getString("name"))
          .put("SystemCode", owner.getString("systemCode"))
          .put("DeviceNames", names)
          .put("FirmwareSets", new JSONArray()));
    }
    return new JSONObject().put("Owners", reply);
  }

  /** The owner's remote programming: Data is the new system code then the box serial, 4 bytes each. */
  private JSONArray remoteProgramming(long ownerId) throws Exception {
    JSONArray reply = new JSONArray();
    JSONArray programming = data.optJSONArray("remoteProgramming");
    for (int i = 0; programming != null && i < programming.length(); i++) {
      JSONObject p = programming.getJSONObject(i);
      if (p.getLong("ownerId") != ownerId) {
        continue;
      }
      byte[] bytes = new byte[8];
      ByteReader.writeUInt32(1, bytes, 0, Long.parseLong(p.getString("newSystemCode"), 16));
      ByteReader.writeUInt32(1, bytes, 4, p.getLong("serial"));
      reply.put(new JSONObject()
          .put("CookieNum", ++cookieNumber)
          .put("DeviceSerialNumber", p.getLong("serial"))
          .put("Data", Base64.encodeToString(bytes, Base64.NO_WRAP))
          .put("Owner_ID", ownerId)
          .put("NewSystemCode", p.getString("newSystemCode")));
    }
    return reply;
  }

  /**
   * A 33-byte cookie as AccessCookie parses it: number (2 bytes) at 0, type at 2, serial or system
   * code at 4; bytes 15 to 32 (the key a session takes from a 48/49/51 cookie) are derived from type
   * and id.
   */
  private byte[] cookie(int type, long id) {
    byte[] bytes = new byte[33];
    ByteReader.writeUInt16(1, bytes, 0, ++cookieNumber);
    bytes[2] = (byte) type;
    ByteReader.writeUInt32(1, bytes, 4, id);
    byte[] derived = CipherUtil.sha256((type + ":" + id).getBytes(StandardCharsets.US_ASCII));
    System.arraycopy(derived, 0, bytes, 15, 18);
    // Only the configuration cookie keeps an IV at 8 to 23 (from the derived bytes); the others
    // have their own fields there.
    if (type == 1) {
      System.arraycopy(derived, 0, bytes, 8, 16);
    }
    return bytes;
  }

  private static JSONObject cookieJson(byte[] bytes) throws Exception {
    return new JSONObject().put("Data", Base64.encodeToString(bytes, Base64.NO_WRAP));
  }

  private static String ownerName(JSONArray owners, String systemCode) throws Exception {
    for (int i = 0; i < owners.length(); i++) {
      if (owners.getJSONObject(i).getString("systemCode").equalsIgnoreCase(systemCode)) {
        return owners.getJSONObject(i).getString("name");
      }
    }
    return "";
  }

  private static void writeUInt24(byte[] bytes, int offset, long value) {
    bytes[offset] = (byte) (value >> 16);
    bytes[offset + 1] = (byte) (value >> 8);
    bytes[offset + 2] = (byte) value;
  }

  private static byte[] hex(String text) {
    byte[] bytes = new byte[text.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }

  private static void plain(HttpExchange exchange, int status, String json) {
    try {
      send(exchange, status, json);
    } catch (Exception e) {
      System.out.println("server: " + e);
    }
  }

  private static void send(HttpExchange exchange, int status, String body) throws Exception {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static byte[] readAll(InputStream in) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
