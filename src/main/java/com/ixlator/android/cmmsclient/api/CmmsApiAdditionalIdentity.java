/*
 * Value holder for a numeric id and a phone number, both set by the constructor and read through
 * getters.
 */
package com.ixlator.android.cmmsclient.api;


/**
 * A further phone number assigned to the user.
 */
public class CmmsApiAdditionalIdentity extends BaseCmmsObject {

    private long id;

    private String phoneNumber;

    public CmmsApiAdditionalIdentity(long id, String phoneNumber) {
        this.id = id;
        this.phoneNumber = phoneNumber;
    }

    public long getId() {
        return id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String toString() {
        // Prints both fields, so logs built from this string contain the phone number.
        return "CmmsApiAdditionalIdentity{" + "id=" + id + ", " + "phoneNumber=" + phoneNumber + "}";
    }
}
