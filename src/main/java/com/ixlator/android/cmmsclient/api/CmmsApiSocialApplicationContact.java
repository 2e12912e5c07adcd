package com.ixlator.android.cmmsclient.api;

/**
 * Represents a social contact that is also an application user
 * <p>
 * Contains state information to indicate whether the contact is blocked for incoming calls
 * and/or chat messages, and its visibility status.
 */
public class CmmsApiSocialApplicationContact extends BaseCmmsObject {

    /**
     * All fields are final, so a contact cannot change after it is built.
     */
    private final CmmsApiSocialContact socialContact;
    private final long userId;
    private final String primaryPhoneNumber;
    /**
     * The block flags are independent: calls and chat can each be blocked on their own.
     */
    private final boolean blockCall;
    private final boolean blockChat;
    /**
     * Free text; no set of allowed values is checked here.
     */
    private final String visibilityStatus;

    /**
     * Constructor for json serialization into an instance
     *
     * @param socialContact Contact information
     * @param userId                 Associated user identification
     * @param primaryPhoneNumber     The primary number in e164 format of associated user
     * @param blockCall              Is blocked for call (for example in call black list)
     * @param blockChat              Is blocked for chat (for example in chat black list)
     * @param visibilityStatus       visibility status
     */
    public CmmsApiSocialApplicationContact(CmmsApiSocialContact socialContact,
                                           long userId,
                                           String primaryPhoneNumber,
                                           boolean blockCall,
                                           boolean blockChat,
                                           String visibilityStatus) {
        // Stored as given; socialContact, primaryPhoneNumber and visibilityStatus may be null and
        // are returned as null.
        this.socialContact = socialContact;
        this.userId = userId;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.blockCall = blockCall;
        this.blockChat = blockChat;
        this.visibilityStatus = visibilityStatus;
    }

    /**
     * Retrieve social contact information
     *
     * @return social contact information
     */
    public CmmsApiSocialContact getSocialContact() {
        return socialContact;
    }

    /**
     * Retrieve associated user identification
     *
     * @return user identification
     */
    public long getUserId() {
        return userId;
    }

    /**
     * Resloves the primary number
     *
     * @return primary phone number in e164 format
     */
    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    /**
     * Retrieve whether the user is blocked for call
     *
     * @return true if the user is blocked for call
     */
    public boolean isBlockCall() {
        return blockCall;
    }

    /**
     * Retrieve whether the user is blocked for chat
     *
     * @return true if the user is blocked for chat
     */
    public boolean isBlockChat() {
        return blockChat;
    }

    /**
     * Retrieve the visibility state of the user.
     *
     * @return visibility status
     */
    public String getVisibilityStatus() {
        return visibilityStatus;
    }

    /**
     * socialContact is printed through its own toString without quotes, while primaryPhoneNumber
     * and visibilityStatus are quoted.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CmmsApiSocialApplicationContact");
        sb.append("{socialContact=").append(socialContact);
        sb.append(", userId=").append(userId);
        sb.append(", primaryPhoneNumber='").append(primaryPhoneNumber).append('\'');
        sb.append(", blockCall=").append(blockCall);
        sb.append(", blockChat=").append(blockChat);
        sb.append(", visibilityStatus='").append(visibilityStatus).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
