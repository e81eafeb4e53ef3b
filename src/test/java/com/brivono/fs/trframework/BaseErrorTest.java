/*
 * Checks how FrameworkError.fromJsonError maps a server error reply to an error code, details and
 * a message. serverError builds a POST request whose URL path ends in Sync and a response holding
 * only the status, and passes the parsed body both as a JSONObject and as a string map.
 */
package com.brivono.fs.trframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseErrorTest {

    /** An error reply as the server sends it: status and the JSON body {"ErrorCode", "Message"}. */
    private static FrameworkError serverError(int status, String body) throws Exception {
        HttpRequest request = new HttpRequest();
        request.setMethod("POST");
        request.setUrl("https://auth-host.example/api/Sync");
        HttpResponse response = new HttpResponse();
        response.setRequest(request);
        response.setStatusCode(status);
        JSONObject json = new JSONObject(body);
        return FrameworkError.fromJsonError(json, response, JsonUtils.toStringMap(json));
    }

    @Test
    public void serverErrorBodyMapsToItsErrorCode() throws Exception {
        assertEquals(ErrorCode.TRFrameworkErrorSerialNumberDisabled,
                serverError(400, "{\"ErrorCode\":\"KeyDisabled\",\"Message\":\"off\"}").getErrorCode());
        // The lower-case server code still maps to the bad-PIN error.
        assertEquals(ErrorCode.TRFrameworkErrorBadPin,
                serverError(400, "{\"ErrorCode\":\"badpin\"}").getErrorCode());
        // Status 401 gives the invalidated-authorization code even though the server code Other
        // matches nothing.
        FrameworkError unauthorized = serverError(401, "{\"ErrorCode\":\"Other\"}");
        assertEquals(ErrorCode.TRFrameworkErrorAuthorizationInvalidated, unauthorized.getErrorCode());
        assertTrue(FrameworkError.isUnauthorized(unauthorized));

        // Any other code keeps the server's code and message in the details and the text.
        FrameworkError exists = serverError(409, "{\"ErrorCode\":\"DeviceExistsAlready\",\"Message\":\"Known\"}");
        assertEquals(ErrorCode.TRFrameworkErrorUndefined, exists.getErrorCode());
        assertTrue(exists.isDeviceExists());
        assertEquals("409", exists.getDetail("HTTPStatusCode"));
        // The message opens with the method and last path segment, then the status, then the
        // server's code and message, one per line.
        assertTrue(exists.getMessage().startsWith("POST Sync\nHTTP 409\nServer Code: DeviceExistsAlready\nServer Msg: Known"));
    }
}
