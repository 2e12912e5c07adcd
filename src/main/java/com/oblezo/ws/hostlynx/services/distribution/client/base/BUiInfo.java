/*
 * Holds a list of ContentPageDescription objects and a string l, filled only through setters. It
 * writes them as an org.json JSONObject or as hand-built JSON text. The text form embeds the list
 * through the inherited jsonCollectionStr, then escapes every forward slash in the whole result.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BUiInfo extends BaseJsonObject implements Jsonable, Serializable {
    private List<ContentPageDescription> cp;
    private String l;

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public List<ContentPageDescription> getCp() {
        return cp;
    }

    public void setCp(List<ContentPageDescription> cp) {
        this.cp = cp;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // The list object itself is stored as the value. A null l or cp removes its key, since
        // org.json drops a key put with null.
        jsonObject.put("l", l);
        jsonObject.put("cp", cp);

        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // l is placed between quotes exactly as it is. cp is written without quotes, as whatever
        // text jsonCollectionStr returns.
        sb.append("\"l\":\"").append(l).append("\",");
        sb.append("\"cp\":").append(jsonCollectionStr(cp, true));
        sb.append("}");

        // escape forward slashes
        return sb.toString().replace("/", "\\/");
    }
}
