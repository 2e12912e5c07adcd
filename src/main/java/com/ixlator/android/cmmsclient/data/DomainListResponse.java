/*
 * Parses the domain list reply into a request id, an attributes map under the key attributes, and
 * a list of DomainListObject built from the domains field. The base class reads and writes the
 * attributes. toJsonObject and toJsonString write back the request id and the attributes.
 */
package com.ixlator.android.cmmsclient.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainListResponse extends BaseJsonObjectWithAttributes implements Jsonable {


    private final String requestId;
    private List<DomainListObject> domainListObjects = new ArrayList<>();


    DomainListResponse(JSONObject json) throws JSONException {
        // super has to run first, because it sets attributesKey, which readAttributes then uses.
        super("attributes");
        requestId = getJsonStringValue(json, "requestId");
        readAttributes(json);

        // domains may be a single object or an array, and any other type throws
        // ClassCastException. Each entry swallows its own missing name or id, so one bad domain
        // does not stop parsing.
        Object object = getObjectValue(json, "domains");
        if (object != null) {
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;
                DomainListObject domainListObject = new DomainListObject(jsonObject);
                domainListObjects.add(domainListObject);
            } else {
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    DomainListObject domainListObject = new DomainListObject(jsonObject);
                    domainListObjects.add(domainListObject);
                }
            }
        }
    }

    String getRequestId() {
        return requestId;
    }

    public List<DomainListObject> getDomainListObjects() {
        // This returns the live list rather than a copy, so changes made by a caller alter this
        // response.
        return domainListObjects;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("requestId", requestId);
        writeAttributes(json);

        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");

        // requestId is placed between quotes without escaping, and a null requestId comes out as
        // "null". It must be written first, because attributesToJsonString begins its part with a
        // comma.
        sb.append("\"requestId\":\"").append(requestId).append("\"");

        attributesToJsonString(sb);

        sb.append("}");
        return sb.
                toString().
                replace("/", "\\/");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("DomainListResponse");
        sb.append("{requestId='").append(requestId).append('\'');
        // Uses attributesKey as the label and the map's own toString for the entries.
        sb.append(", ").append(attributesKey).append('=').append(attributes);
        sb.append('}');
        return sb.toString();
    }
}
