/*
 * Carries one message type, read from and written to the JSON key "mt" as the constant's name.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message the server hands the client in a keep-alive reply (key "mt", the type name).
 */
public class BClientMessage extends BaseJsonObject implements Jsonable, Serializable {

    /**
     * The constant names are what the JSON holds; an unknown name in the constructor makes valueOf
     * throw IllegalArgumentException.
     */
    public enum ClientMessageTypes {
        RELOAD_CONFIGURATION, SIGN_OFF, RESET_AND_LOGIN
    }

    private ClientMessageTypes messageType;

    public BClientMessage() {
    }

    public BClientMessage(ClientMessageTypes messageType) {
        this.messageType = messageType;
    }

    public BClientMessage(JSONObject jsonObject) throws JSONException {
        String tmp = getJsonStringValue(jsonObject, "mt");
        // An empty or absent "mt" leaves messageType null.
        if (tmp != null && !tmp.equals("")) {
            messageType = ClientMessageTypes.valueOf(tmp);
        }
    }

    public ClientMessageTypes getMessageType() {
        return messageType;
    }

    public void setMessageType(ClientMessageTypes messageType) {
        this.messageType = messageType;
    }

    @Override
    public String toString() {
        return "ClientMessage{messageType=" + messageType + '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // A null type removes the key, leaving an empty JSON object.
        jsonObject.put("mt", messageType);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }
}
