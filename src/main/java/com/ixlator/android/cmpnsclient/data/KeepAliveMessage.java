/*
 * Outgoing keep-alive payload carrying one device registration id, serialized as a JSON object
 * tagged with a type field. The id is final, so it is fixed at construction.
 */
package com.ixlator.android.cmpnsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

public class KeepAliveMessage extends BaseJsonObject implements Jsonable {
    private final String deviceRegistrationId;

    public KeepAliveMessage(String deviceRegistrationId) {
        this.deviceRegistrationId = deviceRegistrationId;
    }

    public String getDeviceRegistrationId() {
        return deviceRegistrationId;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // The @type key is set to "ka" next to the id, and deviceRegistrationId is the only other
        // key.
        jsonObject.put("@type", "ka");
        jsonObject.put("deviceRegistrationId", deviceRegistrationId);
        return jsonObject;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("KeepAliveMessage");
        sb.append(", deviceRegistrationId='").append(deviceRegistrationId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
