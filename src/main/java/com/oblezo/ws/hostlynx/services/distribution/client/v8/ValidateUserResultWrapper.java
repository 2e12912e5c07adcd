/*
 * Parses a user-validation reply from compact JSON keys into its own fields and writes it back out
 * in three forms: a readable string, a JSONObject and hand-built JSON text. The JSON constructor
 * is the only path that creates the mobile number list. Objects made with the no-argument
 * constructor need setMobileNumbers before toString or toJsonString, because both dereference the
 * list.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v8;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidateUserResultWrapper extends BaseJsonObject implements Jsonable, Serializable {

    private boolean operationResult;
    private List<String> mobileNumbers;
    private OperationFailureReasons failureReason;
    private String authorizationToken;
    /**
     * Read from "gec" as an int and echoed by toString, toJsonObject and toJsonString.
     */
    private int gec;

    /**
     * Reads "mn", "at", "fr", "or" and "gec". The list is created before "mn" is inspected, so
     * after this constructor getMobileNumbers is never null, and it is empty when "mn" is absent.
     */
    public ValidateUserResultWrapper(JSONObject json) throws JSONException {
        Object object = null;
        object = getObjectValue(json, "mn");
        mobileNumbers = new ArrayList<String>();
        if (object != null) {

            // a single number arrives as a plain string, several as an array
            if (object instanceof String) {
                String mobileNumber = (String) object;
                mobileNumbers.add(mobileNumber);
            }else {
                // Any non-string value is cast to JSONArray, so another type throws
                // ClassCastException. Each element is cast to String too; for example
                // ["5551","5552"] yields two entries.
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    String mobileNumber = (String) jsonArray.get(i);
                    mobileNumbers.add(mobileNumber);
                }
            }
        }

        authorizationToken = getJsonStringValue(json, "at");
        String tmp = getJsonStringValue(json, "fr");
        operationResult = getJsonBooleanValue(json, "or");

        // A non-empty "fr" goes straight to Enum.valueOf, so it must name a constant of
        // OperationFailureReasons.
        failureReason = (tmp == null || tmp.length() == 0) ? null : OperationFailureReasons.valueOf(tmp);
        setGec(getJsonIntValue(json, "gec"));
    }

    /**
     * Leaves mobileNumbers null, so set a list before calling toString or toJsonString.
     */
    public ValidateUserResultWrapper() {
    }

    public List<String> getMobileNumbers() {
        return mobileNumbers;
    }

    public void setMobileNumbers(List<String> numbers) {
        mobileNumbers = numbers;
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

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ValidateUserResultWrapper");
        sb.append("{");
        sb.append("{authorizationToken='").append(authorizationToken).append('\'');
        sb.append("operationResult=").append(operationResult);
        sb.append(", gec=").append(gec);
        sb.append(", mobileNumbers=").append(mobileNumbers.toString());
        sb.append(", failureReason=").append(failureReason);
        sb.append('}');
        return sb.toString();
    }

    /**
     * A null failureReason or authorizationToken drops its key, because JSONObject.put removes a
     * name whose value is null.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("operationResult", operationResult);
        json.put("mobileNumbers", mobileNumbers);
        json.put("failureReason", failureReason);
        json.put("authorizationToken", authorizationToken);
        json.put("gec", gec);
        return json;
    }

    /**
     * Builds the text by hand and quotes every value as a string. operationResult true becomes
     * "true" in quotes, and the list becomes its toString form, such as "[5551, 5552]". Quotes
     * inside values are not escaped.
     */
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"authorizationToken\":\"").append(authorizationToken).append("\",");
        sb.append("\"operationResult\":\"").append(operationResult).append("\",");
        sb.append("\"gec\":\"").append(gec).append("\",");
        sb.append("\"mobileNumbers\":\"").append(mobileNumbers.toString()).append("\",");
        sb.append("\"failureReason\":\"").append(failureReason).append("\"");
        sb.append("}");
        // Every "/" becomes "\/", which is a legal JSON escape; a token a/b comes out as a\/b.
        return sb.toString().replace("/", "\\/");
    }

    public int getGec() {
        return gec;
    }

    public void setGec(int gec) {
        this.gec = gec;
    }
}
