package com.ixlator.android.cmmsclient.api;

public enum LanguageResourceFailureReason {

    /**
     * Each code is an HTTP status. Codes must stay unique, or findValue returns only the first
     * entry declared with a given code.
     */
    NONE("OK", 200),
    NOT_MODIFIED("not modified", 304),
    RECONDITION_FAILED("recondition failed", 412),
    NOT_FOUND("not found", 404),
    INTERNAL_SERVER_ERROR("Internal server error", 500);

    private final String message;
    private final int code;

    /**
     * Constructor
     *
     * @param message message
     * @param code code
     */
    private LanguageResourceFailureReason(String message, int code) {
        this.message = message;
        this.code = code;
    }

    /**
     * Retrieve the message associated with that state.
     *
     * @return Message associated with that state.
     */
    public String getMessage() {
        return this.message;
    }

    /**
     * Retrieve the code associated with that state.
     *
     * @return Code associated with that state.
     */
    public int getCode() {
        return this.code;
    }

    /**
     * Find the enum value by value
     *
     * @param value The value
     * @return Enum value, or INTERNAL_SERVER_ERROR if no value has that code
     */
    public static LanguageResourceFailureReason findValue(int value) {
        // Scans in declaration order and returns the first entry whose code matches.
        for (LanguageResourceFailureReason state : values()) {
            if (state.getCode() == value)
                return state;
        }
        // Never returns null: an unlisted code such as 401 maps to INTERNAL_SERVER_ERROR.
        return INTERNAL_SERVER_ERROR;
    }

}
