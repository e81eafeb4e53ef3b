package com.brivono.fs.trframework;

import android.content.Context;
import android.util.Base64;
import android.util.JsonReader;

import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The framework's client of the TR server. Each request is a POST to https://HOST/sync/ENDPOINT in
 * AuthSession's envelope, sent through RetryingRequestTask. Replies are stored on the request's
 * worker thread; every callback is delivered on the main thread.
 */
final class ServerSync {

    interface RtcCallback {
        void onRtcResult(FrameworkError error, byte[] cookie, long timestamp);
    }

    interface StringCallback {
        void onTransferResult(FrameworkError error, String data);
    }

    /** Reads a decrypted reply body: a JSONObject, or an unread JsonReader for the cookie load. */
    private interface Reply {
        FrameworkError onReply(Object body, HttpResponse response) throws Exception;
    }

    private interface Step {
        void run(FrameworkController.ErrorCallback done);
    }

    /** Rows of each upload queue sent by one sync; the rest wait for the next one. */
    private static final int UPLOAD_LIMIT = 1000;

    private static ServerSync instance;

    private final Context context;

    private ServerSync(Context context) {
        this.context = context;
    }

    static void initialize(Context context) {
        instance = new ServerSync(context.getApplicationContext());
    }

    static ServerSync getInstance() {
        return instance;
    }

    /**
     * Request A: the reply carries the KPIN token and the key's serial number.
     */
    void authorize(final FrameworkController.ErrorCallback callback) {
        final TrFrameworkDatabase db = TrFrameworkDatabase.getSharedInstance();
        send(db.getDns(), "Authorize", new JSONObject(), true, (body, response) -> {
            String token = JsonUtils.getString((JSONObject) body, "KpinToken");
            if (token == null) {
                return FrameworkError.missingBody("KpinToken", response);
            }
            db.storeKpinToken(Base64.decode(token, Base64.NO_WRAP));
            db.setSerialNumber(JsonUtils.getLong((JSONObject) body, "KeySerialNumber", 0));
            return null;
        }, error -> deliver(callback, error));
    }

    /**
     * Request B: Full and Activity jobs send the upload queues, Full and Credentials jobs reload
     * the cookies, owners, device names and firmware sets. The first error ends the job.
     */
    void executeSync(SyncJob job, FrameworkController.ErrorCallback callback) {
        ArrayList<Step> steps = new ArrayList<>();
        if (job.includesActivity()) {
            steps.add(this::uploadActivity);
        }
        if (job.includesCredentials()) {
            steps.add(this::loadCookies);
            steps.add(this::loadOwners);
        }
        runSteps(steps, callback);
    }

    private void runSteps(final ArrayList<Step> steps, final FrameworkController.ErrorCallback callback) {
        if (steps.isEmpty()) {
            deliver(callback, null);
            return;
        }
        steps.remove(0).run(error -> {
            if (error != null) {
                deliver(callback, error);
            } else {
                runSteps(steps, callback);
            }
        });
    }

    /**
     * Rows are deleted only after the server accepted them, so a failed upload sends them again.
     */
    private void uploadActivity(FrameworkController.ErrorCallback done) {
        final TrFrameworkDatabase db = TrFrameworkDatabase.getSharedInstance();
        final ArrayList<TrackingRecord> tracking = db.getTrackingEntries(UPLOAD_LIMIT);
        final ArrayList<BeaconRecord> beacons = db.getBeaconsBefore(UPLOAD_LIMIT, System.currentTimeMillis());
        // Only rows present now are marked, so a log written during the upload stays for the next.
        db.markAllDebugLogsPending();
        final ArrayList<DebugLogEntry> logs = db.getPendingDebugLogs(UPLOAD_LIMIT);
        final ArrayList<TrRemoteProgrammingCompletion> completions = db.findAll(TrRemoteProgrammingCompletion.class, null, null, null, String.valueOf(UPLOAD_LIMIT));
        final ArrayList<DeviceEntity> devices = db.getDeviceEntities();

        JSONObject body = new JSONObject();
        JsonUtils.put(body, "Tracking", toJsonArray(tracking));
        JsonUtils.put(body, "Beacons", toJsonArray(beacons));
        JsonUtils.put(body, "DebugLogs", toJsonArray(logs));
        JsonUtils.put(body, "RemoteProgrammingCompletions", toJsonArray(completions));
        JsonUtils.put(body, "Devices", toJsonArray(devices));
        send(db.getDns(), "Activity", body, true, (reply, response) -> {
            db.deleteTrackingInBatches(tracking);
            db.deleteBeaconsInBatches(beacons);
            db.deleteDebugLogsInBatches(logs);
            db.deleteCompletionsInBatches(completions);
            for (DeviceEntity device : devices) {
                db.deleteWhere("tr_device_entity", "id = ?", device.getKeys());
            }
            return null;
        }, done);
    }

