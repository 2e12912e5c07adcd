/*
 * Wraps a device request and UI information together with a token, so they travel as one JSON
 * object under the keys at, mdrp and ui. Objects are filled through setters. Both writers take the
 * nested parts from the toJsonString output of those parts.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BMobileDeviceRequestParamsWithUiInfo extends BaseJsonObject implements Jsonable, Serializable {

    private String at;
    private BMobileDeviceRequestParams mdrp;
    private BUiInfo ui;

    public BMobileDeviceRequestParamsWithUiInfo() {
    }

    public BMobileDeviceRequestParams getMdrp() {
        return mdrp;
    }

    public void setMdrp(BMobileDeviceRequestParams mdrp) {
        this.mdrp = mdrp;
    }

    public BUiInfo getUi() {
        return ui;
    }

    public void setUi(BUiInfo ui) {
        this.ui = ui;
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }


    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("at", at);
        // Re-parses each nested part's text into a JSONObject, so mdrp and ui appear as real
        // nested objects. Values that those writers quote, such as mdrp's coordinates, come back
        // as strings. A null part is put as null, which drops its key.
        json.put("mdrp", mdrp == null ? null : new JSONObject(mdrp.toJsonString()));
        json.put("ui", ui == null ? null : new JSONObject(ui.toJsonString()));
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append("\"at\":\"").append(at).append("\",");
        // Unlike toJsonObject, this writer calls both nested writers with no null check, so mdrp
        // and ui must both be set.
        sb.append("\"mdrp\":").append(mdrp.toJsonString()).append(",");
        sb.append("\"ui\":").append(ui.toJsonString()).append("");
        sb.append("}");

        return sb.toString();
    }
}
