/*
 * Lists the reasons a v5 operation reports, each pairing a readable message with an integer code.
 * The codes mix HTTP-style statuses such as 401, 404 and 500 with small numbers. NONE is the entry
 * with code 200 and the message "Accepted".
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v5;

@SuppressWarnings({"UnusedDeclaration"})
public enum OperationFailureReasons
{
    // Enum.valueOf matches constant names, not messages or codes, so renaming a constant changes
    // which strings parse. Declaration order sets each ordinal().
    AUTHORIZATION_REQUIRED("Authorization Required", 401),
    WRONG_AUTHORIZATION_TOKEN("Wrong Authorization Token", 2),
    WRONG_DEVICE("Wrong Device", 3),
    WRONG_VERSION("Wrong Version", 9),
    PLATFORM_NOT_ALLOWED("Platform Not Allowed", 10),
    LOGIN_REQUIRED("Login is required", 4),
    USER_DOES_NOT_EXIST("User not found", 404),
    USER_IS_LOCKED("User is locked", 423),
    USER_HAS_EXPIRED("User has expired", 9),
    ACCESS_DENIED("Access denied", 400),
    INTERNAL_SERVER_ERROR("Internal server error", 500),
    TEMPORARILY_NOT_AVAILABLE("Temporarily Not Available", 480),
    NONE("Accepted", 200),
    BILLING_REJECT("Billing reject", 5),
    SMSC_REJECT("SMSC reject", 6),
    NOT_IMPLEMENTED("Not implemented", 7),
    GEOLOCATION_IS_NOT_ALLOWED("Not allowed to login from this geo location", 8),
    MOBILE_OPERATOR_IS_NOT_ALLOWED("Not allowed to login from current mobile operator", 11),
    TOO_MANY_ONLINE_IDENTIFIERS("Too many online identifiers", 12),
    AMBIGUOUS_RESULTS("Ambiguous results", 13);

    private final String message;

    // Both message and code are final and set once per constant, so they cannot change at runtime.
    private final int code;

    OperationFailureReasons(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

}
