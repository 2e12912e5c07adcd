/*
 * Holds a boolean, two token strings and an optional OperationFailureReasons value, all filled
 * through setters since there is no JSON constructor. It renders them as a readable toString, an
 * org.json JSONObject, and hand-built JSON text. All three forms use the same long key names.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BStaticRegistrarResultWrapper extends BaseJsonObject implements Jsonable, Serializable {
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
        sb.append("BStaticRegistrarResultWrapper");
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
        // operationResult goes in as a JSON boolean and failureReason as the enum object itself.
        // org.json removes a key when put is given null, so unset tokens or an unset reason are
        // left out of the object.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("operationResult", operationResult);
        jsonObject.put("authorizationToken", authorizationToken);
        jsonObject.put("serverToken", serverToken);
        jsonObject.put("failureReason", failureReason);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Every value is quoted, so a true result is written as "operationResult":"true" rather
        // than as a JSON boolean. failureReason goes through the enum's toString, which this enum
        // does not override, so it gives the constant name, for example
        // "failureReason":"ACCESS_DENIED".
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"operationResult\":\"").append(operationResult).append("\",");
        sb.append("\"authorizationToken\":\"").append(authorizationToken).append("\",");
        sb.append("\"serverToken\":\"").append(serverToken).append("\",");
        sb.append("\"failureReason\":\"").append(failureReason).append("\"");
        sb.append("}");

        // escape forward slashes
        return sb.toString().replace("/", "\\/");
    }
}
