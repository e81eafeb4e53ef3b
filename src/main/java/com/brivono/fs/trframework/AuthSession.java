/*
 * Tracks one authenticated exchange with the server: it builds the request headers and checks and
 * decrypts what comes back. The constructor creates a random client challenge. buildHeaders sends
 * that challenge in an encrypted Auth header next to a plaintext ID header. parseAuthResponse
 * decrypts the reply's Auth header, requires the same challenge to come back, and records the
 * server sync code and API version. parseResponseBody then decrypts the body into parsedBody. When
 * isEncrypted is true, the body key is the decoded client challenge, so the challenge set here
 * must still be in place when the response is read.
 */
package com.brivono.fs.trframework;

import android.util.Base64;
import android.util.JsonReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/** ==========================================================================
Used to track state relating to server authentication and communication.
*/
class AuthSession
{
   // ----------------------------------------
   byte[] encryptionKey;
   /**
    * Raw authorization id; buildIdHeader re-encodes it into authorizationId on every call when it
    * is non-null.
    */
   byte[] authorizationBytes;
   private byte[] sessionKey;

   String localSyncCode;
   String serverSyncCode;

   String clientChallenge;
   private String serverChallenge;

   Object parsedBody;

   private String authorizationId;  // this is the Base-64 encoded string for authorizationBytes
   private String hardwareInfo;

   /**
    * At 2 or above, isEncrypted is true, which switches body decryption to the challenge key and
    * turns on gzip decompression of streamed bodies.
    */
   private int encryptionVersion = 2;
   private int clientApiVersion = 7;
   /**
    * Stays 0 until parseAuthResponse reads the ApiVersion response header.
    */
   int serverApiVersion = 0;

   // ----------------------------------------
   AuthSession(byte[] sessionKey, String hardwareInfo)
   {
      this.sessionKey = sessionKey;
      this.hardwareInfo = hardwareInfo;
      // 16 random bytes encode with NO_WRAP to one 24-character Base64 string with no line breaks,
      // safe to embed in a header value.
      this.clientChallenge = generateChallenge();
      this.localSyncCode = "0000";
   }

   /**
    * Tries the text as a JSON object first, then as a raw JSON value; callers treat a null result
    * as unparseable.
    */
   private Object parseValue(final String token)
   {
      Object result = JsonUtils.parseJsonObject(token);
      if (result != null) { return result; }
      return JsonUtils.parseRawValue(token);
   }

   private String generateChallenge()
   {
      byte[] challenge = CipherUtil.randomBytes(16);
      return Base64.encodeToString(challenge, Base64.NO_WRAP);
   }

   private String buildIdHeader()
   {
      // When authorizationBytes is null, the previous authorizationId is kept and sent as is.
      if (authorizationBytes != null) {
         authorizationId = Base64.encodeToString(authorizationBytes, Base64.NO_WRAP);
      }

      final HashMap<String, Object> headerValues = new HashMap<>();
      headerValues.put("AuthorizationID", authorizationId);
      headerValues.put("EncryptionVersion", encryptionVersion);
      return JsonUtils.toJsonString(headerValues);
   }

   private String buildAuthHeader()
   {
      HashMap<String, Object> headerValues = new HashMap<>();
      headerValues.put("AuthorizationID", authorizationId);
      headerValues.put("SyncCode", localSyncCode);
      headerValues.put("HardwareInfo", hardwareInfo);
      headerValues.put("ClientChallenge", clientChallenge);

      return JsonUtils.toJsonString(headerValues);
   }

   /**
    * Both sides must be non-null, so a reply without a challenge never counts as a match.
    */
   private boolean challengeMatches()
   {
      return ((clientChallenge != null) && (serverChallenge != null) && (clientChallenge.equals(serverChallenge)));
   }

