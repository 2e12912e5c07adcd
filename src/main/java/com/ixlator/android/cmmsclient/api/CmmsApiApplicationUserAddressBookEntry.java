package com.ixlator.android.cmmsclient.api;

/**
 * Represents a single entry on an address book
 * <p>
 * Contains both native and e.164 format for the same entry.
 * Contains state information to indicate whether an entry represent a CMMS account contact
 * and if so whether it is blocked for incoming calls and/or chat messages.
 */
public class CmmsApiApplicationUserAddressBookEntry extends BaseCmmsObject {

    /**
     * All fields are final, so an entry never changes after it is built.
     */
    private final int nativeEntryId;
    private final String nativePhoneNumber;
    private final String e164PhoneNumber;
    private final boolean isPrimaryNumber;
    private final String primaryPhoneNumber;
    private final long userId;
    /**
     * The two block flags are independent: a contact may be blocked for calls, chat, both or
     * neither.
     */
    private final boolean blockCall;
    private final boolean blockChat;

    /**
     * Constructor for json serialization into an instance
     *
     * @param nativeEntryId       Identification on the OS provided address book
     * @param nativePhoneNumber   Number of entry
     * @param e164PhoneNumber     Number in e164 format
     * @param isPrimaryNumber     Is the number a primary account number of associated user
     * @param primaryPhoneNumber  The primary number in e164 format of associated user
     * @param userId              Associated user identification
     * @param blockCall           Is blocked for call (for example in call black list)
     * @param blockChat           Is blocked for chat (for example in chat black list)
     */
    public CmmsApiApplicationUserAddressBookEntry(int nativeEntryId,
                                                  String nativePhoneNumber,
                                                  String e164PhoneNumber,
                                                  boolean isPrimaryNumber,
                                                  String primaryPhoneNumber,
                                                  long userId,
                                                  boolean blockCall,
                                                  boolean blockChat) {
        // Stores every value as given, with no checks; null numbers stay null and are returned as
        // null by the getters.
        this.nativeEntryId = nativeEntryId;
        this.nativePhoneNumber = nativePhoneNumber;
        this.e164PhoneNumber = e164PhoneNumber;
        this.isPrimaryNumber = isPrimaryNumber;
        this.primaryPhoneNumber = primaryPhoneNumber;
        this.userId = userId;
        this.blockCall = blockCall;
        this.blockChat = blockChat;
    }

    /**
     * Retrieve the native entry id
     *
     * @return Identification on the OS provided address book
     */
    public int getNativeEntryId() {
        // An int id, kept apart from userId, which is a long.
        return nativeEntryId;
    }

    /**
     * Retrieve the native entry number
     *
     * @return Number of entry
     */
    public String getNativePhoneNumber() {
        return nativePhoneNumber;
    }

    /**
     * Retrieve number in e164 format
     *
     * @return Number in e164 format
     */
    public String getE164PhoneNumber() {
        return e164PhoneNumber;
    }

    /**
     * Retrieve whether the number is a primary number
     *
     * @return true if the number is a primary account number of the associated user
     */
    public boolean isPrimaryNumber() {
        return isPrimaryNumber;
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
     * Retrieve associated user identification
     *
     * @return user identification
     */
    public long getUserId() {
        return userId;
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
     * Strings are quoted and numbers and flags are not. A null nativePhoneNumber prints as
     * nativePhoneNumber='null', and a contact with id 7 that is blocked for neither calls nor chat
     * prints {nativeEntryId=7, ..., blockCall=false, blockChat=false}.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CmmsApiApplicationUserAddressBookEntry");
        sb.append("{nativeEntryId=").append(nativeEntryId);
        sb.append(", nativePhoneNumber='").append(nativePhoneNumber).append('\'');
        sb.append(", e164PhoneNumber='").append(e164PhoneNumber).append('\'');
        sb.append(", isPrimaryNumber=").append(isPrimaryNumber);
        sb.append(", primaryPhoneNumber='").append(primaryPhoneNumber).append('\'');
        sb.append(", userId=").append(userId);
        sb.append(", blockCall=").append(blockCall);
        sb.append(", blockChat=").append(blockChat);
        sb.append('}');
        return sb.toString();
    }
}
