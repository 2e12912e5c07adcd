/*
 * Combines a nested SocialContact with the application's own data for that person: ids, phone
 * number, block flags, visibility and several user names. Parsing and writing go field by field
 * under keys named like the fields, and the nested contact is delegated to SocialContact.
 * Instances come only from JSON and have no setters.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A social network contact who uses the application, with the user data the app keeps for them.
 */
public class SocialApplicationContact extends BaseJsonObject implements Jsonable {

    private SocialContact socialContact;

    private long userId;

    private String primaryPhoneNumber;

    private boolean blockCall;

    private boolean blockChat;

    private String visibilityStatus;

    private String username;

    private long userGraphNodeId;

    private String sipUsername;

    private String xmppUsername;

    public SocialApplicationContact(JSONObject json) throws JSONException {
        // The nested contact is optional: when getJsonObjectValue yields null the field stays
        // null, and getSocialContact then returns null.
        JSONObject socialContactJson = getJsonObjectValue(json, "socialContact");
        socialContact = socialContactJson == null ? null : new SocialContact(socialContactJson);
        userId = getJsonLongValue(json, "userId");
        primaryPhoneNumber = getJsonStringValue(json, "primaryPhoneNumber");
        // Both block flags are read with the boolean helper and written back as JSON booleans.
        blockCall = getJsonBooleanValue(json, "blockCall");
        blockChat = getJsonBooleanValue(json, "blockChat");
        visibilityStatus = getJsonStringValue(json, "visibilityStatus");
        username = getJsonStringValue(json, "username");
        // The graph node id is a long, like userId, and both are written back as numbers.
        userGraphNodeId = getJsonLongValue(json, "userGraphNodeId");
        sipUsername = getJsonStringValue(json, "sipUsername");
        xmppUsername = getJsonStringValue(json, "xmppUsername");
    }

    public SocialContact getSocialContact() {
        return socialContact;
    }

    public long getUserId() {
        return userId;
    }

    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    public boolean isBlockCall() {
        return blockCall;
    }

    public boolean isBlockChat() {
        return blockChat;
    }

    public String getVisibilityStatus() {
        return visibilityStatus;
    }

    public String getUsername() {
        return username;
    }

    public long getUserGraphNodeId() {
        return userGraphNodeId;
    }

    public String getSipUsername() {
        return sipUsername;
    }

    public String getXmppUsername() {
        return xmppUsername;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        // A null contact is put as null, which org.json treats as removing the key, so the output
        // has no socialContact key and parsing it again gives null.
        json.put("socialContact", socialContact == null ? null : socialContact.toJsonObject());
        json.put("userId", userId);
        json.put("primaryPhoneNumber", primaryPhoneNumber);
        json.put("blockCall", blockCall);
        json.put("blockChat", blockChat);
        json.put("visibilityStatus", visibilityStatus);
        json.put("username", username);
        json.put("userGraphNodeId", userGraphNodeId);
        json.put("sipUsername", sipUsername);
        json.put("xmppUsername", xmppUsername);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        // Includes the nested contact's own toString, or null when there is none.
        return "SocialApplicationContact{" + "socialContact=" + socialContact + ", " + "userId=" + userId + ", " + "primaryPhoneNumber=" + primaryPhoneNumber + ", " + "blockCall=" + blockCall + ", " + "blockChat=" + blockChat + ", " + "visibilityStatus=" + visibilityStatus + ", " + "username=" + username + ", " + "userGraphNodeId=" + userGraphNodeId + ", " + "sipUsername=" + sipUsername + ", " + "xmppUsername=" + xmppUsername + "}";
    }
}
