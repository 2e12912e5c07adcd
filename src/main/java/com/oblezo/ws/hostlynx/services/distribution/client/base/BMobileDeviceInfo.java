/*
 * Describes a mobile device by its identifiers (imei, imsi, uuid, mac, msisdn, di, oi and pi) and
 * a version made of integer major, minor and patch parts plus a branch string. The JSON
 * constructor reads each key into the matching field, and toJsonObject and toJsonString write the
 * fields back under the same keys. equals and hashCode use all twelve fields, so two instances
 * match only when every identifier and version part agrees. fullVersionString joins the version
 * parts into one label.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BMobileDeviceInfo extends BaseJsonObject implements Jsonable, Serializable {

    /**
     * Every string field keeps its empty-string initializer and each version part stays zero.
     */
    public BMobileDeviceInfo() {

    }

    /**
     * Field initializers run before this body, so each assignment replaces an empty default with
     * what the base-class getter returns for that key.
     */
    public BMobileDeviceInfo(JSONObject json) {

        imei = getJsonStringValue(json, "imei");
        imsi = getJsonStringValue(json, "imsi");
        uuid = getJsonStringValue(json, "uuid");
        mac = getJsonStringValue(json, "mac");
        msisdn = getJsonStringValue(json, "msisdn");
        di = getJsonStringValue(json, "di");
        oi = getJsonStringValue(json, "oi");
        vbr = getJsonStringValue(json, "vbr");
        pi = getJsonStringValue(json, "pi");
        vmj = getJsonIntValue(json, "vmj");
        vmn = getJsonIntValue(json, "vmn");
        vpt = getJsonIntValue(json, "vpt");
    }

    public String getPi() {
        return pi;
    }

    public void setPi(String pi) {
        this.pi = pi;
    }

    public int getVmj() {
        return vmj;
    }

    public void setVmj(int vmj) {
        this.vmj = vmj;
    }

    public int getVmn() {
        return vmn;
    }

    public void setVmn(int vmn) {
        this.vmn = vmn;
    }

    public int getVpt() {
        return vpt;
    }

    public void setVpt(int vpt) {
        this.vpt = vpt;
    }

    public String getVbr() {
        return vbr;
    }

    public void setVbr(String vbr) {
        this.vbr = vbr;
    }

    public String getOi() {
        return oi;
    }

    public void setOi(String oi) {
        this.oi = oi;
    }


    /**
     * Strings start empty rather than null, so two default instances compare equal, hash alike and
     * print no "null" text.
     */
    public String imei = "";
    public String imsi = "";
    public String uuid = "";
    public String mac = "";
    public String msisdn = "";
    // device identifier
    public String di = "";
    // OS identifier
    public String oi = "";
    // version branch
    public String vbr = "";
    // platform identifier
    public String pi = "";
    // version major / minor / patch
    public int vmj;
    public int vmn;
    public int vpt;

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getImsi() {
        return imsi;
    }

    public void setImsi(String imsi) {
        this.imsi = imsi;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getDi() {
        return di;
    }

    public void setDi(String di) {
        this.di = di;
    }

    /**
     * Builds major.minor.patch.branch_platform. With vmj 2, vmn 5, vpt 1, vbr "rc" and pi "x" the
     * result is "2.5.1.rc_x". String.valueOf turns a null vbr or pi into the text "null".
     */
    public String fullVersionString() {
        StringBuilder retVal = new StringBuilder();
        retVal.append(String.valueOf(vmj)).append('.');
        retVal.append(String.valueOf(vmn)).append('.');
        retVal.append(String.valueOf(vpt)).append('.');
        retVal.append(String.valueOf(vbr)).append('_');
        retVal.append(String.valueOf(pi));
        return retVal.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Because the classes are compared with getClass, an instance of a subclass never equals a
        // plain BMobileDeviceInfo, even when every field is the same.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BMobileDeviceInfo that = (BMobileDeviceInfo) o;

        if (vmj != that.vmj) {
            return false;
        }
        if (vmn != that.vmn) {
            return false;
        }
        if (vpt != that.vpt) {
            return false;
        }

        // Each string comparison counts two nulls as equal, and a null against any non-null value
        // as unequal.
        if (di != null ? !di.equals(that.di) : that.di != null) {
            return false;
        }
        if (imei != null ? !imei.equals(that.imei) : that.imei != null) {
            return false;
        }
        if (mac != null ? !mac.equals(that.mac) : that.mac != null) {
            return false;
        }
        if (imsi != null ? !imsi.equals(that.imsi) : that.imsi != null) {
            return false;
        }
        if (oi != null ? !oi.equals(that.oi) : that.oi != null) {
            return false;
        }
        if (pi != null ? !pi.equals(that.pi) : that.pi != null) {
            return false;
        }
        if (uuid != null ? !uuid.equals(that.uuid) : that.uuid != null) {
            return false;
        }
        if (msisdn != null ? !msisdn.equals(that.msisdn) : that.msisdn != null) {
            return false;
        }
        return !(vbr != null ? !vbr.equals(that.vbr) : that.vbr != null);

    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, though in a different order, so
        // equal objects get equal hashes; a null string adds zero.
        int result = imei != null ? imei.hashCode() : 0;
        result = 31 * result + (mac != null ? mac.hashCode() : 0);
        result = 31 * result + (imsi != null ? imsi.hashCode() : 0);
        result = 31 * result + (uuid != null ? uuid.hashCode() : 0);
        result = 31 * result + (msisdn != null ? msisdn.hashCode() : 0);
        result = 31 * result + (di != null ? di.hashCode() : 0);
        result = 31 * result + (oi != null ? oi.hashCode() : 0);
        result = 31 * result + vmj;
        result = 31 * result + vmn;
        result = 31 * result + vpt;
        result = 31 * result + (vbr != null ? vbr.hashCode() : 0);
        result = 31 * result + (pi != null ? pi.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // getClass prints as "class " followed by the full class name; the labels spell out the
        // short field names.
        return getClass() + " {" +
                "imei='" + imei + '\'' +
                ", imsi='" + imsi + '\'' +
                ", uuid='" + uuid + '\'' +
                ", macAddress='" + mac + '\'' +
                ", msisdn='" + msisdn + '\'' +
                ", deviceIdentifier='" + di + '\'' +
                ", osIdentifier='" + oi + '\'' +
                ", versionMajor=" + vmj +
                ", versionMinor=" + vmn +
                ", versionPatch=" + vpt +
                ", versionBranch='" + vbr + '\'' +
                ", platformIdentifier='" + pi + '\'' +
                '}';
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();

        // Version parts go in as numbers here, and a string set to null removes its key.
        json.put("imei", imei);
        json.put("imsi", imsi);
        json.put("uuid", uuid);
        json.put("mac", mac);
        json.put("msisdn", msisdn);
        json.put("di", di);
        json.put("oi", oi);
        json.put("vmj", vmj);
        json.put("vmn", vmn);
        json.put("vpt", vpt);
        json.put("vbr", vbr);
        json.put("pi", pi);

        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        // Every field, the three integer version parts included, is written as a quoted string, so
        // vmj 2 appears as "2". No character is escaped, slashes included.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"imei\":\"").append(imei).append("\",");
        sb.append("\"imsi\":\"").append(imsi).append("\",");
        sb.append("\"uuid\":\"").append(uuid).append("\",");
        sb.append("\"mac\":\"").append(mac).append("\",");
        sb.append("\"msisdn\":\"").append(msisdn).append("\",");
        sb.append("\"di\":\"").append(di).append("\",");
        sb.append("\"oi\":\"").append(oi).append("\",");
        sb.append("\"vmj\":\"").append(vmj).append("\",");
        sb.append("\"vmn\":\"").append(vmn).append("\",");
        sb.append("\"vpt\":\"").append(vpt).append("\",");
        sb.append("\"vbr\":\"").append(vbr).append("\",");
        sb.append("\"pi\":\"").append(pi).append("\"");
        sb.append("}");

        return sb.toString();
    }
}
