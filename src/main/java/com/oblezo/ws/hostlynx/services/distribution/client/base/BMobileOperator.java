package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handset mobile operator.
 */

public class BMobileOperator
    extends BaseJsonObject
    implements Jsonable, Serializable {

    /** Country name. */
    private String cn;

    private String mcc;

    /** Operator name. */
    private String on;

    private String mnc;

    /** International prefix. */
    private String ip;

    /** Whether local VoIP calls are allowed. */
    private boolean alvc;

    /** Whether manual APN selection is allowed. */
    private boolean amas;

    /** All APNs known to this mobile operator. */
    private List<String> ka;

    /**
     * Default constructor.
     */
    public BMobileOperator() {
    }

    /**
     * Constructor which takes in parameter a JSON object
     * with all expected fields.
     *
     * @param  jsonObject  the JSONObject
     *
     * @throws JSONException in case a fatal JSON error was encountered
     */
    public BMobileOperator(JSONObject jsonObject)
        throws JSONException {
        // Every field is read through the BaseJsonObject helpers, so what an absent key yields is
        // up to those helpers.
        cn = getJsonStringValue(jsonObject, "cn");
        mcc = getJsonStringValue(jsonObject, "mcc");
        on = getJsonStringValue(jsonObject, "on");
        mnc = getJsonStringValue(jsonObject, "mnc");
        ip = getJsonStringValue(jsonObject, "ip");
        alvc = getJsonBooleanValue(jsonObject, "alvc");
        amas = getJsonBooleanValue(jsonObject, "amas");

        // known APNs
        ka = new ArrayList<String>();
        // After this constructor ka is never null. It stays an empty list when "ka" is absent or
        // not an array. The default constructor leaves ka null.
        JSONArray knownApnsJsonArray = getJsonArrayValue(jsonObject, "ka");

        if (knownApnsJsonArray != null) {

            // Entries are kept in the array's order, and duplicates are kept as well.
            for (int i = 0; i < knownApnsJsonArray.length(); i++) {
                String tmp = knownApnsJsonArray.getString(i);
                ka.add(tmp);
            }
        }
    }

    /**
     * Get country name.
     *
     * @return country name
     */
    public String getCn() {
        return cn;
    }

    /**
     * Set country name.
     *
     * @param cn country name
     */
    public void setCn(String cn) {
        this.cn = cn;
    }

    /**
     * Get MCC (mobile country code).
     *
     * @return MCC
     */
    public String getMcc() {
        return mcc;
    }

    /**
     * Set MCC (mobile country code).
     *
     * @param mcc MCC
     */
    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    /**
     * Get operator name.
     *
     * @return operator name
     */
    public String getOn() {
        return on;
    }

    /**
     * Set operator name.
     *
     * @param on operator name
     */
    public void setOn(String on) {
        this.on = on;
    }

    /**
     * Get MNC (mobile network code).
     *
     * @return MNC
     */
    public String getMnc() {
        return mnc;
    }

    /**
     * Set MNC (mobile network code).
     *
     * @param mnc MNC
     */
    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    /**
     * Get international prefix.
     *
     * @return international prefix
     */
    public String getIp() {
        return ip;
    }

    /**
     * Set international prefix.
     *
     * @param ip international prefix
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * Check whether local VoIP calls are allowed.
     *
     * @return <tt>true</tt> if local VoIP calls are allowed,
     *         <tt>false</tt> if they aren't
     */
    public boolean isAlvc() {
        return alvc;
    }

    /**
     * Specify whether local VoIP calls are allowed.
     *
     * @param alvc <tt>true</tt> if local VoIP calls are allowed,
     *             <tt>false</tt> if they aren't
     */
    public void setAlvc(boolean alvc) {
        this.alvc = alvc;
    }

    /**
     * Get whether manual APN selection is allowed.
     *
     * @return <tt>true</tt> if manual APN selection is allowed,
     *         <tt>false</tt> if it isn't
     */
    public boolean isAmas() {
        return amas;
    }

    /**
     * Set whether manual APN selection is allowed.
     *
     * @param amas <tt>true</tt> if manual APN selection is allowed,
     *             <tt>false</tt> if it isn't
     */
    public void setAmas(boolean amas) {
        this.amas = amas;
    }

    /**
     * Get all APNs known to this mobile operator.
     *
     * @return all APNs known to this operator
     */
    public List<String> getKa() {
        // This returns the live list, not a copy, so changes to it alter this operator.
        return ka;
    }

    /**
     * Set all APNs known to this mobile operator.
     *
     * @param ka all APNs known to this operator
     */
    public void setKa(List<String> ka) {
        this.ka = ka;
    }

    /**
     * A String representation of this mobile operator.
     *
     * @return mobile operator's String representation
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("MobileOperator");
        sb.append("{countryName='").append(cn).append('\'');
        sb.append(", MCC='").append(mcc).append('\'');
        sb.append(", operatorName='").append(on).append('\'');
        sb.append(", MNC='").append(mnc).append('\'');
        sb.append(", internationalPrefix='").append(ip).append('\'');
        sb.append(", allowLocalVoipCalls=").append(alvc);
        sb.append(", allowManualApnSelection=").append(amas);
        sb.append(", knownApns=").append(ka);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Convert this object to a JSON {@link JSONObject}.
     *
     * @return JSONObject representation of this object
     *
     * @throws JSONException in case a fatal JSON error was encountered
     */
    @Override
    public JSONObject toJsonObject()
        throws JSONException {
        JSONObject jsonObject = new JSONObject();
        // A null String value here leaves the key out, since JSONObject.put removes the key when
        // given null.
        jsonObject.put("cn", cn);
        jsonObject.put("mcc", mcc);
        jsonObject.put("on", on);
        jsonObject.put("mnc", mnc);
        jsonObject.put("ip", ip);
        jsonObject.put("alvc", alvc);
        jsonObject.put("amas", amas);
        // The list goes in as a JSON array of its entries.
        jsonObject.put("ka", ka == null ? null : new JSONArray(ka));

        return jsonObject;
    }

    /**
     * Convert this object to a JSON String.
     *
     * @return JSON String representation of this object
     *
     * @throws JSONException in case a fatal JSON error was encountered
     */
    @Override
    public String toJsonString()
        throws JSONException {
        // Everything is built by concatenation and nothing is escaped except slashes, so values
        // are written exactly as they are stored. Null String fields come out as the text null
        // inside quotes.
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"cn\":\"").append(cn).append("\",");
        sb.append("\"mcc\":\"").append(mcc).append("\",");
        sb.append("\"on\":\"").append(on).append("\",");
        sb.append("\"mnc\":\"").append(mnc).append("\",");
        sb.append("\"ip\":\"").append(ip).append("\",");
        // The key order here differs from toJsonObject, with "amas" written last. Readers of the
        // string should match keys by name, not by position.
        sb.append("\"alvc\":\"").append(alvc).append("\",");
        sb.append("\"ka\":").append(ka == null ? "[]" : jsonStringCollectionStr(ka, true, false)).append(",");
        sb.append("\"amas\":\"").append(amas).append("\"");
        sb.append("}");
        // Every slash is written as \/, which JSON parsers read back as a plain slash.
        return sb.toString().replace("/", "\\/");
    }
}
