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
 * Additional client configuration
 * 
 */
public class BAdditionalClientConfiguration extends BaseJsonObject implements Jsonable, Serializable {

  /** Sip configuration */
  protected BSipConfiguration      sc;
  /** Field visibility */
  protected BConfigurationVisibility fv;

  /** Service provider name indication */
  private String                   spn;
  /** Home network mobile operator */
  private BMobileOperator          hnmo;
  /** Current network mobile operator */
  private BMobileOperator          cnmo;
  /** Debug instructions */
  private BDebugInstruction        di;
  /** Enable upgrades indication */
  private boolean                  eu;
  /** Enable call status notification indication */
  private boolean                  ecsn;

  /** List of VoIP policy rules */
  private List<BClientVoipPolicyRule> vpr = new ArrayList<BClientVoipPolicyRule>();

  public BAdditionalClientConfiguration() {
  }

  /**
   * Keys absent from the object leave their fields at the defaults that the BaseJsonObject helpers
   * return; nested blocks are only built when the value is a JSONObject.
   */
  public BAdditionalClientConfiguration(JSONObject jsonObject) throws JSONException {
    this.spn = getJsonStringValue(jsonObject, "spn");
    this.eu = getJsonBooleanValue(jsonObject, "eu");
    this.ecsn = getJsonBooleanValue(jsonObject, "ecsn");

    Object block = getObjectValue(jsonObject, "sc");
    if (block != null && block instanceof JSONObject) {
      JSONObject object = (JSONObject)block;
      this.sc = new BSipConfiguration(object);
    }

    block = getObjectValue(jsonObject, "fv");
    if (block != null && block instanceof JSONObject) {
      JSONObject object = (JSONObject)block;
      this.fv = new BConfigurationVisibility(object);
    }

    // The "sc" block is parsed a second time here into a local that is not kept, so this.sc stays
    // the instance built above.
    block = getObjectValue(jsonObject, "sc");
    if (block != null && block instanceof JSONObject) {
      JSONObject object = (JSONObject)block;
      BSipConfiguration sipConfiguration = new BSipConfiguration(object);
    }

    block = getObjectValue(jsonObject, "hnmo");
    if (block != null && block instanceof JSONObject) {
      JSONObject object = (JSONObject)block;
      this.hnmo = new BMobileOperator(object);
    }

    block = getObjectValue(jsonObject, "cnmo");
    if (block != null && block instanceof JSONObject) {
      JSONObject object = (JSONObject)block;
      this.cnmo = new BMobileOperator(object);
    }
    
    block = getObjectValue(jsonObject, "di");
    if (block != null && block instanceof JSONObject) {
      JSONObject object = (JSONObject)block;
      this.di = new BDebugInstruction(object);
    }
    
    // "vpr" may arrive as a single object or as an array; both shapes are appended to the existing
    // list rather than replacing it.
    block = getObjectValue(jsonObject, "vpr");
    if (block != null) {
      if (block instanceof JSONObject) {
        JSONObject object = (JSONObject) block;
        BClientVoipPolicyRule clientVoipPolicyRule = new BClientVoipPolicyRule(object);
        this.getVpr().add(clientVoipPolicyRule);
      } else {
        // Any non-object value is cast to JSONArray, so a string or number under "vpr" throws
        // ClassCastException, and a non-object array element makes getJSONObject throw
        // JSONException.
        JSONArray objects = (JSONArray) block;
        for(int i = 0; i < objects.length(); i++) {
          JSONObject object = objects.getJSONObject(i);
          BClientVoipPolicyRule clientVoipPolicyRule = new BClientVoipPolicyRule(object);
          this.getVpr().add(clientVoipPolicyRule);
        }
      }
    }
  }

  public String getSpn() {
    return spn;
  }

  public void setSpn(String spn) {
    this.spn = spn;
  }

  public BMobileOperator getHnmo() {
    return hnmo;
  }

  public void setHnmo(BMobileOperator hnmo) {
    this.hnmo = hnmo;
  }

  public BMobileOperator getCnmo() {
    return cnmo;
  }

  public void setCnmo(BMobileOperator cnmo) {
    this.cnmo = cnmo;
  }

