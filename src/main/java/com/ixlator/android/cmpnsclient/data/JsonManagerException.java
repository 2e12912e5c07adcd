/*
 * Checked exception for CMPNS client errors that carries either a plain message with an optional
 * cause, or an HTTP status code with an error body.
 */
package com.ixlator.android.cmpnsclient.data;

class JsonManagerException extends Exception {
    protected final int httpStatusCode;
    protected String body;
    private static final String TAG = "JsonManager";

    JsonManagerException(String message) {
        super(message);
        // A status of -1 marks an error with no HTTP status, and getMessage then falls back to the
        // plain message.
        this.httpStatusCode = -1;
    }

    JsonManagerException(String message, Throwable cause) {
        super(message, cause);
        this.httpStatusCode = -1;
    }

    JsonManagerException(int httpStatusCode, ErrorResponse res) {
        super();

        this.httpStatusCode = httpStatusCode;
        body = res.toString();
    }


    public String getMessage() {
        if (httpStatusCode == -1)
            return super.getMessage();

        // For example, status 404 gives JsonManagerException{httpStatusCode=404, body='...'}, and
        // the body part is left out when body is null.
        final StringBuilder sb = new StringBuilder();
        sb.append("JsonManagerException");
        sb.append("{httpStatusCode=").append(httpStatusCode);

        if (body != null) {
            sb.append(", body='").append(body).append('\'');
        }

        sb.append('}');
        return sb.toString();
    }
}
