/*
 * Reads a user name, password and domain from a JSON object into final fields exposed by getters.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCredentialsResponse extends BaseJsonObject {

	private final String username;
	private final String password;
	private final String domain;

	UserCredentialsResponse(JSONObject json) throws JSONException {
		// The JSON key read here is "user", not "username".
		username = getJsonStringValue(json, "user");
		password = getJsonStringValue(json, "password");
		domain = getJsonStringValue(json, "domain");
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		return null;
	}
}
