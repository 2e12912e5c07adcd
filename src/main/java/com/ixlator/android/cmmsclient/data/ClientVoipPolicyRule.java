/*
 * A mutable, serializable rule that pairs the mcc and mnc strings with two integer settings, wifi
 * and mobileData. It is built either from a JSONObject carrying those four keys or from explicit
 * values, and it is changed afterwards through setters.
 */
package com.ixlator.android.cmmsclient.data;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientVoipPolicyRule extends BaseJsonObject implements Jsonable, Serializable {

    /**
     * This constructor declares no JSONException, which the compiler allows only because the
     * inherited getJsonStringValue and getJsonIntValue throw no checked exception.
     */
    public ClientVoipPolicyRule(JSONObject json){
        mcc = getJsonStringValue(json, "mcc");
        mnc = getJsonStringValue(json, "mnc");
        wifi = getJsonIntValue(json, "wifi");
        mobileData = getJsonIntValue(json, "mobileData");
    }

    public ClientVoipPolicyRule(String mcc, String mnc, int wifi, int mobileData) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.wifi = wifi;
        this.mobileData = mobileData;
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

    public int getWifi() {
        return wifi;
    }

    public void setWifi(int wifi) {
        this.wifi = wifi;
    }

    public int getMobileData() {
        return mobileData;
    }

    public void setMobileData(int mobileData) {
        this.mobileData = mobileData;
    }

    /**
     * The fields are declared after the constructors that assign them. Java allows this because
     * declaration order matters only for field initializers.
     */
    private String mcc;
    private String mnc;
    private int wifi;
    private int mobileData;

    @Override
    public String toString() {
        return "ClientVoipPolicyRule{" +
                "mcc='" + mcc + '\'' +
                ", mnc='" + mnc + '\'' +
                ", wifi=" + wifi +
                ", mobileData=" + mobileData +
                '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        return null;
    }
}
