/*
 * Builds Parcelable error values that carry a code, an optional cause, a message for display, a
 * recovery suggestion and a map of string details. The full constructor fills a missing message or
 * recovery text from per-code tables (describeError, recoveryFor) and appends the code in hex,
 * plus any numeric underlying code found in details. Static factories turn raw device and session
 * codes (through toErrorCode), HTTP responses, JSON error bodies, bad parameters, API misuse and
 * Bluetooth state into errors, and several of them replace the message after construction.
 * writeToParcel and the Parcel constructor must handle the fields in the same order: code, cause,
 * message, recovery, then details as a Bundle.
 */
package com.brivono.fs.trframework;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public final class FrameworkError implements Parcelable
{
    private ErrorCode errorCode;    /*!< Specific error code value. */
    private Exception cause;       /**< Underlying exception that triggered this error. */
    private String message;         /**< Primary error description, intended for display to the end user.  */
    private String recoverySuggestion;  /**< Additional error recovery details, intended for display to the end user.  */
    /**
     * May be null; after a parcel round trip an empty map also comes back as null, so callers
     * should go through getDetail rather than read it directly.
     */
    private HashMap<String, String> details;/**< Additional key value values containing any specific error details that might be helpful for support issues. */

    private FrameworkError()
    {
    }

    /** @exclude */
    public FrameworkError(ErrorCode errorCode, Exception cause)
    {
        // Passing null for message and recovery makes the full constructor derive both from the
        // code's table entries.
        this(errorCode, null, null, cause, null);
    }

    /** @exclude */
    public FrameworkError(ErrorCode errorCode)
    {
        this(errorCode, null, null, null, null);
    }

    /** @exclude */
    public FrameworkError(ErrorCode errorCode, HashMap<String, String> details)
    {
        this(errorCode, null, null, null, details);
    }

    /** @exclude */
    public FrameworkError(ErrorCode errorCode, Exception cause, HashMap<String, String> details)
    {
        this(errorCode, null, null, cause, details);
    }

    /** @exclude */
    public FrameworkError(ErrorCode errorCode, String message, String recoverySuggestion, Exception cause, HashMap<String, String> details)
    {
        this.errorCode = errorCode;

        // A message supplied by the caller is kept verbatim; only a null one is replaced by the
        // table text and given the code suffixes below.
        this.message = message;
        if(this.message == null)
        {
            this.message = describeError(errorCode);
            if (this.message != null)
            {
                // The code is appended in uppercase hex, so a code whose getCode() is 255 adds a
                // final line ending in "FF".
                this.message += "\nTRFrameworkError: " + Integer.toHexString(this.errorCode.getCode()).toUpperCase();
                if (details != null && details.containsKey("TRFrameworkUnderlyingError"))
                {
                    String errorCodeStr = details.get("TRFrameworkUnderlyingError");
                    if (errorCodeStr != null)
                    {
                        // Long.MAX_VALUE is the fallback for text that does not parse, so a
                        // non-numeric underlying value, such as an enum name stored by a server
                        // factory, adds no line; a value "255" adds a line ending in "FF".
                        long longValue = CodecUtil.parseLongOr(errorCodeStr, Long.MAX_VALUE);
                        if (longValue != Long.MAX_VALUE)
                        {
                            this.message += "\nUnderlyingErrorCode: " + Long.toHexString(longValue).toUpperCase();
                        }
                    }
                }
            }
        }

        this.recoverySuggestion = recoverySuggestion;
        if(this.recoverySuggestion == null)
        {
            // recoveryFor returns "" rather than null for codes without advice, so after this step
            // the suggestion is never null.
            this.recoverySuggestion = recoveryFor(errorCode);
        }

        this.cause = cause;
        // The map is stored by reference, so entries the caller adds or changes later show through
        // getDetail and are written to the parcel.
        this.details = details;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering one side without the
     * other mixes up the values.
     */
    private FrameworkError(Parcel parcel)
    {
        errorCode = ErrorCode.fromCode(parcel.readInt());
        cause = (Exception)parcel.readSerializable();
        message = parcel.readString();
        recoverySuggestion = parcel.readString();
        // An empty or missing Bundle becomes a null details map here.
        details = bundleToMap(parcel.readBundle(Bundle.class.getClassLoader()));
    }

    /** @exclude */
    void setRecoverySuggestion(String recoverySuggestion)
    {
        // Replaces whatever the constructor took from the recovery table, including with null.
        this.recoverySuggestion = recoverySuggestion;
    }

    /** @exclude */
    public final String getDetail(String key)
    {
        // Returns null when there are no details, when the key is absent, or when the key maps to
        // null.
        String value = null;
        if(details != null && details.containsKey(key))
        {
            value = details.get(key);
        }

        return value;
    }

    /** @exclude */
    public final Long getLong(String key)
    {
        // Gives null when the detail is absent, since null is passed as the fallback for a missing
        // or unparseable value.
        return CodecUtil.parseLongOrNull(getDetail(key), null);
    }

    /**
     * @return String indicating the error message.
     */
    public final String getMessage()
    {
        return message;
    }

    /**
     * Return the TRFrameworkErrorCode
     * @return Gets the {@link ErrorCode} for this error
     */
    public final ErrorCode getErrorCode()
    {
        return errorCode;
    }


    /** @exclude */
    static FrameworkError undefinedWithMessage(String message)
    {
        // The constructor first builds the table text with its hex suffix; all of it is then
        // replaced by the given message, even a null one, while the recovery text stays the empty
        // default for the undefined code.
        FrameworkError frameworkError = new FrameworkError(ErrorCode.TRFrameworkErrorUndefined);
        frameworkError.message = message;
        return frameworkError;
    }

    /** @exclude */
    static FrameworkError fromUnderlyingCode(int code)
    {
        // A code of 0 is treated as success and gives null, so callers must check for null before
        // using the result.
        FrameworkError error = null;

        if(code != 0)
        {
            ErrorCode frameworkErrorCode = toErrorCode(code);
            // This code lies in 36864 to 37119 and has no case of its own, so toErrorCode alone
            // would give the undefined device failure; here it is forced to
            // host-command-not-supported.
            if(code == 36908)
            {
                frameworkErrorCode = ErrorCode.TRFrameworkErrorHostCommandNotSupported;
            }

            HashMap<String, String> details = new HashMap<>();
            // The raw code is stored in decimal, and the constructor parses it back to add the hex
            // "UnderlyingErrorCode" line to the message.
            details.put("TRFrameworkUnderlyingError", String.valueOf(code));

            error = new FrameworkError(frameworkErrorCode, details);
        }

        return error;
    }

    /** @exclude */
    static FrameworkError fromErrorCode(int errorCode)
    {
        // Same mapping as fromUnderlyingCode but without its override, so 36908 gives the
        // undefined device failure here; 0 again gives null.
        FrameworkError error = null;
        if(errorCode != 0)
        {
            ErrorCode frameworkError = toErrorCode(errorCode);
            HashMap<String, String> details = new HashMap<>();
            details.put("TRFrameworkUnderlyingError", String.valueOf(errorCode));
            error = new FrameworkError(frameworkError, details);
        }

        return error;
    }

    /** @exclude */
    boolean isDeviceExists()
    {
        // The "ErrorCode" detail is the server's own code, which fromServerResponse copies in from
        // extraDetails; the comparison is case-sensitive.
        return ByteStrings.equalsNullSafe("DeviceExistsAlready", getDetail("ErrorCode"));
    }

    /** @exclude */
    boolean isFirmwareSetNotFound()
    {
        return ByteStrings.equalsNullSafe("FirmwareSetNotFound", getDetail("ErrorCode"));
    }

    /** @exclude */
    static FrameworkError networkFailure(HttpResponse response)
    {
        // The constructor's table message for sync failure is discarded below and rebuilt with
        // network details.
        ServerErrorCode serverErrorCode = ServerErrorCode.TRServerErrorCodeNetworkFailure;
        HashMap<String, String> details = new HashMap<>();
        details.put("TRFrameworkUnderlyingError", serverErrorCode.toString());
        details.put("HTTPMethod", response.getRequest().getMethod());
        details.put("URL", response.getRequest().getUrl());

        String lastSegment = UrlUtils.getUrlLastSegment(response);
        FrameworkError error = new FrameworkError(ErrorCode.TRFrameworkErrorSyncFailure, details);
        // The cause is set on the field after construction, so it has to be read from error.cause,
        // not from a constructor argument.
        error.cause = response.getException();

        String serverCodeAndMsg = "";
        if(error.cause != null)
        {
            serverCodeAndMsg = error.cause.getMessage();
        }

        // If there is no cause the first line is blank; if the cause's message is null, %s prints
        // "null". Both codes are printed in uppercase hex.
        error.message = String.format(Locale.US, "Network failure\n\n%s\n\n%s %s\nTRFramework Error: %X\nTRServer Error: %X",
                                        serverCodeAndMsg,
                                        response.getRequest().getMethod(),
                                        lastSegment,
                                        ErrorCode.TRFrameworkErrorSyncFailure.getCode(),
                                        serverErrorCode.getCode());

        return error;
    }

    /** @exclude */
    static FrameworkError fromServerResponse(ServerErrorCode serverErrorCode,
                                             HttpResponse response,
                                             HashMap<String, String> extraDetails)
    {
        // Every error built here uses the undefined framework code; the specific server code goes
        // into the details and the message only.
        HashMap<String, String> details = new HashMap<String, String>();
        details.put("TRFrameworkUnderlyingError", serverErrorCode.toString());

        details.put("HTTPMethod", response.getRequest().getMethod());
        details.put("HTTPStatusCode", String.valueOf(response.getStatusCode()));
        details.put("URL", response.getRequest().getUrl());

        String serverCode = "";
        String message = "";
        String lastSegment = UrlUtils.getUrlLastSegment(response);

        if(extraDetails != null)
        {
            // Extra details are merged after the standard keys, so an extra entry named
            // HTTPMethod, HTTPStatusCode or URL overwrites the value taken from the response.
            details.putAll(extraDetails);

            // Missing keys give null, which %s prints as "null" in the description.
            serverCode = extraDetails.get("ErrorCode");
            message = extraDetails.get("Message");
        }

        String description = String.format(Locale.US,
                                           "%s %s\nHTTP %d\nServer Code: %s\nServer Msg: %s\nTRFramework Error: %X\nTRServer Error: %X",
                                            response.getRequest().getMethod(),
                                            lastSegment,
                                            response.getStatusCode(),
                                            serverCode,
                                            message,
                                            ErrorCode.TRFrameworkErrorUndefined.getCode(),
                                            serverErrorCode.getCode());

        // The constructor's generated message is thrown away in favour of the formatted server
        // description.
        FrameworkError error = new FrameworkError(ErrorCode.TRFrameworkErrorUndefined, details);
        error.message = description;

        return error;
    }

    /** @exclude */
    static FrameworkError serverTimeout(HttpResponse response)
    {
        // Unlike the other server factories, this keeps the table message and recovery text for
        // server timeout, and the enum text in the underlying detail only adds a line if it parses
        // as a number.
        ServerErrorCode serverErrorCode = ServerErrorCode.TRServerErrorCodeTimeout;
        HashMap<String, String> details = new HashMap<>();
        details.put("TRFrameworkUnderlyingError", serverErrorCode.toString());
        details.put("HTTPMethod", response.getRequest().getMethod());
        details.put("URL", response.getRequest().getUrl());

        return new FrameworkError(ErrorCode.TRFrameworkErrorServerTimeout, details);
    }

    /** @exclude */
    static FrameworkError missingHeader(String headerField, HttpResponse response)
    {
        // The extra map has no ErrorCode or Message entries, so the description shows "null" for
        // the server code and message.
        HashMap<String, String> details = new HashMap<>();
        details.put("MissingHeaderField", headerField);
        return fromServerResponse(ServerErrorCode.TRServerErrorCodeMissingHeaderField, response, details);
    }

    /** @exclude */
    static FrameworkError fromSessionData(SessionData sessionData)
    {
        FrameworkError error = null;
        // An exit code of 0 means the session succeeded and the result is null.
        if(sessionData.exitCode != 0)
        {
            // For this exit code a stored session error is returned as is, keeping its own message
            // and details; without one the code falls through to toErrorCode, which maps it to the
            // undefined code because it is outside 36864 to 37119.
            if(sessionData.exitCode == 39465 && sessionData.error != null)
            {
                error = sessionData.error;
            }
            else
            {
                ErrorCode errorCode = toErrorCode(sessionData.exitCode);
                HashMap<String, String> details = new HashMap<>();
                details.put("TRFrameworkUnderlyingError", String.valueOf(sessionData.exitCode));
                // The device time is stored as a decimal string under the session time key, next
                // to the raw exit code.
                details.put("TRFrameworkKeyboxSessionTimeKey", String.valueOf(sessionData.deviceTime));
                error = new FrameworkError(errorCode, details);
            }
        }

        return error;
    }

    /** @exclude */
    static FrameworkError fromJsonError(JSONObject errorResponseJson, HttpResponse response, HashMap<String, String> details)
    {
        // The two server codes are matched ignoring case and are checked before the HTTP status,
        // so a 401 response whose body says BadPin gives the bad-pin error.
        String errorCode = JsonUtils.getString(errorResponseJson, "ErrorCode");
        FrameworkError error;
        if("KeyDisabled".equalsIgnoreCase(errorCode))
        {
            // The first three branches build plain errors with table text and no details; the
            // details argument is used only by the fallback branch.
            error = new FrameworkError(ErrorCode.TRFrameworkErrorSerialNumberDisabled);
        }
        else if("BadPin".equalsIgnoreCase(errorCode))
        {
            error = new FrameworkError(ErrorCode.TRFrameworkErrorBadPin);
        }
        else if(response.getStatusCode() == 401)
        {
            error = new FrameworkError(ErrorCode.TRFrameworkErrorAuthorizationInvalidated);
        }
        else
        {
            error = fromServerResponse(ServerErrorCode.TRServerErrorCodeAppError, response, details);
        }

        return error;
    }

    /** @exclude */
    static boolean isUnauthorized(FrameworkError error) { return error != null && error.getErrorCode() == ErrorCode.TRFrameworkErrorAuthorizationInvalidated; }

    /** @exclude */
    static boolean isDeactivated(FrameworkError error)
    {
        // Both checks accept null and return false for it.
        return error != null && error.getErrorCode() == ErrorCode.TRFrameworkErrorSerialNumberDisabled;
    }

    /** @exclude */
    static FrameworkError missingBody(String bodyField, HttpResponse response)
    {
        HashMap<String, String> details = new HashMap<>();
        details.put("MissingBodyField", bodyField);
        return FrameworkError.fromServerResponse(ServerErrorCode.TRServerErrorCodeMissingBodyField, response, details);
    }

    /** @exclude */
    static FrameworkError unexpectedResponse(String reason, HttpResponse response, Exception exception)
    {
        // fromServerResponse sets these same keys from the response, so this map adds nothing new;
        // the entries only overwrite equal values.
        HashMap<String, String> details = new HashMap<String, String>();
        details.put("HTTPMethod", response.getRequest().getMethod());
        details.put("HTTPStatusCode", String.valueOf(response.getStatusCode()));
        details.put("URL", response.getRequest().getUrl());

        FrameworkError error = fromServerResponse(ServerErrorCode.TRServerErrorCodeUnexpectedResponse, response, details);
        // The cause and message are set after the server factory runs, replacing its generic
        // description.
        error.cause = exception;

        String lastSegment = UrlUtils.getUrlLastSegment(response);
        // With no exception this part is empty, so the reason is followed directly by the blank
        // line and request line.
        String exceptionString = exception != null ? "\n\n" + exception.getMessage() : "";
        error.message = String.format(Locale.US,
                                      "Unexpected server response:\n\n%s%s\n\n%s %s\nHTTP %d\nTRFramework Error: %X\nTRServer Error: %X",
                                                        reason,
                                                        exceptionString,
                                                        response.getRequest().getMethod(),
                                                        lastSegment,
                                                        response.getStatusCode(),
                                                        ErrorCode.TRFrameworkErrorUndefined.getCode(),
                                                        ServerErrorCode.TRServerErrorCodeUnexpectedResponse.getCode());

        return error;
    }

    /** @exclude */
    static FrameworkError invalidParam(String paramKey, String reason)
    {
        HashMap<String, String> details = new HashMap<String, String>();
        details.put("TRFrameworkInvalidParamKey", paramKey);
        details.put("TRFrameworkInvalidParamReasonKey", reason);

        FrameworkError error = new FrameworkError(ErrorCode.TRFrameworkErrorInvalidParam, details);
        // Both texts are replaced after construction, so the table's generic "Invalid Param." and
        // "Check parameters." are never seen for this factory.
        error.message = String.format(Locale.US, "Invalid param: %s, Reason: %s", paramKey, reason);
        error.recoverySuggestion = String.format(Locale.US, "Check param %s", paramKey);

        return error;
    }

    /** @exclude */
    static FrameworkError invalidApiCall(String method, String reason)
    {
        HashMap<String, String> details = new HashMap<String, String>();
        details.put("TRFrameworkInvalidApiCallMethodKey", method);
        details.put("TRFrameworkInvalidApiCallReasonKey", reason);
        FrameworkError error = new FrameworkError(ErrorCode.TRFrameworkErrorInvalidApiCall, details);
        // The code is read back from the new error, so the hex shown is the invalid-API-call code;
        // the reason becomes the recovery suggestion rather than part of the message.
        error.message = String.format(Locale.US, "Error %X, invalid API Call to method %s.", error.errorCode.getCode(), method);
        error.recoverySuggestion = reason;
        return error;
    }

    /** @exclude */
    static FrameworkError notPermitted(String method)
    {
        // The method name goes into the message, and the fixed restriction text becomes the
        // recovery suggestion.
        return FrameworkError.invalidApiCall(method, "Only DKT keys are allowed to use this Api.");
    }

    /** @exclude */
    static FrameworkError checkBluetooth(Context context)
    {
        // Low-energy support is checked first, so hardware without it reports not-supported
        // whether or not Bluetooth is on; null means Bluetooth LE is present and enabled.
        FrameworkError error = null;
        if(!hasBluetoothLe(context))
        {
            error = new FrameworkError(ErrorCode.TRFrameworkErrorBTLENotSupported);
        }
        else if(!isBluetoothEnabled(context))
        {
            error = new FrameworkError(ErrorCode.TRFrameworkErrorBTLEOff);
        }

        return error;
    }

    /** @exclude */
    @Override
    public String toString()
    {
        // A null errorCode throws inside the try and falls back to Object.toString; otherwise the
        // output reads "0x" plus the hex code, a colon and the message.
        try
        {
            String msg = message != null ? message : "null";
            return String.format(Locale.US, "0x%X: %s", errorCode.getCode(), msg);
        }
        catch (Exception e)
        {
            return super.toString();
        }
    }

    @Override
    public int describeContents()
    {
        // No file descriptors are written, so there are no content flags to report.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        // The write order here is the read order in the Parcel constructor; cause goes through
        // Java serialization.
        parcel.writeInt(errorCode.getCode());
        parcel.writeSerializable(cause);
        parcel.writeString(message);
        parcel.writeString(recoverySuggestion);
        // A null details map is written as an empty Bundle, which the reader turns back into null.
        parcel.writeBundle(toBundle(details));
    }

    /** @exclude */
    private static boolean isBluetoothEnabled(Context context)
    {
        // A null adapter means there is no Bluetooth hardware and counts as disabled.
        BluetoothAdapter adapter = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** @exclude */
    private static boolean hasBluetoothLe(Context context)
    {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /** @exclude */
    // Maps an underlying host/device error code to a framework error code.
    static ErrorCode toErrorCode(int errorCode)
    {
        // Listed codes are matched first; only unlisted ones reach the range test in the default
        // branch.
        ErrorCode frameworkErrorCode;
        switch(errorCode)
        {
            case 36903:
            case 36939:
            case 36982:
                frameworkErrorCode = ErrorCode.TRFrameworkErrorTimeValidationFailed;
                break;

            case 36930:
            case 36931:
            case 36934:
            case 39431:
            case 39435:
            case 39472:
                frameworkErrorCode = ErrorCode.TRFrameworkErrorAuthorizationInvalidated;
                break;

            case 36929:
            case 36980:
            case 36981:
                frameworkErrorCode = ErrorCode.TRFrameworkErrorBrokerLockout;
                break;

            case 39443:
            case 39459:
                frameworkErrorCode = ErrorCode.TRFrameworkErrorDeviceCredentialsNotFound;
                break;

            case 36987:
                frameworkErrorCode = ErrorCode.TRFrameworkErrorPrivacyModeEnabled;
                break;

            case 36977:
            case 36978:
            case 36979:
                frameworkErrorCode = ErrorCode.TRFrameworkErrorIncorrectPinCode;
                break;

            case 36940:
                frameworkErrorCode = ErrorCode.TRFrameworkErrorOpenDeviceCardDataNotAccepted;
                break;

            case 36992:
            case 37084:
            case 37104:
            case 37105:
            case 37106:
            case 37107:
            case 37108:
            case 37109:
            case 37110:
            case 37111:
            case 37112:
                frameworkErrorCode = ErrorCode.TRFrameworkErrorBrokerMaintenanceRequired;
                break;

            case 36904:
            case 36998:
            case 37119:
            case 39426:
            case 39427:
            case 39441:
            case 39442:
                frameworkErrorCode = ErrorCode.TRFrameworkErrorDeviceCommunicationFailure;
                break;

            case 39457:
            case 39466:
            case 39468:
            case 39469:
            case 39470:
            case 39471:
                frameworkErrorCode = ErrorCode.TRFrameworkErrorDeviceConnectionFailure;
                break;

            case 39461:
                frameworkErrorCode = ErrorCode.TRFrameworkErrorRemoteRtcUpdateDownloadFailed;
                break;

            case 39462:
                frameworkErrorCode = ErrorCode.TRFrameworkErrorDeviceCommandPending;
                break;

            case 39463:
            case 39464:
                frameworkErrorCode = ErrorCode.TRFrameworkErrorDeviceActive;
                break;

            case 39447:
                frameworkErrorCode = ErrorCode.TRFrameworkErrorBTLEDisconnected;
                break;

            case 39678:
                frameworkErrorCode = ErrorCode.TRFrameworkErrorUserCancelled;
                break;

            default:
                // Unlisted codes from 36864 to 37119 inclusive count as device failures, so 37000
                // gives the undefined device failure, while 39000 gives the plain undefined code.
                if(errorCode >= 36864 && errorCode <= 37119)
                {
                    frameworkErrorCode = ErrorCode.TRFrameworkErrorUndefinedDeviceFailure;
                }
                else
                {
                    frameworkErrorCode = ErrorCode.TRFrameworkErrorUndefined;
                }
                break;
        }

        return frameworkErrorCode;
    }

    /** @exclude */
    private static String describeError(ErrorCode errorCode)
    {
        // Every branch assigns text; enum values without an entry get "Unknown-" followed by their
        // code in uppercase hex.
        String description;
        switch(errorCode)
        {
            case TRFrameworkErrorApiNotInitialized:
                description = "An API method was used prior to initializing TRFramework with an authorization code.";
                break;

            case TRFrameworkErrorAlreadyAuthorized:
                description = "Framework already authorized. You must remove authorizations to reset.";
                break;

            case TRFrameworkErrorBadPin:
                description = "Bad Pin";
                break;

            case TRFrameworkErrorSyncActive:
                description = "A sync is already active.";
                break;

            case TRFrameworkErrorDeviceActive:
                description = "A device operation is already active.";
                break;

            case TRFrameworkErrorOpenDeviceCardDataNotAccepted:
                description = "Card Data not accepted by lock.";
                break;

            case TRFrameworkErrorDeviceCommunicationFailure:
                description = "Device communication failure.";
                break;

            case TRFrameworkErrorSyncFailure:
                description = "Sync failure.";
                break;

            case TRFrameworkErrorDeviceConnectionFailure:
                description = "Device connection failure.";
                break;

            case TRFrameworkErrorDeviceCredentialsNotFound:
                description = "Device credentials not found.";
                break;

            case TRFrameworkErrorDiscoveryCancelled:
                description = "Discovery cancelled.";
                break;

            case TRFrameworkErrorBTLENotSupported:
                description = "Bluetooth LE Not supported on this device.";
                break;

            case TRFrameworkErrorBTLEOff:
                description = "Bluetooth is Off.";
                break;

            case TRFrameworkErrorBTLEDisconnected:
                description = "BTLE Link Disconnected.";
                break;

            case TRFrameworkErrorTimeValidationFailed:
                description = "Time validation failure.";
                break;

            case TRFrameworkErrorAuthorizationInvalidated:
                description = "Authorization Invalidated.";
                break;

            case TRFrameworkErrorScanningTooFrequently:
                description = "Scanning Too Frequently";
                break;

            case TRFrameworkErrorInvalidParam:
                description = "Invalid Param.";
                break;

            case TRFrameworkErrorSerialNumberDisabled:
                description = "LSN Disabled.";
                break;

            case TRFrameworkErrorInitFailureIncorrectPassword:
                description = "Incorrect database password.";
                break;

            case TRFrameworkErrorIncorrectPinCode:
                description = "Incorrect pin code.";
                break;

            case TRFrameworkErrorPrivacyModeEnabled:
                description = "Open denied by host lock.";
                break;

            case TRFrameworkErrorBrokerLockout:
                description = "Broker Lockout.";
                break;

            case TRFrameworkErrorBrokerMaintenanceRequired:
                description = "Maintenance required.";
                break;

            case TRFrameworkErrorUndefinedDeviceFailure:
                description = "Undefined Device Error.";
                break;

            case TRFrameworkErrorServerTimeout:
                description = "Server call timed out.";
                break;

            case TRFrameworkErrorHostCommandNotSupported:
                description = "Host command passthru not supported by broker.";
                break;

            case TRFrameworkErrorRemoteRtcUpdateDownloadFailed:
                description = "Remote RTC Download Failed.";
                break;

            case TRFrameworkErrorUndefined:
                description = "Undefined Error.";
                break;

            case TRFrameworkErrorUserCancelled:
                description = "Operation cancelled";
                break;

            case TRFrameworkErrorDeviceCommandPending:
                description = "Device Command Pending";
                break;

            default:
                description = String.format(Locale.US, "Unknown-%X", errorCode.getCode());
                break;
        }

        return description;
    }

    /** @exclude */
    private static String recoveryFor(ErrorCode errorCode)
    {
        // Codes without advice, such as sync failure, device communication failure, user cancelled
        // or undefined, return "" rather than null.
        String errorRecovery;
        switch(errorCode)
        {
            case TRFrameworkErrorApiNotInitialized:
                errorRecovery = "Call TRFramework setAuthorizationCode to initialize the framework.";
                break;

            case TRFrameworkErrorAlreadyAuthorized:
                errorRecovery = "Call TRFramework removeAuthorization to reset the framework.";
                break;

            case TRFrameworkErrorBadPin:
                errorRecovery = "Pending Pin is invalid.";
                break;

            case TRFrameworkErrorSyncActive:
                errorRecovery = "Wait for the current sync to finish.";
                break;

            case TRFrameworkErrorDeviceActive:
                errorRecovery = "Wait for the device action to finish.";
                break;

            case TRFrameworkErrorOpenDeviceCardDataNotAccepted:
                errorRecovery = "Retry the operation or re-sync credentials.";
                break;

            case TRFrameworkErrorDeviceConnectionFailure:
            case TRFrameworkErrorBTLEDisconnected:
                errorRecovery = "Try the device operation again.";
                break;

            case TRFrameworkErrorDeviceCredentialsNotFound:
                errorRecovery = "Re-sync credentials.";
                break;

            case TRFrameworkErrorBTLENotSupported:
                errorRecovery = "TRFramework will not work on this device.";
                break;

            case TRFrameworkErrorBTLEOff:
                errorRecovery = "Turn on Bluetooth and try again.";
                break;

            case TRFrameworkErrorTimeValidationFailed:
                errorRecovery = "Re-sync credentials and try again.  Then check broker time and/or credential access window.";
                break;

            case TRFrameworkErrorAuthorizationInvalidated:
                errorRecovery = "Call removeAuthorization, generate a new auth code, and then call setAuthorizationCode.";
                break;

            case TRFrameworkErrorScanningTooFrequently:
                errorRecovery = "Scan will continue automatically when OS allows.";
                break;

            case TRFrameworkErrorInvalidParam:
                errorRecovery = "Check parameters.";
                break;

            case TRFrameworkErrorSerialNumberDisabled:
                errorRecovery = "LSN has been disabled.  Re-enable and retry the sync.";
                break;

            case TRFrameworkErrorInitFailureIncorrectPassword:
                errorRecovery = "Check user pin code and try again.  If error persists, call [TRFramework resetSharedFramework] and re-authorize.";
                break;

            case TRFrameworkErrorIncorrectPinCode:
                errorRecovery = "Check user pin code and try again.";
                break;

            case TRFrameworkErrorPrivacyModeEnabled:
                errorRecovery = "Lock either has privacy mode enabled, or an out of shift payload was used.";
                break;

            case TRFrameworkErrorBrokerLockout:
                errorRecovery = "Wait 15 minutes and try again.";
                break;

            case TRFrameworkErrorBrokerMaintenanceRequired:
                errorRecovery = "Check the lock with a DKT to further diagnose the problem.";
                break;

            case TRFrameworkErrorUndefinedDeviceFailure:
                errorRecovery = "Try the operation again. If the problem persists, contact developer support.";
                break;

            case TRFrameworkErrorServerTimeout:
                errorRecovery = "Check sync timeout interval and/or network connection.";
                break;

            case TRFrameworkErrorHostCommandNotSupported:
                errorRecovery = "Check the firmware of the broker and upgrade if needed.";
                break;

            case TRFrameworkErrorRemoteRtcUpdateDownloadFailed:
                errorRecovery = "Verify the server supports remote RTC update or check network connection.";
                break;

            case TRFrameworkErrorDeviceCommandPending:
                errorRecovery = "Wait for the previous command to finish.";
                break;

            default:
                errorRecovery = "";
                break;
        }

        return errorRecovery;
    }

    /** @exclude */
    private static Bundle toBundle(HashMap<String, String> details)
    {
        // Every entry is copied as a string; a null map gives an empty Bundle, never null.
        Bundle bundle = new Bundle();
        if(details != null)
        {
            Set<String> keys = details.keySet();
            for(String key : keys)
            {
                bundle.putString(key, details.get(key));
            }
        }

        return bundle;
    }

    private static HashMap<String, String> bundleToMap(Bundle bundle)
    {
        // A null or empty Bundle gives null, so an empty details map does not survive a parcel
        // round trip.
        HashMap<String, String> details = null;
        if(bundle != null)
        {
            Set<String> keySet = bundle.keySet();
            if(keySet.size() > 0)
            {
                details = new HashMap<String, String>();

                for (String key : keySet)
                {
                    details.put(key, bundle.getString(key));
                }
            }
        }

        return details;
    }

    /**
     * Android finds this field by name to rebuild instances; it calls the private Parcel
     * constructor, which reads fields in write order.
     */
    public static final Creator<FrameworkError> CREATOR = new Creator<FrameworkError>()
    {
        @Override
        public FrameworkError createFromParcel(Parcel source)
        {
            return new FrameworkError(source);
        }

        @Override
        public FrameworkError[] newArray(int size)
        {
            return new FrameworkError[size];
        }
    };
}
