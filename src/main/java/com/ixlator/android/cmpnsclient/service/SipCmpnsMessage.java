/*
 * Holds a push message type and a call id and writes them as a two-key JSON object.
 */
package com.ixlator.android.cmpnsclient.service;

import com.ixlator.android.cmpnsclient.data.BaseJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the push server's edge that the client is ready for a pushed call: the push message type
 * and the call id.
 */
public class SipCmpnsMessage extends BaseJsonObject {
    private final String type;
    private final String callId;

    public SipCmpnsMessage(String type, String callId) {
        this.type = type;
        this.callId = callId;
    }

    public String getType() {
        return type;
    }

    public String getCallId() {
        return callId;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // JSONObject.put with a null value removes the key, so a null type or callId leaves the
        // object with fewer than two keys instead of a null entry.
        JSONObject json = new JSONObject();
        json.put("type", this.type);
        json.put("callId", this.callId);
        return json;
    }

    @Override
    public String toString() {
        return "SipCmpnsMessage{type='" + type + "', callId='" + callId + "'}";
    }
}
