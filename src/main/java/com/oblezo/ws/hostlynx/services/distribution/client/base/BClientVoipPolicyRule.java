/*
 * Describes one VoIP policy rule, keyed by an MCC and MNC pair, with integer settings for Wi-Fi
 * and mobile data. A rule is built either from a JSON object or from its four values. toJsonObject
 * writes the same four keys back, so a rule read from JSON can be written out and read again.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * VoIP policy rule for a mobile operator
 * 
 */
public class BClientVoipPolicyRule extends BaseJsonObject implements Jsonable, Serializable {

  /** Mobile Country Code code */
  private String mcc;
  /** Mobile Network Code code */
  private String mnc;

  /** Wifi */
  private int wifi;

  /** Mobile Data */
  private int mobileData;

  /**
   * There is no no-argument constructor, so every rule comes from JSON or from all four values.
   * This constructor declares no JSONException and reads each key through the base class helpers.
   */
  public BClientVoipPolicyRule(JSONObject jsonObject) {
    this.mcc = getJsonStringValue(jsonObject, "mcc");
    this.mnc = getJsonStringValue(jsonObject, "mnc");

    this.wifi = getJsonIntValue(jsonObject, "wifi");
    this.mobileData = getJsonIntValue(jsonObject, "mobileData");
  }

  /**
   * The values are stored as given, with no check on range or null.
   */
  public BClientVoipPolicyRule(String mcc, String mnc, int wifi, int mobileData) {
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

  @Override
  public String toString() {
    return "ClientVoipPolicyRule{" +
        "mcc='" + mcc + '\'' +
        ", mnc='" + mnc + '\'' +
        ", wifi=" + wifi +
        ", mobileData=" + mobileData +
        '}';
  }

  /**
   * Writes the keys that the JSON constructor reads.
   */
  @Override
  public JSONObject toJsonObject() throws JSONException {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("mcc", mcc);
    jsonObject.put("mnc", mnc);
    jsonObject.put("wifi", wifi);
    jsonObject.put("mobileData", mobileData);
    return jsonObject;
  }

}
