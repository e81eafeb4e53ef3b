package com.brivono.fs.trframework;

/**
 * TR Server error codes
 */
enum ServerErrorCode
{
    /**
     * The TR-Server sent a malformed or unexpected response
     */
    TRServerErrorCodeUnexpectedResponse(0xA001),
    /**
     * Response from TR-Server was missing a required header field
     */
    TRServerErrorCodeMissingHeaderField(0xA002),
    /**
     * Response from TR-Server was missing a required body field
     */
    TRServerErrorCodeMissingBodyField(0xA003),
    /**
     * Payload could not be decrypted
     */
    TRServerErrorCodeDecryptFailed(0xA004),
    /**
     * TR-Server provided an unexpected client challenge
     */
    TRServerErrorCodeClientChallengeMismatch(0xA005),
    /**
     * TR-Server provided an unexpected authorization ID
     */
    TRServerErrorCodeAuthorizationIdMismatch(0xA006),
    /**
     * TR-Server returned an error
     */
    TRServerErrorCodeAppError(0xA007),
    /**
     * Failed to get a TR-Server response
     */
    TRServerErrorCodeTimeout(0xA008),
    /**
     * Failed to get a TR-Server response
     */
    TRServerErrorCodeNetworkFailure(0xA009);

    /**
     * All codes sit in the block 0xA001 to 0xA009. For example, TRServerErrorCodeTimeout is
     * 0xA008, which is 40968.
     */
    private int code;

    ServerErrorCode(int error)
    {
        code = error;
    }

    /**
     * The timeout and network failure entries share a description but keep distinct codes. Compare
     * codes, not text.
     */
    public final int getCode()
    {
        return code;
    }
}