  public BDebugInstruction getDi() {
    return di;
  }

  public void setDi(BDebugInstruction di) {
    this.di = di;
  }
  public BConfigurationVisibility getFv() {
    return this.fv;
  }

  public void setFv(BConfigurationVisibility fieldsVisibility) {
    this.fv = fieldsVisibility;
  }

  public boolean isEu() {
    return eu;
  }

  public void setEu(boolean eu) {
    this.eu = eu;
  }

  public boolean isEcsn() {
    return ecsn;
  }

  public void setEcsn(boolean ecsn) {
    this.ecsn = ecsn;
  }

  public BSipConfiguration getSc() {
    return sc;
  }

  public void setSc(BSipConfiguration sipConfiguration) {
    this.sc = sipConfiguration;
  }

  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("AdditionalClientConfiguration");
    sb.append("{enableUpgrades=").append(eu);
    sb.append(", enableCallStatusNotification=").append(ecsn);
    sb.append(", sipConfiguration=").append(sc);
    sb.append(", fieldsVisibility=").append(fv);
    sb.append(", serviceProviderName='").append(spn).append('\'');
    sb.append(", homeNetworkMobileOperator=").append(hnmo);
    sb.append(", currentNetworkMobileOperator=").append(cnmo);
    sb.append(", debugInstruction=").append(di);
    sb.append(", voipPolicyRules=").append(getVpr());
    sb.append('}');
    return sb.toString();
  }

  @Override
  public JSONObject toJsonObject() throws JSONException {
    JSONObject jsonObject = new JSONObject();
    jsonObject.put("eu", eu);
    jsonObject.put("ecsn", ecsn);
    // Nested objects and the rule list are put as their JSON objects and array, and null fields
    // drop their key, because JSONObject.put removes a key when given null.
    jsonObject.put("sc", sc == null ? null : new JSONObject(sc.toJsonString()));
    jsonObject.put("fv", fv == null ? null : new JSONObject(fv.toJsonString()));
    jsonObject.put("spn", spn);
    jsonObject.put("hnmo", hnmo == null ? null : new JSONObject(hnmo.toJsonString()));
    jsonObject.put("cnmo", cnmo == null ? null : new JSONObject(cnmo.toJsonString()));
    jsonObject.put("di", di == null ? null : new JSONObject(di.toJsonString()));
    jsonObject.put("vpr", getVpr() == null ? null : new JSONArray(jsonCollectionStr(getVpr(), true)));
    return jsonObject;
  }

  /**
   * Every single value is written as a quoted string, including booleans, so "eu" comes out as
   * "true" rather than true; the nested objects and the rule list go in as their own JSON.
   */
  public String toJsonString() throws JSONException {
    StringBuilder sb = new StringBuilder();
    sb.append("{");
    sb.append("\"eu\":\"").append(eu).append("\",");
    sb.append("\"ecsn\":\"").append(ecsn).append("\",");
    sb.append("\"spn\":\"").append(spn).append("\"");

    // Escapes every slash, so a value "a/b" becomes "a\/b".
    String res = sb.toString().replace("/", "\\/");
    // The nested objects and the rule list go in as JSON after the slash escaping, as their own
    // JSON text is escaped already; a null one leaves its key out.
    res += sc == null ? "" : ",\"sc\":" + sc.toJsonString();
    res += fv == null ? "" : ",\"fv\":" + fv.toJsonString();
    res += hnmo == null ? "" : ",\"hnmo\":" + hnmo.toJsonString();
    res += cnmo == null ? "" : ",\"cnmo\":" + cnmo.toJsonString();
    res += getVpr() == null ? "" : ",\"vpr\":" + jsonCollectionStr(getVpr(), true);
    res += di == null ? "" : ",\"di\":" + di.toJsonString();
    return res + "}";
  }

  /**
   * Returns the live list; callers adding to it change this object. setVpr can store null, which
   * toString still prints but the JSON constructor's add would fail on.
   */
  public List<BClientVoipPolicyRule> getVpr() {
    return vpr;
  }

  public void setVpr(List<BClientVoipPolicyRule> vpr) {
    this.vpr = vpr;
  }

}
