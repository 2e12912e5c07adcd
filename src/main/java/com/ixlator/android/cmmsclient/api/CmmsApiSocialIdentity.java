/*
 * Holds the user's identity in one social network: a numeric id, the network type, the id used
 * within that network, a name, an email and an image URL. All values come from the constructor
 * unchecked and are read back through getters.
 */
package com.ixlator.android.cmmsclient.api;


/**
 * The identity of the user in a social network.
 */
public class CmmsApiSocialIdentity extends BaseCmmsObject {

    /**
     * Numeric id, separate from socialId, which is the string id inside the network.
     */
    private long id;

    private String type;

    private String socialId;

    private String name;

    private String email;

    private String imageUrl;

    public CmmsApiSocialIdentity(long id, String type, String socialId, String name, String email, String imageUrl) {
        this.id = id;
        this.type = type;
        this.socialId = socialId;
        this.name = name;
        this.email = email;
        this.imageUrl = imageUrl;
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

    @Override
    public String toString() {
        // Prints every field, email included.
        return "CmmsApiSocialIdentity{" + "id=" + id + ", " + "type=" + type + ", " + "socialId=" + socialId + ", " + "name=" + name + ", " + "email=" + email + ", " + "imageUrl=" + imageUrl + "}";
    }
}