    /**
     * The reply is the whole cookie set, which replaces the stored one.
     */
    private void loadCookies(FrameworkController.ErrorCallback done) {
        final TrFrameworkDatabase db = TrFrameworkDatabase.getSharedInstance();
        send(db.getDns(), "Cookies", new JSONObject(), false, (body, response) -> {
            if (!(body instanceof JsonReader)) {
                return FrameworkError.missingBody("Cookies", response);
            }
            db.bulkInsertCookies((JsonReader) body);
            return null;
        }, done);
    }

    /**
     * Sends the owners held (with their image dates) and stores the owners of the reply, each with
     * its device names and firmware sets. Owners missing from the reply are removed.
     */
    private void loadOwners(FrameworkController.ErrorCallback done) {
        final TrFrameworkDatabase db = TrFrameworkDatabase.getSharedInstance();
        JSONObject body = new JSONObject();
        JsonUtils.put(body, "Owners", toJsonArray(db.getOwners()));
        send(db.getDns(), "Owners", body, true, (reply, response) -> {
            JSONArray owners = JsonUtils.getJsonArray((JSONObject) reply, "Owners");
            if (owners == null) {
                return FrameworkError.missingBody("Owners", response);
            }
            ArrayList<Long> removed = db.getOwnerIds();
            for (int i = 0; i < owners.length(); i++) {
                JSONObject json = owners.getJSONObject(i);
                OwnerData owner = new OwnerData();
                owner.fromJson(json);
                removed.remove(owner.getId());
                db.insertOrUpdate(OwnerData.class, owner);
                db.deleteDeviceNamesForOwner(owner.getId());
                db.insertAll(DeviceNameEntity.class, JsonUtils.parseList(DeviceNameEntity.class, JsonUtils.getJsonArray(json, "DeviceNames")));
                db.replaceFirmwareSets(JsonUtils.parseList(FirmwareSet.class, JsonUtils.getJsonArray(json, "FirmwareSets")), owner.getId());
            }
            for (Long id : removed) {
                db.deleteWhere("tr_owner_data", "id = ?", new String[] { String.valueOf(id) });
                db.deleteDeviceNamesForOwner(id);
                db.removeFirmwareSets(id);
            }
            return null;
        }, done);
    }

    /**
     * Request C, to the inventory host (the sync host when the config cookie names none). A device
     * the inventory already holds is reported as DeviceExistsAlready.
     */
    void transferInventory(DeviceRecord device, final FrameworkController.ErrorCallback callback) {
        TrFrameworkDatabase db = TrFrameworkDatabase.getSharedInstance();
        String host = db.getInventoryDns();
        if (host.isEmpty()) {
            host = db.getDns();
        }
        send(host, "Inventory", DeviceEntity.fromDeviceRecord(device).toJson(), true, (body, response) -> null,
                error -> deliver(callback, error));
    }

    /**
     * Request D: stores the owner's remote-programming cookies.
     */
    void fetchRemoteProgramming(Long ownerId, final FrameworkController.ErrorCallback callback) {
        final TrFrameworkDatabase db = TrFrameworkDatabase.getSharedInstance();
        JSONObject body = new JSONObject();
        JsonUtils.put(body, "OwnerID", ownerId);
        send(db.getDns(), "RemoteProgramming", body, true, (reply, response) -> {
            JSONArray cookies = JsonUtils.getJsonArray((JSONObject) reply, "Cookies");
            if (cookies == null) {
                return FrameworkError.missingBody("Cookies", response);
            }
            for (RemoteProgrammingCookie cookie : JsonUtils.parseList(RemoteProgrammingCookie.class, cookies)) {
                db.insertOrUpdate(RemoteProgrammingCookie.class, cookie);
            }
            return null;
        }, error -> deliver(callback, error));
    }

    /**
     * Request E: sends the fence (an empty object for null). Without the GeolocationSync feature
     * (feature level 1) there is nothing to send and the callback gets no error.
     */
    void syncGeoLocation(GeoFence fence, final FrameworkController.ErrorCallback callback) {
        TrFrameworkDatabase db = TrFrameworkDatabase.getSharedInstance();
        if (db.getFeatureLevel() < 1) {
            deliver(callback, null);
            return;
        }
        send(db.getDns(), "GeoLocation", fence != null ? fence.toJson() : new JSONObject(), true, (body, response) -> null,
                error -> deliver(callback, error));
    }

