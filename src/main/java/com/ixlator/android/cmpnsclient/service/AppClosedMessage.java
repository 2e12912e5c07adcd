/*
 * Carries a token, SIP user name and domain name, either parsed from JSON text or given directly.
 * It writes them back out as a JSONObject, as a hand-built JSON string, or as readable text for
 * logs.
 */
package com.ixlator.android.cmpnsclient.service;

import com.ixlator.android.cmpnsclient.data.BaseJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class AppClosedMessage extends BaseJsonObject{
    private final String token;
    private final String sipUsername;
    private final String domainName;

    /**
     * Each field is read with the inherited getJsonStringValue under the same key that
     * toJsonObject and toJsonString write. Text that is not valid JSON makes the JSONObject
     * constructor throw JSONException.
     */
    public AppClosedMessage(String messageInJson) throws JSONException {
        final JSONObject json = new JSONObject(messageInJson);
        this.token = getJsonStringValue(json, "token");
        this.sipUsername = getJsonStringValue(json, "sipUsername");
        this.domainName = getJsonStringValue(json, "domainName");
    }

    public AppClosedMessage(String token, String sipUsername, String domainName) {
        this.token = token;
        this.sipUsername = sipUsername;
        this.domainName = domainName;
    }

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("token", this.token);
		json.put("sipUsername", this.sipUsername);
		json.put("domainName", this.domainName);
		return json;
	}

	/**
	 * Builds the JSON by hand, with quotes, backslashes and control characters in values escaped.
	 */
	@Override
	public String toJsonString() throws JSONException {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"token\":\"").append(escapeJsonValue(token)).append("\",");
		sb.append("\"sipUsername\":\"").append(escapeJsonValue(sipUsername)).append("\",");
		sb.append("\"domainName\":\"").append(escapeJsonValue(domainName)).append("\"");
		sb.append("}");
        // Every forward slash in the finished text becomes \/, which JSON readers decode back to
        // /. The keys contain no slash, so only the values change.
        return sb.toString().replace("/", "\\/");
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("AppClosedMessage");
		sb.append("{token='").append(token).append('\'');
		sb.append(", sipUsername='").append(sipUsername).append('\'');
        sb.append(", domainName='").append(domainName).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
