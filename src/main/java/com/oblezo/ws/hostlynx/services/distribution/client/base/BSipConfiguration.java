/*
 * Holds a set of connection settings that can be filled from a JSON object or through the setters.
 * It writes itself out in three forms: a readable toString, an org.json JSONObject, and hand-built
 * JSON text. The JSON constructor reads each of the fifteen fields from the key of the same name,
 * turning the three TransportType keys from constant names into enum values. toJsonObject and
 * toJsonString write the same keys back. The fields from rtt down are protected, so subclasses can
 * reach them directly; the others go through the accessors.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.mvutil.enums.TransportType;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BSipConfiguration extends BaseJsonObject implements Jsonable, Serializable {
    private String un;
    private String an;
    private String ap;
    private String dn;
    private String ssa;
    private int ssp;
    private TransportType sst;
    private boolean ute;
    private long re;

    protected TransportType rtt;
    protected boolean eis;//default is false;

    protected boolean eci;
    protected String cia;
    protected int cp;
    protected TransportType ct;


    /**
     * Leaves every field at its Java default: null strings and enums, zero numbers and false
     * flags. The setters can then fill them.
     */
    public BSipConfiguration() {

    }

    public BSipConfiguration(JSONObject jsonObject) {
        un = getJsonStringValue(jsonObject, "un");
        an = getJsonStringValue(jsonObject, "an");
        ap = getJsonStringValue(jsonObject, "ap");
        dn = getJsonStringValue(jsonObject, "dn");
        ssa = getJsonStringValue(jsonObject, "ssa");
        ssp = getJsonIntValue(jsonObject, "ssp");

        // tmp is reused for all three TransportType keys, so each is read as raw text before it is
        // converted.
        String tmp = getJsonStringValue(jsonObject, "sst");

        // A null or empty value leaves sst null. Any other text must exactly match a TransportType
        // constant name, or valueOf throws IllegalArgumentException and the whole constructor
        // fails.
        if (tmp != null && !tmp.equals("")) {
            sst = TransportType.valueOf(tmp);
        }

        ute = getJsonBooleanValue(jsonObject, "ute");
        re = getJsonLongValue(jsonObject, "re");

        tmp = getJsonStringValue(jsonObject, "rtt");

        // Same rule as for sst: empty or missing text leaves rtt null, and an unknown name throws.
        if (tmp != null && !tmp.equals("")) {
            rtt = TransportType.valueOf(tmp);
        }

        eis = getJsonBooleanValue(jsonObject, "eis");
        eci = getJsonBooleanValue(jsonObject, "eci");
        cia = getJsonStringValue(jsonObject, "cia");
        cp = getJsonIntValue(jsonObject, "cp");

        tmp = getJsonStringValue(jsonObject, "ct");

        // Same rule again for ct. Any field after it would only be reached if this conversion
        // succeeds.
        if (tmp != null && !tmp.equals("")) {
            ct = TransportType.valueOf(tmp);
        }
    }

    /*
        Compression Setters & Getters ---------------------------------------------------------------------
     */

    public boolean isEci() {
        return eci;
    }

    public void setEci(boolean eci) {
        this.eci = eci;
    }

    public String getCia() {
        return cia;
    }

    public void setCia(String cia) {
        this.cia = cia;
    }

    public int getCp() {
        return cp;
    }

    public void setCp(int cp) {
        this.cp = cp;
    }

    public TransportType getCt() {
        return ct;
    }

    public void setCt(TransportType ct) {
        this.ct = ct;
    }

    public TransportType getRtt() {
        return rtt;
    }

    public void setRtt(TransportType rtt) {
        this.rtt = rtt;
    }

    public boolean isEis() {
        return eis;
    }

    public void setEis(boolean eis) {
        this.eis = eis;
    }

    public TransportType getSst() {
        return sst;
    }

    public void setSst(TransportType sst) {
        this.sst = sst;
    }

    public String getUn() {
        return un;
    }

    public void setUn(String un) {
        this.un = un;
    }

    public String getAn() {
        return an;
    }

    public void setAn(String an) {
        this.an = an;
    }

    public String getAp() {
        return ap;
    }

    public void setAp(String ap) {
        this.ap = ap;
    }

    public String getDn() {
        return dn;
    }

    public void setDn(String dn) {
        this.dn = dn;
    }

    public String getSsa() {
        return ssa;
    }

    public void setSsa(String ssa) {
        this.ssa = ssa;
    }

    public int getSsp() {
        return ssp;
    }

    public void setSsp(int ssp) {
        this.ssp = ssp;
    }

    public boolean isUte() {
        return ute;
    }

    public void setUte(boolean ute) {
        this.ute = ute;
    }

    public long getRe() {
        return re;
    }

    public void setRe(long re) {
        this.re = re;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // The labels are long names for the short fields, for example un prints as userName and
        // ssp as softSwitchPort. The output is a readable summary, not JSON.
        sb.append("SipConfiguration");
        sb.append("{userName='").append(un).append('\'');
        sb.append(", authorizationName='").append(an).append('\'');
        // the password is masked
        sb.append(", authorizationPassword='").append("*").append('\'');
        sb.append(", domainName='").append(dn).append('\'');
        sb.append(", softSwitchAddress='").append(ssa).append('\'');
        sb.append(", softSwitchPort=").append(ssp);
        sb.append(", softSwitchTransport=").append(sst);
        sb.append(", useTcpEncryption=").append(ute);
        sb.append(", registrarExpires=").append(re);

        sb.append(", rtpTunnelingTransport=").append(rtt);
        sb.append(", enableIceSupport=").append(eis);

        sb.append(", enableCompressionIntegration=").append(eci);
        sb.append(", compressionIpAddress='").append(cia).append('\'');
        sb.append(", compressionPort=").append(cp);
        sb.append(", compressionTransport=").append(ct);

        sb.append('}');
        return sb.toString();
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Numbers and booleans go in as JSON numbers and booleans, and the TransportType fields go
        // in as enum objects. org.json removes a key when put is given null, so null strings and
        // unset enums are left out of the object.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("un", un);
        jsonObject.put("an", an);
        jsonObject.put("ap", ap);
        jsonObject.put("dn", dn);
        jsonObject.put("ssa", ssa);
        jsonObject.put("ssp", ssp);
        jsonObject.put("sst", sst);
        jsonObject.put("ute", ute);
        jsonObject.put("re", re);

        jsonObject.put("rtt", rtt);
        jsonObject.put("eis", eis);

        jsonObject.put("eci", eci);
        jsonObject.put("cia", cia);
        jsonObject.put("cp", cp);
        jsonObject.put("ct", ct);
        return jsonObject;
    }

    @Override
    public String toJsonString() throws JSONException {

        // Built by hand rather than from toJsonObject, and every value is quoted, numbers and
        // booleans included. For example, ssp 5060 becomes "ssp":"5060" and a set ute becomes
        // "ute":"true".
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"un\":\"").append(escapeJson(un)).append("\",");
        sb.append("\"an\":\"").append(escapeJson(an)).append("\",");
        sb.append("\"ap\":\"").append(escapeJson(ap)).append("\",");
        sb.append("\"dn\":\"").append(escapeJson(dn)).append("\",");
        sb.append("\"ssa\":\"").append(escapeJson(ssa)).append("\",");
        sb.append("\"ssp\":\"").append(ssp).append("\",");
        // A null TransportType is written as an empty string, and the JSON constructor reads an
        // empty string back as null.
        sb.append("\"sst\":\"").append(sst == null ? "" : sst).append("\",");
        sb.append("\"ute\":\"").append(ute).append("\",");
        sb.append("\"re\":\"").append(re).append("\",");

        sb.append("\"rtt\":\"").append(rtt == null ? "" : rtt).append("\",");
        sb.append("\"eis\":\"").append(eis).append("\",");

        sb.append("\"eci\":\"").append(eci).append("\",");
        sb.append("\"cia\":\"").append(escapeJson(cia)).append("\",");
        sb.append("\"cp\":\"").append(cp).append("\",");
        sb.append("\"ct\":\"").append(ct == null ? "" : ct).append("\"");
        sb.append("}");

        // escape forward slashes
        return sb.toString().replace("/", "\\/");
    }

    private static String escapeJson(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
