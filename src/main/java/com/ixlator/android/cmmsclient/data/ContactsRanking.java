/*
 * Holds the list of per-user rankings read from the applicationUserRankings field, which may
 * contain one object or an array. The list is filled only by the JSON constructor and exposed
 * read-only. toJsonObject and toJsonString write it back under the same key.
 */
package com.ixlator.android.cmmsclient.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ContactsRanking extends BaseJsonObject implements Jsonable {
    private final List<SingleUserRanking> applicationUserRankings = new ArrayList<SingleUserRanking>();

    /**
     * A single object becomes a one-element list, and an array is read in index order. A null
     * result from getObjectValue leaves the list empty. Any other value type throws
     * ClassCastException.
     */
    ContactsRanking(JSONObject json) throws JSONException {
        Object object = getObjectValue(json, "applicationUserRankings");
        if (object != null) {
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;
                SingleUserRanking singleUserRanking = new SingleUserRanking(jsonObject);
                applicationUserRankings.add(singleUserRanking);
            } else {
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    SingleUserRanking singleUserRanking = new SingleUserRanking(jsonObject);
                    applicationUserRankings.add(singleUserRanking);
                }
            }
        }
    }

    /**
     * This is an unmodifiable view backed by the field, so callers can read the rankings but not
     * add or remove any.
     */
    public List<SingleUserRanking> getApplicationUserRankings() {
        return Collections.unmodifiableList(applicationUserRankings);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        writeList(json, "applicationUserRankings", applicationUserRankings);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        // With no rankings the result is {}, not an empty array. The replace then escapes every
        // slash, including those in the nested ranking text.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        if (!applicationUserRankings.isEmpty()) {
            sb.append("\"applicationUserRankings\":");
            sb.append(jsonCollectionStr(applicationUserRankings, true));
        }
        sb.append("}");
        return sb.
                toString().
                replace("/", "\\/");
    }

    @Override
    public String toString() {
        // The list's own toString puts each SingleUserRanking's text inside square brackets,
        // separated by commas.
        return "ContactsRanking{" +
                "applicationUserRankings=" + applicationUserRankings +
                '}';
    }
}
