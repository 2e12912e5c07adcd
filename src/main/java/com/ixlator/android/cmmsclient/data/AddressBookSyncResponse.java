/*
 * Parses the reply to an address book sync, which is a list of application-user entries under one
 * key, and writes it back as JSON. The JSON constructor is the only way to build it, and it fills
 * the list once. After that the list is exposed read-only, and toJsonString leaves out the key
 * when the list is empty.
 */
package com.ixlator.android.cmmsclient.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AddressBookSyncResponse extends BaseJsonObject implements Jsonable {

    private final List<ApplicationUserAddressBookEntry> applicationUserEntries = new ArrayList<>();

    public AddressBookSyncResponse(JSONObject json) throws JSONException {

        // parse applicationUserEntries
        Object object = getObjectValue(json, "applicationUserEntries");
        if (object != null) {

            // Accepts one entry as a bare object or several as an array; a null value leaves the
            // list empty, and any other type fails the cast to JSONArray.
            if (object instanceof JSONObject) {

                // json object
                JSONObject jsonObject = (JSONObject) object;
                ApplicationUserAddressBookEntry applicationUserAddressBookEntry = new ApplicationUserAddressBookEntry(jsonObject);
                applicationUserEntries.add(applicationUserAddressBookEntry);
            } else {

                // json array
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    // A non-object array element makes getJSONObject throw JSONException, so no
                    // partial response is produced.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    ApplicationUserAddressBookEntry applicationUserAddressBookEntry = new ApplicationUserAddressBookEntry(jsonObject);
                    applicationUserEntries.add(applicationUserAddressBookEntry);
                }
            }
        }
    }

    /**
     * Read-only view of the parsed entries; attempts to modify it throw
     * UnsupportedOperationException.
     */
    public List<ApplicationUserAddressBookEntry> getApplicationUserEntries() {
        return Collections.unmodifiableList(applicationUserEntries);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {

        JSONObject json = new JSONObject();
        writeList(json, "applicationUserEntries", applicationUserEntries);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {

        StringBuilder sb = new StringBuilder();

        // add opening curly bracket
        sb.append("{");

        // applicationUserEntries
        if (applicationUserEntries != null && !applicationUserEntries.isEmpty()) {

            // This is the only key, so no comma handling is needed; an empty list yields {}.
            sb.append("\"applicationUserEntries\":");
            sb.append(jsonCollectionStr(applicationUserEntries, true));
        }

        // add closing curly bracket
        sb.append("}");

        // Every / in the final text, nested entries included, becomes \/.
        return sb.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AddressBookSyncResponse");
        sb.append("{applicationUserEntries=").append(applicationUserEntries);
        sb.append('}');
        return sb.toString();
    }
}
