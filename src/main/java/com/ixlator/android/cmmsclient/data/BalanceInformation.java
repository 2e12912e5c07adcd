/*
 * Read-only balance record parsed from JSON: a currency string, a numeric value and an expiration
 * kept as an unparsed string, which can be written back through either serializer.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

class BalanceInformation extends BaseJsonObject implements Jsonable {

    private final String currency;

    private final double value;

    private final String expiration;


    BalanceInformation(JSONObject json) throws JSONException {
        this.currency = getJsonStringValue(json, "currency");
        this.value = getJsonDoubleValue(json, "value");
        this.expiration = getJsonStringValue(json, "expiration");
    }

    String getCurrency() {
        return currency;
    }

    double getValue() {
        return value;
    }

    String getExpiration() {
        return expiration;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {

        JSONObject json = new JSONObject();

        json.put("currency", currency);
        // JSONObject.put rejects a NaN or infinite double with JSONException.
        json.put("value", value);
        json.put("expiration", expiration);

        return json;
    }

    @Override
    public String toJsonString() throws JSONException {

        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // currency and expiration go between quotes exactly as stored, with no escaping other than
        // the final slash replacement.
        sb.append("\"currency\":\"").append(currency).append("\",");
        // StringBuilder uses Double.toString, so 12.5 is written as 12.5 and ten million as 1.0E7,
        // both valid JSON numbers.
        sb.append("\"value\":").append(value).append(",");
        sb.append("\"expiration\":\"").append(expiration).append("\"");
        sb.append("}");

        return sb.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {

        final StringBuilder sb = new StringBuilder();
        sb.append("BalanceInformation");
        sb.append("{currency='").append(currency).append('\'');
        sb.append(", value=").append(value);
        sb.append(", expiration='").append(expiration).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
