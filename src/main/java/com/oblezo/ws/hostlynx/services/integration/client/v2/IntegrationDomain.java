/*
 * Describes one domain with its country code and country name, read from a JSON object and written
 * back out as JSON. The constructor pulls the three string keys through the inherited
 * BaseJsonObject helpers, and toJsonObject and toJsonString write those same three keys, so a
 * round trip keeps the same field names. Setters let a caller change values after parsing.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationDomain extends BaseJsonObject implements Jsonable,Serializable{

    private String domainName;
    private String countryCode;
    private String countryName;

    public IntegrationDomain(JSONObject jsonObject){
        this.domainName = getJsonStringValue(jsonObject, "domainName");
        this.countryCode = getJsonStringValue(jsonObject, "countryCode");
        this.countryName = getJsonStringValue(jsonObject, "countryName");
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // org.json's put drops the key for a null value, so a null field is missing from this
        // object, while toJsonString writes it as the quoted text null.
        jsonObject.put("domainName",domainName);
        jsonObject.put("countryCode", countryCode);
        jsonObject.put("countryName", countryName);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"domainName\":\"").append(domainName).append("\",");
        sb.append("\"countryCode\":\"").append(countryCode).append("\",");
        sb.append("\"countryName\":\"").append(countryName).append("\"");
        sb.append("}");
        // Forward slashes become \/, which JSON readers decode back to /; a countryName of A/B is
        // written as A\/B.
        return sb.toString().replace("/","\\/");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("IntegrationDomain");
        sb.append("{");
        sb.append("domainName=").append(domainName);
        sb.append(", countryCode=").append(countryCode);
        sb.append(", countryName=").append(countryName);
        sb.append('}');
        return sb.toString();
    }
}
