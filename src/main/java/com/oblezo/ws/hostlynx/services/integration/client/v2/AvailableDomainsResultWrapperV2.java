/*
 * Carries the list of available integration domains together with tokens and an outcome flag. The
 * JSON constructor reads full-name keys and turns "availableDomain" into IntegrationDomain
 * entries. The object is written back out by toString, by toJsonObject and by toJsonString, which
 * is built by hand. Only the JSON constructor creates the domain list. The other two constructors
 * leave it null, and toString and toJsonString dereference it, so those objects need
 * setAvailableDomain first.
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

public class AvailableDomainsResultWrapperV2 extends BaseJsonObject implements Jsonable, Serializable{
    private String authorizationToken;
    private String serverToken;
    /**
     * Only the JSON constructor creates this list; it stays empty when "availableDomain" is
     * absent.
     */
    private List<IntegrationDomain> availableDomain;
    private boolean operationResult;
    private OperationFailureReasons failureReason;

    /**
     * Reads both tokens first, then the domains, then the outcome. A malformed domain entry throws
     * before operationResult and failureReason are assigned.
     */
    public AvailableDomainsResultWrapperV2(JSONObject json) throws JSONException {
        authorizationToken = getJsonStringValue(json, "authorizationToken");
        serverToken = getJsonStringValue(json, "serverToken");

        availableDomain = new ArrayList<com.oblezo.ws.hostlynx.services.integration.client.v2.IntegrationDomain>();
        Object object = getObjectValue(json, "availableDomain");
        if (object != null) {

            // A lone domain arrives as a single object and becomes a one-element list.
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;
                IntegrationDomain domain = new IntegrationDomain(jsonObject);
                availableDomain.add(domain);
            } else {
                // Any non-object value is cast to JSONArray, so a string or number throws
                // ClassCastException. getJSONObject throws JSONException for an element that is
                // not an object; for example, two objects give two domains.
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    IntegrationDomain domain = new IntegrationDomain(jsonObject);
                    availableDomain.add(domain);
                }
            }
        }

        operationResult = getJsonBooleanValue(json, "operationResult");
        String tmp = getJsonStringValue(json, "failureReason");
        // An absent or empty "failureReason" leaves the field null; Enum.valueOf throws on an unknown name.
        if (tmp != null && !tmp.equals("")) {
            failureReason = OperationFailureReasons.valueOf(tmp);
        }
    }

	/**
	 * Leaves every field at its Java default, with the domain list null.
	 */
	public AvailableDomainsResultWrapperV2() {
	}

	/**
	* Creates a result that carries only the authorization token.
	* @param authorizationToken - the authorization token to be used by the client in further calls
	*/
	public AvailableDomainsResultWrapperV2(String authorizationToken) {
        // Sets only the token; the domain list stays null, so call setAvailableDomain before
        // toString or toJsonString.
        this.setAuthorizationToken(authorizationToken);
	}

    public String getServerToken() {
        return serverToken;
    }

    public void setServerToken(String serverToken) {
        this.serverToken = serverToken;
    }

    public List<IntegrationDomain> getAvailableDomain() {
        return availableDomain;
    }

    public void setAvailableDomain(List<IntegrationDomain> availableDomain) {
        this.availableDomain = availableDomain;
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

    /**
     * Calls toString on the list directly, so a null availableDomain throws NullPointerException
     * here.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AvailableDomainsResultWrapper");
        sb.append("{");
        sb.append("operationResult=").append(operationResult);
        sb.append(", availableDomain=").append(availableDomain.toString());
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
     * Null fields such as failureReason or serverToken drop their keys, because JSONObject.put
     * removes a name whose value is null.
     */
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("operationResult",operationResult);
        json.put("availableDomain",availableDomain);
        json.put("authorizationToken",authorizationToken);
        json.put("serverToken",serverToken);
        json.put("failureReason",failureReason);
        return json;
    }

    /**
     * Every value is wrapped in quotes as text. operationResult false gives "false", and the
     * domain list is embedded through its toString without any escaping.
     */
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"operationResult\":\"").append(operationResult).append("\",");
        sb.append("\"availableDomain\":\"").append(availableDomain.toString()).append("\",");
        sb.append("\"authorizationToken\":\"").append(authorizationToken).append("\",");
        sb.append("\"serverToken\":\"").append(serverToken).append("\",");
        sb.append("\"failureReason\":\"").append(failureReason).append("\"");
        sb.append("}");
        // Replacing "/" with "\/" keeps the output valid JSON text; a server token x/y becomes
        // x\/y.
        return sb.toString().replace("/", "\\/");
    }

}
