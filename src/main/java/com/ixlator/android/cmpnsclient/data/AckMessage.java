/*
 * Models a message acknowledgement as three immutable strings: the device registration id, the
 * message id and an "@type" value. An instance is either parsed from a JSONObject or built from
 * explicit values, and toJsonObject writes the same three keys back, so a parsed ack serializes
 * again through the toJsonString it inherits from BaseJsonObject.
 */
package com.ixlator.android.cmpnsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

public class AckMessage extends BaseJsonObject implements Jsonable {

    private final String deviceRegistrationId;
    private final String messageId;
    private final String type;

    /**
     * getJsonStringValue turns a null json or an absent key into a null field instead of an
     * exception, so a partial message still constructs.
     */
    public AckMessage(JSONObject json) throws JSONException {
        deviceRegistrationId = getJsonStringValue(json, "deviceRegistrationId");
        messageId = getJsonStringValue(json, "messageId");
        type = getJsonStringValue(json, "@type");
    }

    public AckMessage(String deviceRegistrationId, String messageId, String type) {
        this.deviceRegistrationId = deviceRegistrationId;
        this.messageId = messageId;
        this.type = type;
    }

    public String getDeviceRegistrationId() {
        return deviceRegistrationId;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getType() {
        return type;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // JSONObject.put with a null value drops the key, so any null field is simply absent from
        // the output object.
        JSONObject json = new JSONObject();
        json.put("messageId", messageId);
        json.put("@type", type);
        json.put("deviceRegistrationId", deviceRegistrationId);
        return json;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AuthorizationMessage");
        sb.append(", deviceRegistrationId='").append(deviceRegistrationId).append('\'');
        sb.append("{@type='").append(type).append('\'');
        sb.append(", messageId='").append(messageId).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
