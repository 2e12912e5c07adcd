/*
 * Carries the result of an uninstall call, read from a JSON object and written back as JSON. The
 * constructor fills four fields through the inherited BaseJsonObject helpers; toJsonObject and
 * toJsonString produce the same four keys, and toString shows them for logs. Since setters are
 * public, a parsed result can be changed before it is serialized again.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UninstallServiceResultWrapper  extends BaseJsonObject implements Jsonable,Serializable{

    private boolean operationResult;
    private String authorizationToken;
    private String serverToken;
    private OperationFailureReasons failureReason;

    /**
     * Fills the tokens and operationResult by key lookup, then converts the failureReason text
     * with OperationFailureReasons.valueOf, which needs the exact constant name.
     */
    public UninstallServiceResultWrapper(JSONObject jsonObject){
        this.authorizationToken = getJsonStringValue(jsonObject, "authorizationToken");
        this.serverToken = getJsonStringValue(jsonObject, "serverToken");
        this.operationResult = getJsonBooleanValue(jsonObject,"operationResult");
        // An absent or empty failureReason, or the text "null", leaves the field null.
        String tmp = getJsonStringValue(jsonObject, "failureReason");
        if (tmp != null && !tmp.equals("") && !tmp.equals("null")) {
            failureReason = OperationFailureReasons.valueOf(tmp);
        }
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public String getServerToken() {
        return serverToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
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
        sb.append("UninstallServiceResultWrapper");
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

        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("operationResult", operationResult);
        jsonObject.put("authorizationToken", authorizationToken);
        jsonObject.put("serverToken", serverToken);
        // org.json's put removes a key whose value is null, so fields that are not set are missing
        // from this object rather than holding JSON null.
        jsonObject.put("failureReason", failureReason);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {

        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Every value is placed inside quotes, so the boolean comes out as the text "true" or
        // "false"; a null reason comes out as "null", which the constructor reads back as no
        // reason.
        sb.append("\"operationResult\":\"").append(operationResult).append("\",");
        sb.append("\"authorizationToken\":\"").append(authorizationToken).append("\",");
        sb.append("\"serverToken\":\"").append(serverToken).append("\",");
        sb.append("\"failureReason\":\"").append(failureReason).append("\"");
        sb.append("}");
        // Every forward slash is written as \/ and decodes back to / in any JSON reader; a
        // serverToken of p/q becomes p\/q.
        return sb.toString().replace("/","\\/");

    }
}
