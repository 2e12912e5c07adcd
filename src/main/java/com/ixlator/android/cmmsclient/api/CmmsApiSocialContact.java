/*
 * Holds one contact from a social network: its id and network type, three name parts, an email
 * address and an image URL. The constructor sets every field without checks, so any of them may be
 * null, and the getters return them unchanged.
 */
package com.ixlator.android.cmmsclient.api;


/**
 * A contact of the user in a social network.
 */
public class CmmsApiSocialContact extends BaseCmmsObject {

    private String socialId;

    private String socialType;

    private String firstName;

    private String lastName;

    private String middleName;

    private String emailAddress;

    private String imageUrl;

    public CmmsApiSocialContact(String socialId, String socialType, String firstName, String lastName, String middleName, String emailAddress, String imageUrl) {
        this.socialId = socialId;
        this.socialType = socialType;
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
        this.emailAddress = emailAddress;
        this.imageUrl = imageUrl;
    }

    public String getSocialId() {
        return socialId;
    }

    public String getSocialType() {
        return socialType;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public String toString() {
        // Prints every field, including the email address and image URL, so any log of this string
        // contains them.
        return "CmmsApiSocialContact{" + "socialId=" + socialId + ", " + "socialType=" + socialType + ", " + "firstName=" + firstName + ", " + "lastName=" + lastName + ", " + "middleName=" + middleName + ", " + "emailAddress=" + emailAddress + ", " + "imageUrl=" + imageUrl + "}";
    }
}
