/*
 * Exception for failed JSON server calls that keeps an optional HTTP status, a numeric error code
 * and a description derived from that code. Each constructor takes the code from a different
 * source: the fixed fallback 27, a SpecialType case, an HTTP status, or the server's
 * ErrorResponse. Every constructor logs the code and description through Log.d. getMessage returns
 * either the plain message or a built summary, depending on whether an HTTP status was stored.
 */
package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.util.Log;

import java.net.HttpURLConnection;

/**
 * Carries a numeric error code and text description; httpStatusCode is -1 when no HTTP status was
 * involved.
 */
public class JsonManagerException extends Exception {


    private static final String TAG = "JsonManagerException";

    /**
     * -1 when no HTTP status applies; any other value makes getMessage build a summary.
     */
    protected final int httpStatusCode;
    protected final int errorCode;
    /**
     * Always locally derived text, either from the code table or from a fixed SpecialType message,
     * and never the server's errorDescription.
     */
    protected final String description;
    /**
     * Not final, unlike the other fields; it stays null unless the exception is built from an
     * ErrorResponse.
     */
    protected String body;


    public JsonManagerException(String message) {
        super(message);
        this.httpStatusCode = -1;
        // 27 is the general fallback code; getDescriptionByCode has no entry for it, so its
        // description is "Unknown Error ID".
        this.errorCode = 27;
        this.description = getDescriptionByCode(errorCode);
        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description);
    }

    /**
     * Same fallback code 27 as the message-only constructor, and keeps the cause for the stack
     * trace.
     */
    public JsonManagerException(String message, Throwable cause) {
        super(message, cause);
        this.httpStatusCode = -1;
        this.errorCode = 27;
        this.description = getDescriptionByCode(errorCode);
        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description);
    }
    public JsonManagerException(String message, SpecialType specialType) {
        super(message);
        this.httpStatusCode = -1;
        // The switch names no value absent from SpecialType, so the default branch runs only if
        // constants are added; a null specialType throws NullPointerException.
        switch (specialType) {
            case NOT_CONNECTED:
               // NOT_CONNECTED and CONNECTION_TIMEOUT use codes 31 and 29 with fixed texts,
               // because getDescriptionByCode has no entries for those codes.
               this.errorCode = 31;
               this.description = "Not connected to internet";
                break;
            case CONNECTION_TIMEOUT:
                this.errorCode = 29;
                this.description = "Communication Timeout";
                break;
            case AUTHENTICATE_ERROR:
                this.errorCode = 5;
                this.description = getDescriptionByCode(this.errorCode);
                break;
            case INITALIZE_ERROR:
                // Code 0 gets its own text here, because getDescriptionByCode would give "Unknown
                // Error ID" for 0.
                this.errorCode = 0;
                this.description = "CMSSManager initialization was not completed";
                break;
            default:
                this.errorCode = 27;
                this.description = this.getDescriptionByCode(this.errorCode);
        }
        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description);

    }
    /**
     * Example: httpError 401 gives errorCode 5 and "Request should be authenticated"; 404 gives 27
     * and "Unknown Error ID".
     */
    public JsonManagerException(String message, int httpError) {
        super(message);
        this.httpStatusCode = httpError;

        // Only 401 and 500 map to specific codes; any other status falls back to 27.
        switch (httpError) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                errorCode = 5;
                break;
            case HttpURLConnection.HTTP_INTERNAL_ERROR:
                errorCode = 2;
                break;
            default:
                errorCode = 27;
        }

        this.description = getDescriptionByCode(errorCode);

        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description + ", httpStatusCode: " + httpError);
    }

    /**
     * Uses the server's own error code, and super(message) is not called, so the inherited message
     * is null; getMessage still builds text as long as httpError is not -1.
     */
    public JsonManagerException(int httpError, ErrorResponse cmssErrRes) {
        // A null cmssErrRes throws NullPointerException when body is built below.
        this.httpStatusCode = httpError;
        // Stored so getMessage can include the server response; only this constructor sets body.
        this.body = cmssErrRes.toString();

        // The server's errorDescription is not used; it survives only inside body.
        this.errorCode = cmssErrRes.getErrorCode();
        this.description = getDescriptionByCode(errorCode);


        Log.d(TAG, "errorCode: " + errorCode + ", description: " + description + ", httpStatusCode: " + httpError);
    }

    public int getErrorCode() {
        return errorCode;
    }


    @Override
    public String getMessage() {
        String ret;
        // -1 marks a non-HTTP failure, for which the plain message is returned; otherwise a
        // summary like JsonManagerException{httpStatusCode=401, errorCode='5', ...} is built.
        if (httpStatusCode == -1) {
            ret = super.getMessage();
        } else {
            final StringBuilder sb = new StringBuilder();
            sb.append(TAG);
            sb.append("{");
            sb.append("httpStatusCode=").append(httpStatusCode);
            if (body != null) {
                sb.append(", body='").append(body).append('\'');
            }
            // Code and description are quoted, e.g. errorCode='5', description='Request should be
            // authenticated'.
            sb.append(", errorCode='").append(errorCode).append('\'');
            sb.append(", description='").append(description).append('\'');
            sb.append('}');
            ret = sb.toString();
        }
        return ret;
    }

    /**
     * Only codes 2 to 15 have text; any other value, including 0 and 27, gives "Unknown Error ID".
     */
    private String getDescriptionByCode(int errorCode) {
        String desc = "Unknown Error ID";
        switch (errorCode) {
            case 2:
                desc = "Some unknown error occurred on the server";
                break;
            case 3:
                desc = "Request was denied due to restrictions on the server";
                break;
            case 4:
                desc = "During additional entity addon system discovered that the identity is in use by other user";
                break;
            case 5:
                desc = "Request should be authenticated";
                break;
            case 6:
                desc = "Validation code provided by the user is incorrect";
                break;
            case 7:
                desc = "Request ID is invalid, phone number should be validated again";
                break;
            case 8:
                desc = "Failed validating mobile number";
                break;
            case 9:
                desc = "Validation code has expired";
                break;
            case 10:
                desc = "Non mobile number is being used";
                break;
            case 11:
                desc = "Validation is ok but was issued for a different user";
                break;
            case 12:
                desc = "Login is being performed from an unassigned device";
                break;
            case 13:
                desc = "Target user was not located";
                break;
            case 14:
                desc = "Target social network is not connected to user or the credentials were changed";
                break;
            case 15:
                desc = "User is not active due to expiration reason";
                break;
        }
        return desc;
    }

    /**
     * Returns the locally derived text, not any description sent by the server.
     */
    public String getDescription() {
        return this.description;
    }
}
