// Stand-in for the Facebook SDK 3.x exception type that the sign-in stand-in reports.
package com.facebook;

public class FacebookException extends RuntimeException {

    /**
     * The SDK class also has constructors taking a cause.
     */
    public FacebookException(String message) {
        super(message);
    }
}
