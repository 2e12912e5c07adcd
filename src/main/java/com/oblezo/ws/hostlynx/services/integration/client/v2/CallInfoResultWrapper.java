/*
 * Parses a call-information reply from compact JSON keys. "ci" is a string holding JSON text, and
 * the constructor turns it into a list of CallInfoDetails. The constructor then reads the outcome
 * flag and a failure reason whose parse errors are absorbed. toString, toJsonObject and the
 * hand-built toJsonString write the state back out. Only the JSON constructor creates the list.
 * Objects built otherwise carry a null list until setCallInfo, and toString and toJsonString then
 * show "null".
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CallInfoResultWrapper extends BaseJsonObject implements Jsonable, Serializable {
    private String authorizationToken;
    private String serverToken;
    /**
     * Built only by the JSON constructor, and empty when "ci" holds neither an object nor an
     * array.
     */
    private List<com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoDetails> callInfo;
    private boolean operationResult;
    private OperationFailureReasons failureReason;

    /**
     * Reads "at", "st", "ci", "or" and "fr".
     */
    public CallInfoResultWrapper(JSONObject json) throws JSONException {
        authorizationToken = getJsonStringValue(json, "at");
        serverToken = getJsonStringValue(json, "st");

        callInfo = new ArrayList<com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoDetails>();

        // "ci" holds either a single object or an array of object strings
        JSONObject ciJSONObject = null;
        // Parses "ci" as an object. A missing value or text that is not an object throws, the
        // exception is dropped and the variable stays null.
        try {
            ciJSONObject = new JSONObject(getJsonStringValue(json, "ci"));
        } catch (Exception e) {
        }

        JSONArray ciJSONArray = null;
        // Tries the same text again as an array. At most one of the two parses succeeds, because
        // JSON text cannot begin with both '{' and '['.
        try {
            ciJSONArray = new JSONArray(getJsonStringValue(json, "ci"));
        } catch (Exception e) {
        }
        callInfo = new ArrayList<CallInfoDetails>();
        // A single object in "ci", for example {"callId":"7"}, becomes a one-element list.
        if (ciJSONObject != null) {
            CallInfoDetails singleCallInfo = new CallInfoDetails(ciJSONObject);
            callInfo.add(singleCallInfo);
        }
        // In array form, each element must be a string that holds an object. For example,
        // ["{\"callId\":\"1\"}","{\"callId\":\"2\"}"] gives two entries. A non-string element
        // throws ClassCastException out of the constructor.
        if (ciJSONArray!=null) {
            for (int i = 0; i < ciJSONArray.length(); i++) {
                JSONObject jsonObject = new JSONObject ((String)(ciJSONArray.get(i)));
                CallInfoDetails callInfoDetails = new CallInfoDetails(jsonObject);
                callInfo.add(callInfoDetails);
            }

        }
        operationResult = getJsonBooleanValue(json, "or");
        String tmp = getJsonStringValue(json, "fr");
        // valueOf throws NullPointerException for a null "fr" and IllegalArgumentException for an
        // unknown name. Both are caught, so failureReason stays null instead of failing the whole
        // parse.
        try {
            failureReason = OperationFailureReasons.valueOf(tmp);
        } catch (Exception e) {
        }
    }

    /**
     * Leaves every field at its Java default, including a null call list.
     */
    public CallInfoResultWrapper() {
    }

    /**
     * Creates a result that carries only the authorization token.
     *
     * @param authorizationToken - the authorization token to be used by the client in further calls
     */
    public CallInfoResultWrapper(String authorizationToken) {
        this.setAuthorizationToken(authorizationToken);
    }

    public String getServerToken() {
        return serverToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public List<com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoDetails> getCallInfo() {
        return callInfo;
    }

    public void setCallInfo(List<com.oblezo.ws.hostlynx.services.integration.client.v2.CallInfoDetails> callInfo) {
        this.callInfo = callInfo;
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

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AvailableDomainsResultWrapper");
        sb.append("{");
        sb.append("operationResult=").append(operationResult);
        sb.append(", callInfo=").append(callInfo);
        sb.append(", authorizationToken=").append(this.getAuthorizationToken());
        sb.append(", serverToken=").append(serverToken);
        sb.append(", failureReason=").append(failureReason);
        sb.append('}');
        return sb.toString();
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    /**
     * Null fields drop their keys, because JSONObject.put removes a name whose value is null.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("operationResult", operationResult);
        json.put("callInfo", callInfo);
        json.put("authorizationToken", authorizationToken);
        json.put("serverToken", serverToken);
        json.put("failureReason", failureReason);
        return json;
    }

    /**
     * Every value is quoted as text, and the list is embedded through its toString without
     * escaping. A null list is written as "null".
     */
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"operationResult\":\"").append(operationResult).append("\",");
        sb.append("\"callInfo\":\"").append(callInfo).append("\",");
        sb.append("\"authorizationToken\":\"").append(authorizationToken).append("\",");
        sb.append("\"serverToken\":\"").append(serverToken).append("\",");
        sb.append("\"failureReason\":\"").append(failureReason).append("\"");
        sb.append("}");
        // Each "/" becomes "\/", a legal JSON escape, so a token a/b is emitted as a\/b.
        return sb.toString().replace("/", "\\/");
    }

}
