/*
 * Holds one native address book entry: its native id, three name parts, and lists of email
 * addresses and phone numbers. The constructor copies the given lists into its own and treats a
 * null list as empty. The getters return those internal lists, so callers can still change their
 * contents.
 */
package com.ixlator.android.cmmsclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the native address book to synchronise.
 */
public class CmmsApiRawAddressBookEntry extends BaseCmmsObject {

    private int nativeEntryId;

    private String firstName;

    private String lastName;

    private String middleName;

    /**
     * Never null; stays empty when the constructor receives null.
     */
    private final List<String> emailAddresses = new ArrayList<String>();

    /**
     * Same rule as emailAddresses: copied on construction, never null.
     */
    private final List<String> phoneNumbers = new ArrayList<String>();

    public CmmsApiRawAddressBookEntry(int nativeEntryId, String firstName, String lastName, String middleName, List<String> emailAddresses, List<String> phoneNumbers) {
        this.nativeEntryId = nativeEntryId;
        this.firstName = firstName;
        this.lastName = lastName;
        this.middleName = middleName;
        if (emailAddresses != null) {
            this.emailAddresses.addAll(emailAddresses);
        }
        if (phoneNumbers != null) {
            this.phoneNumbers.addAll(phoneNumbers);
        }
    }

    public int getNativeEntryId() {
        return nativeEntryId;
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

    public List<String> getEmailAddresses() {
        return emailAddresses;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    @Override
    public String toString() {
        // Prints every field, including all addresses and numbers.
        return "CmmsApiRawAddressBookEntry{" + "nativeEntryId=" + nativeEntryId + ", " + "firstName=" + firstName + ", " + "lastName=" + lastName + ", " + "middleName=" + middleName + ", " + "emailAddresses=" + emailAddresses + ", " + "phoneNumbers=" + phoneNumbers + "}";
    }
}
