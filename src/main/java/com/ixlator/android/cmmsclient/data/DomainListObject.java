/*
 * Describes one domain: its name and id, plus a country name, country code and visibility flag.
 * The JSON constructor reads the name and id from top-level fields. It reads the rest from an
 * attributes field of type and value pairs, and updateValueByType uses DomainListType to route
 * each pair to its field. All fields stay mutable through setters.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DomainListObject extends BaseJsonObject implements Jsonable {

    public DomainListObject() {
    }

    public DomainListObject(String domainName, String domainId, String countryName, String countryCode, boolean visible) {
        this.domainName = domainName;
        this.domainId = domainId;
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.visible = visible;
    }

    public DomainListObject(JSONObject json) throws JSONException {
        // getString throws when the key is missing. That exception is swallowed so the field stays
        // null instead of failing the whole domain, and the same holds for domainId below.
        try {
            domainName = json.getString("domainName");
        } catch (Exception e) {
        }

        try {
            domainId = json.getString("domainId");
        } catch (Exception e) {
        }

        // attributes may be a single object or an array; a value of any other type throws
        // ClassCastException. Pairs are applied in order, so a later pair of the same type
        // overwrites an earlier one.
        Object object = getObjectValue(json, "attributes");
        if (object != null) {
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;
                updateValueByType(jsonObject);
            } else {
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    updateValueByType(jsonObject);
                }
            }
        }
    }

    /**
     * A pair lacking either type or value is skipped without error, and an unknown type maps to
     * OTHER and changes nothing. Type matching ignores case. The visibility value is lowercased
     * before comparison, so {type: com.ixlator.domain.client.visible, value: TRUE} sets visible to
     * true, while any value other than true sets it to false.
     */
    private void updateValueByType(JSONObject jsonObject) {
        String type;
        String value;
        try {
            type = jsonObject.getString("type");
            value = jsonObject.getString("value");
        } catch (JSONException e) {
            return;
        }

        switch (DomainListType.findValue(type)) {

            case TYPE_COUNTRY_NAME:
                countryName = value;
                break;
            case TYPE_COUNTRY_CODE:
                countryCode = value;
                break;
            case TYPE_CLIENT_VISIBLE:
                visible = value == null || value.toLowerCase().equals("true");
                break;
            default:
                break;
        }
    }

    /**
     * visible stays false when no visibility pair is present. The other fields stay null when
     * their source is missing or unreadable.
     */
    private String domainName;
    private String domainId;
    private String countryName;
    private String countryCode;
    private boolean visible;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setdomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getCountryName() {
        return countryName;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return null;
    }

    /**
     * Maps attribute type strings to the fields they fill. OTHER, with an empty string, is both
     * the fallback and the match for an empty type.
     */
    private enum DomainListType {
        TYPE_COUNTRY_NAME("com.ixlator.domain.country.name"),
        TYPE_COUNTRY_CODE("com.ixlator.domain.country.code"),
        TYPE_CLIENT_VISIBLE("com.ixlator.domain.client.visible"),
        OTHER(""),;

        private final String value;

        DomainListType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Searches every constant in declaration order and compares both strings lowercased. A
         * null argument throws NullPointerException at value.toLowerCase(), but updateValueByType
         * only passes strings that came from getString.
         */
        public static DomainListType findValue(String value) {
            for (DomainListType type : DomainListType.values()) {
                if (type.value.toLowerCase().equals(value.toLowerCase())) {
                    return type;
                }
            }
            return DomainListType.OTHER;
        }
    }
}
