/*
 * Carries the outcome of a logout: both tokens, a success flag and a failure reason, all set
 * through setters. Its two writers use the full field names as keys. toJsonObject builds a
 * JSONObject and toJsonString builds the same fields as text by hand.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BLogoutResultWrapper extends BaseJsonObject implements Jsonable, Serializable {
    private String authorizationToken;
    private String serverToken;
    private boolean operationResult;
    private OperationFailureReasons failureReason;

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public String getServerToken() {
        return serverToken;
    }

    public boolean isOperationResult() {
        return operationResult;
    }

    public void setOperationResult(boolean operationResult) {
        this.operationResult = operationResult;
    }

    public OperationFailureReasons getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(OperationFailureReasons failureReason) {
        this.failureReason = failureReason;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("BLogoutResultWrapper");
        sb.append("{");
        sb.append("operationResult=").append(operationResult);
        sb.append(", authorizationToken=").append(authorizationToken);
        sb.append(", serverToken=").append(serverToken);
        sb.append(", failureReason=").append(failureReason);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("operationResult", operationResult);
        json.put("authorizationToken", authorizationToken);
        json.put("serverToken", serverToken);
        // A null value put here removes its key, so a result with no failureReason has no
        // failureReason key.
        json.put("failureReason", failureReason);

        return json;
    }

    @Override
    public String toJsonString() throws JSONException {

        StringBuilder sb = new StringBuilder();

        sb.append("{");
        // Unlike toJsonObject, every value here is quoted. operationResult becomes the string
        // "true" or "false", and a null token or reason becomes the text null inside quotes.
        sb.append("\"operationResult\":\"").append(operationResult).append("\",");
        sb.append("\"authorizationToken\":\"").append(authorizationToken).append("\",");
        sb.append("\"serverToken\":\"").append(serverToken).append("\",");
        sb.append("\"failureReason\":\"").append(failureReason).append("\"");
        sb.append("}");

        // Escapes each slash after the text is built, so a token such as a/b appears as a\/b.
        return sb.toString().replace("/", "\\/");
    }
}
