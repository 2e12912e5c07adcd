/*
 * Carries the result of a deactivate call, built from a JSON object and able to write itself back
 * out as JSON. The constructor reads four keys through the inherited BaseJsonObject helpers, while
 * toJsonObject and toJsonString emit the same four keys and toString shows them for logs. After
 * parsing, an instance is a mutable bean, so setters can change a parsed result before it is
 * written out again.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DeactivateServiceResultWrapper  extends BaseJsonObject implements Jsonable,Serializable{

    private boolean operationResult;
    private String authorizationToken;
    private String serverToken;
    private OperationFailureReasons failureReason;

    /**
     * Reads authorizationToken, serverToken and operationResult by key through the inherited
     * helpers, then turns the failureReason text into an OperationFailureReasons value through
     * valueOf, which needs the text to match a constant name exactly.
     */
    public DeactivateServiceResultWrapper(JSONObject jsonObject){
        this.authorizationToken = getJsonStringValue(jsonObject, "authorizationToken");
        this.serverToken = getJsonStringValue(jsonObject, "serverToken");
        this.operationResult = getJsonBooleanValue(jsonObject,"operationResult");
        // failureReason is left null when the key is absent, empty or the text "null", so callers
        // must handle a null reason even on failure.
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
        sb.append("DeactivateServiceResultWrapper");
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
        // org.json's put removes the key when the value is null, so an unset failureReason or
        // token is left out of this object instead of being stored as JSON null.
        jsonObject.put("failureReason", failureReason);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Each value is wrapped in quotes, the boolean included, so operationResult comes out as
        // "true" or "false"; a null field is written as the quoted text null, which the
        // constructor's "null" check reads back as an unset failureReason.
        sb.append("\"operationResult\":\"").append(operationResult).append("\",");
        sb.append("\"authorizationToken\":\"").append(authorizationToken).append("\",");
        sb.append("\"serverToken\":\"").append(serverToken).append("\",");
        sb.append("\"failureReason\":\"").append(failureReason).append("\"");
        sb.append("}");
        // Escapes each forward slash as \/, which JSON readers decode back to a plain slash; a
        // serverToken of a/b is written as a\/b.
        return sb.toString().replace("/","\\/");
    }
}
