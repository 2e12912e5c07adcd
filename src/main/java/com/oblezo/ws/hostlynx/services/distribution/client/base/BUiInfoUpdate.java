/*
 * Holds a list of ContentPageUpdate objects read from the cp key of a JSON object and writes it
 * back as an org.json JSONObject or as JSON text. The JSON constructor accepts either a single
 * object or an array under cp. It always leaves a non-null list, empty when the lookup yields
 * null. Both writers go through the inherited jsonCollectionStr, and toJsonObject parses its text
 * back into a JSONArray.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageUpdate;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BUiInfoUpdate extends BaseJsonObject implements Jsonable, Serializable {
    private List<ContentPageUpdate> cp;

    /**
     * Leaves cp null, unlike the JSON constructor. toJsonObject and toJsonString both check for a
     * null list.
     */
    public BUiInfoUpdate() {
    }

    public BUiInfoUpdate(JSONObject jsonObject) throws JSONException {
        // The list is created before the lookup, so a missing cp still yields an empty list rather
        // than null.
        cp = new ArrayList<ContentPageUpdate>();
        // "cp" holds either a single object or an array of objects
        Object o = getObjectValue(jsonObject, "cp");
        if (o != null) {
            if(o instanceof  JSONObject){
                JSONObject obj = (JSONObject) o;
                ContentPageUpdate contentPageUpdate = new ContentPageUpdate(obj);
                cp.add(contentPageUpdate);
            } else {
                // Anything that is not a JSONObject is cast to JSONArray. A value of another type,
                // such as a plain string, makes this cast throw ClassCastException.
                JSONArray jsonArray = (JSONArray) o;
                for(int i = 0; i < jsonArray.length(); i++) {
                    // getJSONObject throws JSONException when an element is not an object, so one
                    // bad element fails the whole constructor. An empty array simply leaves the
                    // list empty.
                    JSONObject tmp = jsonArray.getJSONObject(i);
                    ContentPageUpdate contentPageUpdate = new ContentPageUpdate(tmp);
                    cp.add(contentPageUpdate);
                }
            }
        }
    }

    public List<ContentPageUpdate> getCp() {
        return cp;
    }

    public void setCp(List<ContentPageUpdate> cp) {
        this.cp = cp;
    }

    @Override
    public String toString() {
        return "UiInfoUpdate{" +
                "contentPages=" + cp +
                '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // Parsing jsonCollectionStr's text into a JSONArray stores cp as a real array rather than
        // a string. With a null list, put gets null and org.json removes the key.
        jsonObject.put("cp", cp == null ? null : new JSONArray(jsonCollectionStr(cp, true)));

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // cp goes in as a JSON array of the pages' own JSON text, which escapes forward slashes
        // already; a null list leaves the key out.
        if (cp != null) {
            sb.append("\"cp\":").append(jsonCollectionStr(cp, true));
        }
        sb.append("}");

        return sb.toString();
    }
}
