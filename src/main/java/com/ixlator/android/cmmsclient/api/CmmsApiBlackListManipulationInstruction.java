package com.ixlator.android.cmmsclient.api;

/**
 * Encapsulated an instruction to add\remove users to\from call and\or chat black list
 */
public class CmmsApiBlackListManipulationInstruction extends BaseCmmsObject {

    /**
     * All fields are final, so an instruction cannot be changed after it is built.
     */
    private final long userId;
    private final String primaryPhoneNumber;
    /**
     * The block flags state the desired result for each channel, not a toggle: false asks that the
     * user not be blocked for that channel.
     */
    private final boolean blockCall;
    private final boolean blockChat;
    /**
     * contactType and socialType are free strings and are not checked against any list of known
     * values.
     */
    private final String contactType;
    private final String alternativeIdentityPhoneNumber;
    private final String socialId;
    private final String socialType;

    /**
     * Constructor
     *
     * @param userId Application user identification
     * @param primaryPhoneNumber The primary number in e164 format of associated user
     * @param blockCall Is blocked for call (for example in call black list)
     * @param blockChat Is blocked for chat (for example in chat black list)
     * @param contactType Type of contact action will be performed on.
     * @param alternativeIdentityPhoneNumber Alternative identity phone number
     * @param socialId Social user identity
     * @param socialType Social network the user identified on
     */

    public CmmsApiBlackListManipulationInstruction(long userId,
                                                   String primaryPhoneNumber,
                                                   boolean blockCall,
                                                   boolean blockChat,
                                                   String contactType,
                                                   String alternativeIdentityPhoneNumber,
                                                   String socialId,
                                                   String socialType) {
        // Every value is stored unchecked; any string may be null, and the getters and toString
        // pass it through as is.
        this.userId = userId;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.blockCall=blockCall;
        this.blockChat=blockChat;
        this.contactType=contactType;
        this.alternativeIdentityPhoneNumber=alternativeIdentityPhoneNumber;
        this.socialId=socialId;
        this.socialType=socialType;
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
     * Retrieve primary phone number
     *
     * @return The primary number in e164 format of associated user
     */
    public String getPrimaryPhoneNumber() {
        return primaryPhoneNumber;
    }

    /**
     * Retrieve whether the user should be blocked for call
     *
     * @return true if the user should be blocked for call
     */
    public boolean isBlockCall() {
        return blockCall;
    }

    /**
     * Retrieve whether the user should be blocked for chat
     *
     * @return true if the user should be blocked for chat
     */
    public boolean isBlockChat() {
        return blockChat;
    }

    /**
     * Retrieve type of contact action will be performed on.
     *
     * @return Type of contact action will be performed on.
     */
    public String getContactType() {
        return contactType;
    }

    /**
     * Retrieve alternative identity phone number
     *
     * @return Alternative identity phone number
     */
    public String getAlternativeIdentityPhoneNumber() {
        return alternativeIdentityPhoneNumber;
    }

    /**
     * Retrieve social user identity
     *
     * @return Social user identity
     */
    public String getSocialId() {
        return socialId;
    }

    /**
     * Retrieve social network the user identified on
     *
     * @return Social network the user identified on
     */
    public String getSocialType() {
        return socialType;
    }

    /**
     * Quotes every string field and prints userId and both flags bare, so a null socialId shows as
     * socialId='null'.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CmmsApiBlackListManipulationInstruction");
        sb.append("{userId=").append(userId);
        sb.append(", primaryPhoneNumber='").append(primaryPhoneNumber).append('\'');
        sb.append(", blockCall=").append(blockCall);
        sb.append(", blockChat=").append(blockChat);
        sb.append(", contactType='").append(contactType).append('\'');
        sb.append(", alternativeIdentityPhoneNumber='").append(alternativeIdentityPhoneNumber).append('\'');
        sb.append(", socialId='").append(socialId).append('\'');
        sb.append(", socialType='").append(socialType).append('\'');
        sb.append('}');
        return sb.toString();
    }


}