    /**
     * Request F: an RTC update cookie for the box's challenge, and the time it sets.
     */
    void fetchRtcCookie(byte[] challenge, String serialNumber, final RtcCallback callback) {
        final byte[][] cookie = new byte[1][];
        final long[] timestamp = new long[1];
        JSONObject body = new JSONObject();
        JsonUtils.put(body, "SerialNumber", serialNumber);
        JsonUtils.put(body, "Challenge", Base64.encodeToString(challenge, Base64.NO_WRAP));
        send(TrFrameworkDatabase.getSharedInstance().getDns(), "RtcCookie", body, true, (reply, response) -> {
            cookie[0] = JsonUtils.getBytes((JSONObject) reply, "Cookie");
            if (cookie[0] == null) {
                return FrameworkError.missingBody("Cookie", response);
            }
            timestamp[0] = JsonUtils.getLong((JSONObject) reply, "Timestamp", 0);
            return null;
        }, error -> ThreadUtil.post(() -> callback.onRtcResult(error, error == null ? cookie[0] : null, timestamp[0])));
    }

    /**
     * The session key (the Auth header's IV) is the authorization id, which the server reads from
     * the clear ID header. The body is sealed like a reply body: with the encryption key under the
     * request's client challenge. done runs on the request's worker thread. Without the host, key
     * and authorization id that setAuthorizationCode stores nothing is sent.
     */
    private void send(String host, String endpoint, JSONObject body, final boolean readAsJson, final Reply reply, final FrameworkController.ErrorCallback done) {
        TrFrameworkDatabase db = TrFrameworkDatabase.getSharedInstance();
        if (!db.hasCompleteCredentials()) {
            done.onComplete(new FrameworkError(ErrorCode.TRFrameworkErrorApiNotInitialized));
            return;
        }
        final AuthSession session = new AuthSession(db.getAuthorizationId(), PhoneInfo.getModel(context));
        session.encryptionKey = db.getEncryptionKey();
        session.authorizationBytes = db.getAuthorizationId();

        HttpRequest request = new HttpRequest();
        request.setUrl(buildUrl(host, endpoint));
        request.setMethod("POST");
        request.setHeaders(session.buildHeaders());
        request.setTimeout((int) db.getSyncTimeout());
        request.setBody(CipherUtil.encryptString(session.encryptionKey, Base64.decode(session.clientChallenge, Base64.NO_WRAP), body.toString(), true));
        new RetryingRequestTask(response -> done.onComplete(readReply(session, response, readAsJson, reply))).execute(request);
    }

    /**
     * Error replies are plain JSON {"ErrorCode", "Message"}: a caller the server rejects has no
     * key to read them with.
     */
    private static FrameworkError readReply(AuthSession session, HttpResponse response, boolean readAsJson, Reply reply) {
        Exception exception = response.getException();
        if (exception != null) {
            return exception instanceof SocketTimeoutException ? FrameworkError.serverTimeout(response) : FrameworkError.networkFailure(response);
        }
        if (!response.isSuccess()) {
            JSONObject json = JsonUtils.parseObject(new String((byte[]) response.getBody(), StandardCharsets.UTF_8));
            if (json == null) {
                json = new JSONObject();
            }
            return FrameworkError.fromJsonError(json, response, JsonUtils.toStringMap(json));
        }

        FrameworkError error = session.parseAuthResponse(response);
        if (error == null) {
            error = session.parseResponseBody(response, readAsJson);
        }
        if (error == null) {
            TrFrameworkDatabase.getSharedInstance().setServerApiVersion(session.serverApiVersion);
            try {
                error = reply.onReply(session.parsedBody, response);
            } catch (Exception e) {
                error = FrameworkError.unexpectedResponse("Reply could not be read", response, e);
            }
        }
        return error;
    }

    /**
     * The system property "trframework.server" (e.g. http://127.0.0.1:8080), when set, replaces
     * scheme and authority: runs and tests point the sync host at a local server that way.
     */
    private static String buildUrl(String host, String endpoint) {
        String base = System.getProperty("trframework.server", "https://" + host);
        return base + "/sync/" + endpoint;
    }

    private static JSONArray toJsonArray(ArrayList<? extends JsonParcelable> rows) {
        JSONArray array = new JSONArray();
        for (JsonParcelable row : rows) {
            array.put(row.toJson());
        }
        return array;
    }

    private static void deliver(final FrameworkController.ErrorCallback callback, final FrameworkError error) {
        ThreadUtil.post(() -> CallbackDispatcher.dispatch(callback, error));
    }
}
