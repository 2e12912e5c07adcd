/*
 * Holds three lists of raw address book entries (added, modified and deleted) and converts them to
 * and from JSON. One constructor copies lists supplied by the caller. The other reads three keys
 * from a JSONObject, and for each key it accepts either a single entry object or an array of them.
 * After construction the lists are never changed, and the getters expose read-only views.
 * toJsonObject and toJsonString are two separate serialization paths; the second leaves out any
 * key whose list is empty.
 */
package com.ixlator.android.cmmsclient.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AddressBookSyncRequest extends BaseJsonObject implements Jsonable {

    /**
     * Each list starts empty here, so every constructor path can add to it and the getters and
     * serializers never see null.
     */
    private final List<RawAddressBookEntry> addedEntries = new ArrayList<>();

    private final List<RawAddressBookEntry> modifiedEntries = new ArrayList<>();

    private final List<RawAddressBookEntry> deletedEntries = new ArrayList<>();

    public AddressBookSyncRequest(
            List<RawAddressBookEntry> addedEntries,
            List<RawAddressBookEntry> modifiedEntries,
            List<RawAddressBookEntry> deletedEntries) {

        // addAll copies the elements, so later changes to the caller's lists do not reach this
        // request; passing a null list throws NullPointerException.
        this.addedEntries.addAll(addedEntries);
        this.modifiedEntries.addAll(modifiedEntries);
        this.deletedEntries.addAll(deletedEntries);
    }

    public AddressBookSyncRequest(JSONObject json) throws JSONException {

        // parse addedEntries
        Object object = getObjectValue(json, "addedEntries");
        // A null result leaves addedEntries empty, so a missing key reads as no additions.
        if (object != null) {

            // A single entry may arrive as a bare object instead of a one-element array; anything
            // that is not a JSONObject is cast to JSONArray, so any other value type fails with
            // ClassCastException.
            if (object instanceof JSONObject) {

                // json object
                JSONObject jsonObject = (JSONObject) object;
                RawAddressBookEntry rawAddressBookEntry = new RawAddressBookEntry(jsonObject);
                addedEntries.add(rawAddressBookEntry);
            } else {

                // json array
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    // getJSONObject throws JSONException if an element is not an object, which
                    // aborts the whole constructor.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    RawAddressBookEntry rawAddressBookEntry = new RawAddressBookEntry(jsonObject);
                    addedEntries.add(rawAddressBookEntry);
                }
            }
        }

        // parse modifiedEntries
        object = getObjectValue(json, "modifiedEntries");
        // Same object-or-array handling as addedEntries, applied to the modifiedEntries key.
        if (object != null) {

            if (object instanceof JSONObject) {

                // json object
                JSONObject jsonObject = (JSONObject) object;
                RawAddressBookEntry rawAddressBookEntry = new RawAddressBookEntry(jsonObject);
                modifiedEntries.add(rawAddressBookEntry);
            } else {

                // json array
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    RawAddressBookEntry rawAddressBookEntry = new RawAddressBookEntry(jsonObject);
                    modifiedEntries.add(rawAddressBookEntry);
                }
            }
        }

        // parse deletedEntries
        object = getObjectValue(json, "deletedEntries");
        // Same object-or-array handling again, for the deletedEntries key.
        if (object != null) {

            if (object instanceof JSONObject) {

                // json object
                JSONObject jsonObject = (JSONObject) object;
                RawAddressBookEntry rawAddressBookEntry = new RawAddressBookEntry(jsonObject);
                deletedEntries.add(rawAddressBookEntry);
            } else {

                // json array
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    RawAddressBookEntry rawAddressBookEntry = new RawAddressBookEntry(jsonObject);
                    deletedEntries.add(rawAddressBookEntry);
                }
            }
        }
    }

    /**
     * Returns a read-only view: add or remove on it throws UnsupportedOperationException, while
     * the entries are the same instances held here.
     */
    public List<RawAddressBookEntry> getAddedEntries() {
        return Collections.unmodifiableList(addedEntries);
    }

    public List<RawAddressBookEntry> getModifiedEntries() {
        return Collections.unmodifiableList(modifiedEntries);
    }

    public List<RawAddressBookEntry> getDeletedEntries() {
        return Collections.unmodifiableList(deletedEntries);
    }

    /**
     * Writes all three keys through writeList, unlike toJsonString, which skips empty lists.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {

        JSONObject json = new JSONObject();
        writeList(json, "addedEntries", addedEntries);
        writeList(json, "modifiedEntries", modifiedEntries);
        writeList(json, "deletedEntries", deletedEntries);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {

        StringBuilder sb = new StringBuilder();

        // Records whether any key has been written yet, so a comma goes only between keys and
        // never before the first. With only modifiedEntries and deletedEntries non-empty, empty is
        // still true at the modified block, so no comma is written there, and the result is
        // {"modifiedEntries":…,"deletedEntries":…}. With all three lists empty the output is {}.
        boolean empty = true;

        // add opening curly bracket
        sb.append("{");

        // addedEntries
        if (addedEntries != null && !addedEntries.isEmpty()) {

            sb.append("\"addedEntries\":");
            sb.append(jsonCollectionStr(addedEntries, true));
            empty = false;
        }

        // modifiedEntries
        if (modifiedEntries != null && !modifiedEntries.isEmpty()) {

            if (!empty) {

                // need to separate entries by comma
                sb.append(",");
            }
            sb.append("\"modifiedEntries\":");
            sb.append(jsonCollectionStr(modifiedEntries, true));
            empty = false;
        }

        // deletedEntries
        if (deletedEntries != null && !deletedEntries.isEmpty()) {

            if (!empty) {

                // need to separate entries by comma
                sb.append(",");
            }
            // Last block, so empty is not updated afterwards.
            sb.append("\"deletedEntries\":");
            sb.append(jsonCollectionStr(deletedEntries, true));
        }

        // add closing curly bracket
        sb.append("}");

        // Turns each forward slash in the assembled text, including the text of the nested
        // entries, into \/, which JSON reads as the same character.
        return sb.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AddressBookSyncRequest");
        // The lists print through ArrayList.toString, which calls each entry's toString.
        sb.append("{addedEntries=").append(addedEntries);
        sb.append(", modifiedEntries=").append(modifiedEntries);
        sb.append(", deletedEntries=").append(deletedEntries);
        sb.append('}');
        return sb.toString();
    }
}
