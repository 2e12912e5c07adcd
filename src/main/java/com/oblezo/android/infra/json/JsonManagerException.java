/*
 * Exception for failed JSON requests that records an HTTP status code and, when built from an
 * HttpResponse, the response body. Constructors that take no status code set it to -1. The
 * HttpResponse constructor reads the body only for statuses other than 200, using
 * BaseJsonManager.convertStreamToString. getMessage then replaces the plain message with a summary
 * of the status and body.
 */
package com.oblezo.android.infra.json;

import com.oblezo.mvutil.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;

public class JsonManagerException extends Exception {
    private static final String TAG = "JsonManager";
    protected final int httpStatusCode;
    protected String body;

    public JsonManagerException(int httpStatusCode) {
        super("Bad HTTP status code: " + httpStatusCode);
        this.httpStatusCode = httpStatusCode;
    }

    public JsonManagerException(String message, int httpStatusCode) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public JsonManagerException(String message) {
        super(message);
        this.httpStatusCode = -1;
    }

    public JsonManagerException(String message, Throwable cause) {
        super(message, cause);
        this.httpStatusCode = -1;
    }

    /**
     * Passes no message to the superclass; body stays null when the status is 200, when there is
     * no entity, or when reading fails.
     */
    public JsonManagerException(HttpResponse response) {
        StatusLine statusLine = response.getStatusLine();
        this.httpStatusCode = statusLine.getStatusCode();
        if (this.httpStatusCode != HttpStatus.SC_OK) {
            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                body = null;
                try {
                    final InputStream instream = entity.getContent();
                    body = BaseJsonManager.convertStreamToString(instream);
                    // The stream is closed only when reading succeeds; an IOException skips the
                    // close and is just logged.
                    instream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Oops (JsonManagerException Ctr)", e);
                }
            }

        }
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    public String getBody() {
        return body;
    }

    @Override
    public String getMessage() {
        // Without a captured body the message is the one given to the constructor, which is null
        // for the HttpResponse constructor.
        if (body == null) {
            return super.getMessage();
        }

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
