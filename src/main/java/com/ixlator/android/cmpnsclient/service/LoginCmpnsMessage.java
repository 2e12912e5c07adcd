/*
 * Holds the login data for the push server (app name, OS version, token, SIP credentials, domain,
 * softswitch address and port, transport type) and converts it between JSON and fields. One
 * constructor parses a JSON string with the inherited getJsonStringValue and getJsonIntValue
 * helpers. The other takes the values directly. All fields are final, so an instance never changes
 * after construction. toJsonObject builds an org.json object, while toJsonString writes the text
 * by hand, escaping each string value and then every '/'.
 */
package com.ixlator.android.cmpnsclient.service;

import com.ixlator.android.cmpnsclient.data.BaseJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCmpnsMessage extends BaseJsonObject{
	
	private final String osVersion;
    private final String token;
    private final String sipUsername;
    private final String sipAuthname;
    private final String sipPassword;
    private final String domainName;
    private final String sipSoftswitchAddress;
    /**
     * Stored as an int, so both serializers write it as an unquoted JSON number rather than a
     * string.
     */
    private final int sipSoftswitchPort;
    private final String transportType;
    private final String appName;
    

    /**
     * Create a login message object
     *
     * @param messageInJson -- message string in json format
     */
    public LoginCmpnsMessage(String messageInJson) throws JSONException {
        // Malformed text makes the JSONObject constructor throw JSONException, which propagates to
        // the caller and leaves no object built.
        JSONObject json = new JSONObject(messageInJson);
        this.appName = getJsonStringValue(json, "appName");
        this.osVersion = getJsonStringValue(json, "osVersion");
        this.token = getJsonStringValue(json, "token");
        this.sipUsername = getJsonStringValue(json, "sipUsername");
        this.sipAuthname = getJsonStringValue(json, "sipAuthname");
        this.sipPassword = getJsonStringValue(json, "sipPassword");
        this.domainName = getJsonStringValue(json, "domainName");
        this.sipSoftswitchAddress = getJsonStringValue(json, "sipSoftswitchAddress");
        this.sipSoftswitchPort = getJsonIntValue(json, "sipSoftswitchPort");
        this.transportType = getJsonStringValue(json, "transportType");
    }


    /**
     * No checks are made; each argument is stored exactly as given, nulls included.
     */
    public LoginCmpnsMessage(String appName, String osVersion, String token,String sipUsername,String sipAuthname, String sipPassword,
    				String domainName,String sipSoftswitchAddress, int sipSoftswitchPort, String transportType) {
    	this.appName = appName;
        this.osVersion = osVersion;
        this.token = token;
        this.sipUsername = sipUsername;
        this.sipAuthname = sipAuthname;
        this.sipPassword = sipPassword;
        this.domainName = domainName;
        this.sipSoftswitchAddress = sipSoftswitchAddress;
        this.sipSoftswitchPort = sipSoftswitchPort;
        this.transportType = transportType;
    }

    /**
     * Create json object with the internal data of this object
     *
     * @return json object
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Uses the same key names the parsing constructor reads, so this object's toString can be
        // fed back into the JSON constructor.
        JSONObject json = new JSONObject();
        json.put("appName", appName);
        json.put("osVersion", osVersion);
        json.put("token", token);
        json.put("sipUsername", sipUsername);
        json.put("sipAuthname", sipAuthname);
        json.put("sipPassword", sipPassword);
        json.put("domainName", domainName);
        json.put("sipSoftswitchAddress", sipSoftswitchAddress);
        json.put("sipSoftswitchPort", sipSoftswitchPort);
        json.put("transportType", transportType);
        return json;
    }

    /**
     * Create json string with the internal data of this object
     *
     * @return json string
     */
    @Override
    public String toJsonString() throws JSONException {
        // Keys are written in a fixed order from appName to transportType. Only the last entry has
        // no trailing comma, so the output stays valid JSON.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"appName\":\"").append(escapeJsonValue(appName)).append("\",");
        sb.append("\"osVersion\":\"").append(escapeJsonValue(osVersion)).append("\",");
        sb.append("\"token\":\"").append(escapeJsonValue(token)).append("\",");
        sb.append("\"sipUsername\":\"").append(escapeJsonValue(sipUsername)).append("\",");
        sb.append("\"sipAuthname\":\"").append(escapeJsonValue(sipAuthname)).append("\",");
        sb.append("\"sipPassword\":\"").append(escapeJsonValue(sipPassword)).append("\",");
        sb.append("\"domainName\":\"").append(escapeJsonValue(domainName)).append("\",");
        sb.append("\"sipSoftswitchAddress\":\"").append(escapeJsonValue(sipSoftswitchAddress)).append("\",");
        // No quotes and no escaping are needed for the int. For example, port 5061 yields
        // "sipSoftswitchPort":5061, in the text.
        sb.append("\"sipSoftswitchPort\":").append(sipSoftswitchPort).append(",");
        sb.append("\"transportType\":\"").append(escapeJsonValue(transportType)).append("\"");
        sb.append("}");

        // Escape '/'
        return sb.toString().replace("/", "\\/");
    }
}