   final FrameworkError parseAuthResponse(HttpResponse httpResponse)
   {
      try {
         final String authHeader = httpResponse.getHeader("Auth");
         // Returns null on success and a FrameworkError otherwise; callers test for null rather
         // than catching exceptions.
         if (authHeader == null) { return FrameworkError.missingHeader("Auth", httpResponse); }

         final String authJson = CipherUtil.decryptFromBase64(this.encryptionKey, this.sessionKey, authHeader, isEncrypted());
         if (authJson == null) { return FrameworkError.fromServerResponse(ServerErrorCode.TRServerErrorCodeDecryptFailed, httpResponse, null); }

         // the header carries the client challenge, so its content is not logged
         FrameworkLogger.logDebug(getClass(), "parseResponse", "Auth Header JSON received");
         JSONObject object = new JSONObject(authJson);
         this.serverSyncCode = JsonUtils.getString(object, "SyncCode");
         this.serverChallenge = JsonUtils.getString(object, "ClientChallenge");
         final boolean serverSupportsVersionInfo = JsonUtils.getBoolean(object, "ServerSupportsVersionInfo", false);

         // The order of checks decides which error is reported: a missing challenge first, then a
         // missing sync code, then a mismatch.
         if (this.serverChallenge == null) { return FrameworkError.missingHeader("Auth.ClientChallenge", httpResponse); }
         if (this.serverSyncCode == null) { return FrameworkError.missingHeader("Auth.SyncCode", httpResponse); }
         if (!challengeMatches()) { return FrameworkError.fromServerResponse(ServerErrorCode.TRServerErrorCodeClientChallengeMismatch, httpResponse, null); }

         // A missing or unparseable ApiVersion header leaves the server version at 0.
         this.serverApiVersion = ParseUtil.parseIntOrDefault(httpResponse.getHeader("ApiVersion"), 0);
         return null;
      }
      catch (Exception e) {
         // Any exception from decryption or JSON parsing becomes an undefined framework error
         // instead of propagating.
         return new FrameworkError(ErrorCode.TRFrameworkErrorUndefined, e);
      }
   }

   final FrameworkError parseResponseBody(HttpResponse httpResponse, boolean readAsJson)
   {
      try {
         byte[] decryptionKey = this.sessionKey;
         if (isEncrypted()) {
            // When encrypted, the body key comes from the client challenge, not the session key,
            // so the body only decrypts with the challenge this session sent.
            decryptionKey = Base64.decode(this.clientChallenge, Base64.DEFAULT);
         }

         final Object bodyObject = httpResponse.getBody();
         if ((bodyObject != null) && (bodyObject instanceof byte[])) {
            final byte[] body = (byte[])bodyObject;
            if (body.length > 0) {
               byte[] encryptedData = Base64.decode(body, Base64.DEFAULT);

               if (readAsJson) {
                  String responseJson = CipherUtil.decryptToString(encryptionKey, decryptionKey, encryptedData, isEncrypted());
                  parsedBody = parseValue(responseJson);
                  // If the decrypted text is neither an object nor a raw value, the plain string
                  // is kept as the body.
                  if (parsedBody == null) { parsedBody = responseJson; }
                  FrameworkLogger.logDebug(getClass(), "parseBody", "Body JSON received");
               }
               else {
                  byte[] decryptBytes = CipherUtil.aesCbcCrypt(encryptionKey, decryptionKey, encryptedData, !isEncrypted());

                  ByteArrayInputStream in = new ByteArrayInputStream(decryptBytes);

                  InputStreamReader reader;
                  // decompress the bytes
                  if (isEncrypted()) {
                     GZIPInputStream gzipInputStream = new GZIPInputStream(new BufferedInputStream(in));
                     reader = new InputStreamReader(gzipInputStream);
                  }
                  else {
                     reader = new InputStreamReader(in);
                  }

                  JsonReader jsonReader = new JsonReader(reader);
                  // The reader is stored unread; the caller consumes it, and its stream stays open
                  // until then.
                  parsedBody = jsonReader;
               }
            } // if != 0
         } // if is byte[]

         // Only below encryption version 2 does an undecoded body (for example a non-byte[] body
         // or an empty array) fall through as is.
         if ((encryptionVersion < 2) && (this.parsedBody == null) && (httpResponse.getBody() != null)) { this.parsedBody = httpResponse.getBody(); }
         return null;
      }
      catch (Exception e) {
         return new FrameworkError(ErrorCode.TRFrameworkErrorUndefined, e);
      }
   }

   final HashMap<String, String> buildHeaders()
   {
      // Must run before buildAuthHeader, because it refreshes authorizationId, which the Auth
      // header also carries.
      final String idHeader = buildIdHeader();
      final String authHeader = buildAuthHeader();
      final String encryptedAuthHeader = CipherUtil.encryptString(this.encryptionKey, this.sessionKey, authHeader, isEncrypted());

      HashMap<String, String> headers = new HashMap<String, String>();
      headers.put("ID", idHeader);
      headers.put("Auth", encryptedAuthHeader);
      headers.put("apiVersion", String.valueOf(clientApiVersion));
      return headers;
   }

   final boolean isEncrypted() { return encryptionVersion >= 2; }
}
