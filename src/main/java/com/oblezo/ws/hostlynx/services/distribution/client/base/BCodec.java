/*
 * Describes one SIP codec: its name, its parameter text and seven integer values such as payload
 * type, jitter buffer size and packetization time. A codec is built empty and filled by setters,
 * or read from a JSON object that uses the short keys. toJsonObject and toJsonString write the
 * same nine keys back in two forms that differ in value types.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SIP codec description
 * 
 */
public class BCodec extends BaseJsonObject implements Jsonable, Serializable {

  /**
   * SIP codec name
   */
  private String cdc;

  /**
   * SIP codec payload type
   */
  private int    pt;

  /**
   * SIP codec params
   */
  private String pr;

  /**
   * Jitter buffer size
   */
  private int    jbs;

  /**
   * Packetization time
   */
  private int    ptm;

  /**
   * Echo Cancellation Type
   */
  private int    ect;

  /**
   * Echo Cancellation Param
   */
  private int    ecp;

  /**
   * Noise Supression Param
   */
  private int    nsp;

  /**
   * VAD Param
   */
  private int vadp;

  /**
   * The string fields start null and the integer fields start at 0 until the setters run.
   */
  public BCodec() {
  }

  /**
   * Each key is read through the base class helpers. The nine keys read here match the ones
   * written by toJsonObject and toJsonString.
   */
  public BCodec(JSONObject jsonObject) {
    this.cdc = getJsonStringValue(jsonObject, "cdc");
    this.pr = getJsonStringValue(jsonObject, "pr");

    this.pt = getJsonIntValue(jsonObject, "pt");
    this.jbs = getJsonIntValue(jsonObject, "jbs");

    this.ptm = getJsonIntValue(jsonObject, "ptm");
    this.ect = getJsonIntValue(jsonObject, "ect");
    this.ecp = getJsonIntValue(jsonObject, "ecp");
    this.nsp = getJsonIntValue(jsonObject, "nsp");
    this.vadp = getJsonIntValue(jsonObject, "vadp");
  }

  public String getCdc() {
    return cdc;
  }

  public void setCdc(String cdc) {
    this.cdc = cdc;
  }

  public int getPt() {
    return pt;
  }

  public void setPt(int payloadType) {
    this.pt = payloadType;

  }

  public String getPr() {
    return this.pr;
  }

  public void setPr(String params) {
    this.pr = params;

  }

  public int getJbs() {
    return jbs;
  }

  public void setJbs(int jitterBufferSize) {
    this.jbs = jitterBufferSize;

  }
  public int getPtm() {
    return ptm;
  }

  public void setPtm(int ptime) {
    this.ptm = ptime;

  }

  public int getEct() {
    return ect;
  }

  public void setEct(int echoCancellationType) {
    this.ect = echoCancellationType;

  }

  public int getEcp() {
    return ecp;
  }

  public void setEcp(int echoCancellationParam) {
    this.ecp = echoCancellationParam;

  }

  public int getNsp() {
    return nsp;
  }

  public void setNsp(int noiseSupressionParam) {
    this.nsp = noiseSupressionParam;

  }

  public int getVadp() {
    return vadp;
  }

  public void setVadp(int VadParam) {
    this.vadp = VadParam;

  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Codec");
    sb.append("{codec='").append(cdc).append('\'');
    sb.append(", payloadType=").append(pt);
    sb.append(", params='").append(pr).append('\'');
    sb.append(", jitterBufferSize=").append(jbs);
    sb.append(", ptime=").append(ptm);

    sb.append(", echoCancellationType=").append(ect);
    sb.append(", echoCancellationParam=").append(ecp);
    sb.append(", noiseSupressionParam=").append(nsp);
    sb.append(", vadParam=").append(vadp);
    
    sb.append('}');
    return sb.toString();
  }

  /**
   * Integers go in as JSON numbers, and a null string drops its key. For example, a pt of 8 is
   * written as "pt":8, and a null pr leaves no pr key at all.
   */
  public JSONObject toJsonObject() throws JSONException {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("cdc", cdc);
    jsonObject.put("pt", pt);
    jsonObject.put("jbs", jbs);
    jsonObject.put("pr", pr);
    jsonObject.put("ptm", ptm);

    jsonObject.put("ect", ect);
    jsonObject.put("ecp", ecp);
    jsonObject.put("nsp", nsp);
    jsonObject.put("vadp", vadp);
    
    return jsonObject;
  }

  public String toJsonString() throws JSONException {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    // Every value is quoted, so a pt of 8 becomes "pt":"8" and a null cdc becomes "cdc":"null".
    // Readers of this text get strings where toJsonObject gives numbers.
    sb.append("\"cdc\":\"").append(cdc).append("\",");
    sb.append("\"pt\":\"").append(pt).append("\",");
    sb.append("\"pr\":\"").append(pr).append("\",");
    sb.append("\"jbs\":\"").append(jbs).append("\",");
    sb.append("\"ptm\":\"").append(ptm).append("\",");

    sb.append("\"ect\":\"").append(ect).append("\",");
    sb.append("\"ecp\":\"").append(ecp).append("\",");
    sb.append("\"nsp\":\"").append(nsp).append("\",");
    sb.append("\"vadp\":\"").append(vadp).append("\"");
    
    sb.append("}");

    // Slashes are escaped across the whole text, so a pr of "a/b" is written as "a\/b".
    return sb.toString().replace("/", "\\/");
  }

}
