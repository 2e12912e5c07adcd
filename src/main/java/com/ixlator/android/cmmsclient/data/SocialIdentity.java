/*
 * Holds one social network identity, parsed from JSON and written back under the same keys: a
 * numeric id, type, social id, name, email and image URL. SignupResponse builds these from its
 * knownSocialIdentities value and writes them back through toJsonObject.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The identity of a user in a social network.
 */
public class SocialIdentity extends BaseJsonObject implements Jsonable {

    private long id;

    private String type;

    private String socialId;

    private String name;

    private String email;

    private String imageUrl;

    public SocialIdentity(JSONObject json) throws JSONException {
        // id is read as a long number, while socialId is read as a string, and the two come from
        // separate keys.
        id = getJsonLongValue(json, "id");
        type = getJsonStringValue(json, "type");
        socialId = getJsonStringValue(json, "socialId");
        name = getJsonStringValue(json, "name");
        email = getJsonStringValue(json, "email");
        imageUrl = getJsonStringValue(json, "imageUrl");
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The keys match those the constructor reads, so this output can be passed back to it.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("type", type);
        json.put("socialId", socialId);
        json.put("name", name);
        json.put("email", email);
        json.put("imageUrl", imageUrl);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        return "SocialIdentity{" + "id=" + id + ", " + "type=" + type + ", " + "socialId=" + socialId + ", " + "name=" + name + ", " + "email=" + email + ", " + "imageUrl=" + imageUrl + "}";
    }
}
