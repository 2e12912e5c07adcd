/*
 * Pairs each language resource outcome with a message and an HTTP-style status code, and findValue
 * turns a numeric code back into a constant.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

public enum LanguageResourceFailureReason {

    NONE("OK", 200),
    NOT_MODIFIED("not modified",304),
    RECONDITION_FAILED("recondition failed",412),
    NOT_FOUND("not found", 404),
    INTERNAL_SERVER_ERROR("Internal server error", 500);


    private final String message;
    private final int code;

    private LanguageResourceFailureReason(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

    /**
     * Walks values() in declaration order and returns the constant with an equal code, and since
     * no two constants share a code, at most one can match. Any other code falls back to
     * INTERNAL_SERVER_ERROR: findValue(304) gives NOT_MODIFIED, and findValue(401) gives
     * INTERNAL_SERVER_ERROR.
     */
    public static LanguageResourceFailureReason findValue(final int code) {
        for (LanguageResourceFailureReason languageResourceFailureReason : LanguageResourceFailureReason.values()) {
            if (languageResourceFailureReason.getCode() == code)
                return languageResourceFailureReason;
        }
        return INTERNAL_SERVER_ERROR;
    }
}
