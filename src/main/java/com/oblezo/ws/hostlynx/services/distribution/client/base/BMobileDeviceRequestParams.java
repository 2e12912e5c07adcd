/*
 * Bundles a request from a mobile device: user id, tokens, mobile country and network codes, GPS
 * position, connection and network types, and a nested BMobileDeviceInfo. The JSON constructor
 * parses all of these and rejects input that lacks an mdi object. toJsonObject and toJsonString
 * write the fields back, and the string form embeds the text that mdi itself produces. equals and
 * hashCode look only at uid and mdi, so two requests from the same user and device match even when
 * tokens, codes or position differ.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BMobileDeviceRequestParams extends BaseJsonObject implements Jsonable, Serializable {

    private String uid = "";
    private String at = "";
    private String ct = "";
    private String mcc = "";
    private String mnc = "";
    // GPS latitude
    private float gpst;
    // GPS longitude
    private float gpsn;
    private DistributionEnums.MobileTransports cnt;
    private DistributionEnums.NetworkType nt;
    private BMobileDeviceInfo mdi;


    /**
     * Sets only uid, leaving cnt, nt and mdi null; mdi has to be set before toString or
     * toJsonString is called, since both use it directly.
     */
    public BMobileDeviceRequestParams(String uid) {
        this.uid = uid;
    }

    public BMobileDeviceRequestParams(JSONObject json) throws JSONException {

        uid = getJsonStringValue(json, "uid");

        at = getJsonStringValue(json, "at");
        ct = getJsonStringValue(json, "ct");
        mcc = getJsonStringValue(json, "mcc");
        mnc = getJsonStringValue(json, "mnc");

        // Values come in as doubles and are narrowed to float, which keeps only about seven
        // significant digits.
        gpst = (float) getJsonDoubleValue(json, "gpst");
        gpsn = (float) getJsonDoubleValue(json, "gpsn");

        String tmp = getJsonStringValue(json, "cnt");
        // valueOf needs an exact constant name. A null string from the getter throws
        // NullPointerException and an unknown name throws IllegalArgumentException, so cnt and nt
        // are effectively required.
        cnt = DistributionEnums.MobileTransports.valueOf(tmp);
        nt = DistributionEnums.NetworkType.valueOf(getJsonStringValue(json, "nt"));

        Object object = getObjectValue(json, "mdi");
        // mdi must be a JSON object; if it is missing or has any other type, the constructor
        // raises JSONException and the request cannot be parsed.
        if (object != null && object instanceof JSONObject) {
            mdi = new BMobileDeviceInfo((JSONObject) object);
        } else {
            throw new JSONException("Missing BMobileDeviceInfo");
        }
    }

    public String getCt() {
        return ct;
    }

    public void setCt(String ct) {
        this.ct = ct;
    }

    public DistributionEnums.MobileTransports getCnt() {
        return cnt;
    }

    public void setCnt(DistributionEnums.MobileTransports cnt) {
        this.cnt = cnt;
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public BMobileDeviceInfo getMdi() {
        return mdi;
    }

    public void setMdi(BMobileDeviceInfo mdi) {
        this.mdi = mdi;
    }

    public String getMcc() {
        return mcc;
    }

    public void setMcc(String mcc) {
        this.mcc = mcc;
    }

    public String getMnc() {
        return mnc;
    }

    public void setMnc(String mnc) {
        this.mnc = mnc;
    }

    public float getGpst() {
        return gpst;
    }

    public void setGpst(float gpst) {
        this.gpst = gpst;
    }

    public float getGpsn() {
        return gpsn;
    }

    public void setGpsn(float gpsn) {
        this.gpsn = gpsn;
    }

    public DistributionEnums.NetworkType getNt() {
        return nt;
    }

    public void setNt(DistributionEnums.NetworkType nt) {
        this.nt = nt;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BMobileDeviceRequestParams that = (BMobileDeviceRequestParams) o;

        if (mdi != null ? !mdi.equals(that.mdi)
                : that.mdi != null) {
            return false;
        }
        return !(uid != null ? !uid.equals(that.uid) : that.uid != null);

    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal requests hash equally.
        int result = uid != null ? uid.hashCode() : 0;
        result = 31 * result + (mdi != null ? mdi.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // mdi.toString is called directly here, so this fails with NullPointerException when mdi
        // is null.
        return getClass() + " {" +
                "authToken='" + at + '\'' +
                ", clientToken='" + ct + '\'' +
                ", uniqueUserIdentifier='" + uid + '\'' +
                ", mobileDeviceInfo=" + mdi.toString() +
                ", mcc='" + mcc + '\'' +
                ", mnc='" + mnc + '\'' +
                ", gpsLatitude=" + gpst +
                ", gpsLongitude=" + gpsn +
                ", connectionType=" + cnt +
                ", networkType=" + nt +
                '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("uid", uid);
        json.put("at", at);
        json.put("ct", ct);
        json.put("mcc", mcc);
        json.put("mnc", mnc);
        json.put("gpst", gpst);
        json.put("gpsn", gpsn);

        // A null cnt, nt or mdi removes that key from the object, because org.json drops null
        // values.
        json.put("cnt", cnt);
        json.put("nt", nt);

        json.put("mdi", mdi);

        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append("\"uid\":\"").append(uid).append("\",");
        sb.append("\"at\":\"").append(at).append("\",");
        sb.append("\"ct\":\"").append(ct).append("\",");
        sb.append("\"mcc\":\"").append(mcc).append("\",");
        sb.append("\"mnc\":\"").append(mnc).append("\",");
        // Floats and enums are written as quoted strings, so gpst 1.5 appears as "1.5" and cnt
        // appears as its toString text.
        sb.append("\"gpst\":\"").append(gpst).append("\",");
        sb.append("\"gpsn\":\"").append(gpsn).append("\",");
        sb.append("\"cnt\":\"").append(cnt).append("\",");
        sb.append("\"nt\":\"").append(nt).append("\",");
        // mdi's own text goes in unquoted as a nested object, so mdi must be non-null; no slash
        // escaping is applied to the result.
        sb.append("\"mdi\":").append(mdi.toJsonString());

        sb.append("}");

        return sb.toString();
    }
}
