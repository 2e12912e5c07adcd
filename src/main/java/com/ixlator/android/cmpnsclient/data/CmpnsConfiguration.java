/*
 * Reads the push connection settings from a JSON object into final fields and writes them back
 * under the same four keys. Instances cannot be built from values or changed.
 */
package com.ixlator.android.cmpnsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the push socket of this device is: the server's address and port, the token to
 * authenticate with and the keep-alive interval. An ip of "-" or a port of -1 means none.
 */
public class CmpnsConfiguration extends BaseJsonObject {

    private final String ip;
    private final int port;
    private final String authToken;
    private final int keepaliveInterval;

    public CmpnsConfiguration(JSONObject jsonObject) throws JSONException {
        this.ip = getJsonStringValue(jsonObject, "ip");
        // Port and keep-alive interval are read as ints. The constructor does not test for the -1
        // or "-" markers, so callers must.
        this.port = getJsonIntValue(jsonObject, "port");
        this.authToken = getJsonStringValue(jsonObject, "authToken");
        this.keepaliveInterval = getJsonIntValue(jsonObject, "keepaliveInterval");
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getAuthToken() {
        return authToken;
    }

    public int getKeepaliveInterval() {
        return keepaliveInterval;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ip", ip);
        jsonObject.put("port", port);
        jsonObject.put("authToken", authToken);
        jsonObject.put("keepaliveInterval", keepaliveInterval);
        return jsonObject;
    }

    @Override
    public String toString() {
        // The auth token is left out of the string form.
        return "CmpnsConfiguration{ip='" + ip + "', port=" + port + ", keepaliveInterval=" + keepaliveInterval + '}';
    }
}
