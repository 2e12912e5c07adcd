/*
 * Builds the JSON body of a call-information request from a push token and an encrypted user name.
 */
package com.ixlator.android.cmpnsclient.service;

import com.ixlator.android.cmpnsclient.data.BaseJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body of a call information request: the push token of the missed call and the encrypted user name.
 */
public class CallInfoMessage extends BaseJsonObject {
    private final String token;
    private final String encUserName;

    public CallInfoMessage(String token, String encUserName) {
        this.token = token;
        this.encUserName = encUserName;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // JSONObject.put with a null value removes the key, so a null token or name is left out of
        // the body rather than written as null.
        JSONObject json = new JSONObject();
        json.put("token", this.token);
        json.put("encUserName", this.encUserName);
        return json;
    }

    @Override
    public String toString() {
        return "CallInfoMessage{token='" + token + "', encUserName='" + encUserName + "'}";
    }
}
