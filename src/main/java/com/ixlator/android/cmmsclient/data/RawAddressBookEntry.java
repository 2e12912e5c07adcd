/*
 * Carries one native address book entry between Java and JSON: its id, three name parts and two
 * string lists. Both constructors fill the same fields. The lists are final and start empty, so
 * parsing or copying only appends to them and they are never null. toJsonObject writes every list
 * as an array, even when it holds one item or none, so its output always has the array shape that
 * the JSON constructor checks for first.
 */
package com.ixlator.android.cmmsclient.data;

import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An entry of the native address book as sent for synchronisation.
 */
public class RawAddressBookEntry extends BaseJsonObject implements Jsonable {

    private int nativeEntryId;

    private String firstName;

    private String lastName;

    private String middleName;

    private final List<String> emailAddresses = new ArrayList<String>();

    private final List<String> phoneNumbers = new ArrayList<String>();

    public RawAddressBookEntry(JSONObject json) throws JSONException {
        nativeEntryId = getJsonIntValue(json, "nativeEntryId");
        firstName = getJsonStringValue(json, "firstName");
        lastName = getJsonStringValue(json, "lastName");
        middleName = getJsonStringValue(json, "middleName");
        Object emailAddressesObject = getObjectValue(json, "emailAddresses");
        if (emailAddressesObject instanceof JSONArray) {
            JSONArray array = (JSONArray) emailAddressesObject;
            for (int i = 0; i < array.length(); i++) {
                // getString is applied to each array element in order, so the list keeps the JSON
                // order and any duplicates.
                emailAddresses.add(array.getString(i));
            }
        } else if (emailAddressesObject != null) {
            // A lone non-array value is turned into text with String.valueOf, so a JSON number
            // 5551234 is stored as "5551234".
            emailAddresses.add(String.valueOf(emailAddressesObject));
        }
        // Phone numbers follow the same array-or-single-value rule as the emails.
        Object phoneNumbersObject = getObjectValue(json, "phoneNumbers");
        if (phoneNumbersObject instanceof JSONArray) {
            JSONArray array = (JSONArray) phoneNumbersObject;
            for (int i = 0; i < array.length(); i++) {
                phoneNumbers.add(array.getString(i));
            }
        } else if (phoneNumbersObject != null) {
            phoneNumbers.add(String.valueOf(phoneNumbersObject));
        }
    }

    /**
     * Copies the given lists into the entry's own lists, so later changes to the caller's lists do
     * not reach this entry; a null list leaves the matching list empty.
     */
    public RawAddressBookEntry(int nativeEntryId, String firstName, String lastName, String middleName, List<String> emailAddresses, List<String> phoneNumbers) {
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

    /**
     * Returns the live internal list, so items a caller adds or removes change this entry and its
     * next JSON.
     */
    public List<String> getEmailAddresses() {
        return emailAddresses;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    /**
     * Null name fields are left out of the output, because org.json removes a key put with null,
     * while both lists are always present as arrays.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("nativeEntryId", nativeEntryId);
        json.put("firstName", firstName);
        json.put("lastName", lastName);
        json.put("middleName", middleName);
        JSONArray emailAddressesArray = new JSONArray();
        for (String item : emailAddresses) {
            emailAddressesArray.put(item);
        }
        json.put("emailAddresses", emailAddressesArray);
        JSONArray phoneNumbersArray = new JSONArray();
        for (String item : phoneNumbers) {
            phoneNumbersArray.put(item);
        }
        json.put("phoneNumbers", phoneNumbersArray);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        return "RawAddressBookEntry{" + "nativeEntryId=" + nativeEntryId + ", " + "firstName=" + firstName + ", " + "lastName=" + lastName + ", " + "middleName=" + middleName + ", " + "emailAddresses=" + emailAddresses + ", " + "phoneNumbers=" + phoneNumbers + "}";
    }
}
