/*
 * Carries the result of a reactivate call, parsed from a JSON object and able to write itself back
 * out as JSON. The constructor fills four fields through the inherited BaseJsonObject helpers;
 * toJsonObject and toJsonString write the same four keys, and toString lists them for logs.
 * Because setters stay public, a parsed result can be changed before it is serialized again.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ReactivateServiceResultWrapper extends BaseJsonObject implements Jsonable,Serializable{

    private boolean operationResult;
    private String authorizationToken;
    private String serverToken;
    private OperationFailureReasons failureReason;

    /**
     * Reads the two tokens and operationResult by key, then maps the failureReason text to an
     * OperationFailureReasons value through valueOf, which needs an exact match on the constant
     * name.
     */
    public ReactivateServiceResultWrapper(JSONObject jsonObject){
        this.authorizationToken = getJsonStringValue(jsonObject, "authorizationToken");
        this.serverToken = getJsonStringValue(jsonObject, "serverToken");
        this.operationResult = getJsonBooleanValue(jsonObject,"operationResult");
        // failureReason stays null when the key is missing, empty or the text "null".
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
        sb.append("ReactivateServiceResultWrapper");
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
        // A null value makes org.json's put remove the key, so an unset reason or token is not
        // present in the returned object at all.
        jsonObject.put("failureReason", failureReason);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {

        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Every value is quoted, so operationResult comes out as the string "true" or "false"; a
        // null reason is written as "null", the same text the constructor treats as no reason when
        // it parses this output.
        sb.append("\"operationResult\":\"").append(operationResult).append("\",");
        sb.append("\"authorizationToken\":\"").append(authorizationToken).append("\",");
        sb.append("\"serverToken\":\"").append(serverToken).append("\",");
        sb.append("\"failureReason\":\"").append(failureReason).append("\"");
        sb.append("}");
        // Each / becomes \/, a legal JSON escape that parsers turn back into /; an
        // authorizationToken of x/y is written as x\/y.
        return sb.toString().replace("/","\\/");

    }
}
