/*
 * Holds a compact client configuration under short JSON keys and converts it to and from JSON. The
 * JSONObject constructor fills the fields from their keys: independent flags, one free string,
 * enum constants given by name, nested codec, short-number and prefix-manipulator objects, and
 * string lists or sets. toJsonObject writes the same keys back as an org.json object with native
 * booleans, while toJsonString assembles the text by hand, so the two outputs differ in form for
 * the same state. Getters and setters read and replace the fields directly, and both serializers
 * and toString read whatever was last stored.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.cmms.NumberManipulationRules;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object is intended for compact version of <code>ClientConfiguration</code> object.
 */
public class BSimplifiedBasicClientConfiguration extends BaseJsonObject implements Jsonable,
        Serializable {
    // Call Completion section
    private boolean ehncc;
    /**
     * A list, so duplicates and the JSON's order are kept; the JSON constructor never leaves it
     * null, though setHnp may.
     */
    private List<String> hnp;
    private boolean evncc;
    private List<String> vnp;
    private Set<String> ccp;
    private boolean ccpwl;

    // Numbers section
    private Set<String> ovl;
    private Set<String> oml;
    /**
     * Null unless the sn key was present or a setter filled it; an empty set comes only from an
     * empty JSON array.
     */
    private Set<BShortNumber> sn;
    private boolean eudsn;
    private Set<BPrefixManipulator> pm;

    // Short Messages Service section
    private boolean esms;
    private DistributionEnums.FeatureTransportTypes smst;

    // Billing Integration section
    private boolean ebi;
    private boolean er;
    private DistributionEnums.FeatureTransportTypes bit;

    // Codecs section
    private List<BCodec> cp;
    /**
     * Each of the three codec lists keeps its JSON array's order and is null when its key is
     * absent.
     */
    private List<BCodec> cp3G;
    private List<BCodec> cpWifi;

    // Presence
    private boolean ep;
    private DistributionEnums.PresenceTypes pt;

    // Two-stage dialing
    private boolean etsd;
    private String tsdin;
    private DistributionEnums.TwoStageDialingDeliveryMethod tsddm;

    // Enable Call Interception
    private boolean eci;

    // Enable SMS Interception
    private boolean esi;

    // Allow Flight Mode
    private boolean afm;

    // DTMF
    private DistributionEnums.DtmfSendMode dsm;

    // Auto startup mode
    private DistributionEnums.AutoStartupMode asm;

    // Reconnect
    private boolean ewr;
    private boolean ehnr;
    private boolean evnr;
    private DistributionEnums.ConnectionPolicy cpl;
    private DistributionEnums.ApnSelectionPolicy asp;

    // Implied GSM calls allowing
    private boolean aigc;

    private boolean amocp;

    private List<NumberManipulationRules> nmr;


    /**
     * Leaves every flag false and every other field null, including the string collections that
     * the JSON constructor always creates, so getters may then return null.
     */
    @Deprecated
    public BSimplifiedBasicClientConfiguration() {

    }

    /**
     * Fills the fields from json in four passes: flags and tsdin, then the nested object
     * collections, then enum names, then the string collections. An absent key leaves its enum or
     * nested collection null.
     */
    public BSimplifiedBasicClientConfiguration(JSONObject json) throws JSONException {

        // The seventeen flags are independent of each other, so the order they are read in does
        // not matter.
        ehncc = getJsonBooleanValue(json, "ehncc");
        evncc = getJsonBooleanValue(json, "evncc");
        ccpwl = getJsonBooleanValue(json, "ccpwl");
        eudsn = getJsonBooleanValue(json, "eudsn");
        esms = getJsonBooleanValue(json, "esms");
        ebi = getJsonBooleanValue(json, "ebi");
        er = getJsonBooleanValue(json, "er");
        ep = getJsonBooleanValue(json, "ep");
        etsd = getJsonBooleanValue(json, "etsd");
        eci = getJsonBooleanValue(json, "eci");
        esi = getJsonBooleanValue(json, "esi");
        afm = getJsonBooleanValue(json, "afm");
        ewr = getJsonBooleanValue(json, "ewr");
        ehnr = getJsonBooleanValue(json, "ehnr");
        evnr = getJsonBooleanValue(json, "evnr");
        aigc = getJsonBooleanValue(json, "aigc");
        amocp = getJsonBooleanValue(json, "amocp");

        // Kept as given, without the empty-text check the enum keys get below.
        tsdin = getJsonStringValue(json, "tsdin");

        // CODECS
        Object object = getObjectValue(json, "cp");
        // When getObjectValue returns null, cp stays null rather than empty, unlike the string
        // collections below, and the serializers then leave the cp key out.
        if (object != null) {
            cp = new ArrayList<BCodec>();
            // Both a lone object and an array of objects are accepted: a single object gives a
            // one-codec list, an array [o1, o2] gives two codecs in that order.
            if (object instanceof JSONObject) {
                JSONObject jo = (JSONObject) object;
                BCodec codec = new BCodec(jo);
                cp.add(codec);
            } else {
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    // An array entry that is not a JSON object makes getJSONObject throw
                    // JSONException, which propagates out of the constructor.
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    BCodec codec = new BCodec(jsonObject);
                    cp.add(codec);
                }
            }
        }

        // Same shape as cp: null when absent, one object or an array of objects otherwise.
        object = getObjectValue(json, "cp3G");
        if (object != null) {
            cp3G = new ArrayList<BCodec>();
            if (object instanceof JSONObject) {
                JSONObject jo = (JSONObject) object;
                BCodec codec = new BCodec(jo);
                cp3G.add(codec);
            } else {
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    BCodec codec = new BCodec(jsonObject);
                    cp3G.add(codec);
                }
            }
        }

        // Same shape again, kept as its own list independent of cp and cp3G.
        object = getObjectValue(json, "cpWifi");
        if (object != null) {
            cpWifi = new ArrayList<BCodec>();
            if (object instanceof JSONObject) {
                JSONObject jo = (JSONObject) object;
                BCodec codec = new BCodec(jo);
                cpWifi.add(codec);
            } else {
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    BCodec codec = new BCodec(jsonObject);
                    cpWifi.add(codec);
                }
            }
        }

        // SHORT NUMBERS
        object = getObjectValue(json, "sn");
        // A HashSet, so entries equal under BShortNumber's equals and hashCode collapse to one and
        // the array's order is not kept.
        if (object != null) {
            sn = new HashSet<BShortNumber>();
            if (object instanceof JSONObject) {
                JSONObject jo = (JSONObject) object;
                BShortNumber shortNumber = new BShortNumber(jo);
                sn.add(shortNumber);
            } else {
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    BShortNumber shortNumber = new BShortNumber(jsonObject);
                    sn.add(shortNumber);
                }
            }
        }

        // PREFIX MANIPULATORS
        object = getObjectValue(json, "pm");
        // Same shape as the short numbers, also a HashSet, so equal manipulators collapse and
        // order is lost.
        if (object != null) {
            pm = new HashSet<BPrefixManipulator>();
            if (object instanceof JSONObject) {
                JSONObject jo = (JSONObject) object;
                BPrefixManipulator prefixManipulator = new BPrefixManipulator(jo);
                pm.add(prefixManipulator);
            } else {
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    BPrefixManipulator prefixManipulator = new BPrefixManipulator(jsonObject);
                    pm.add(prefixManipulator);
                }
            }
        }

        String tmp = getJsonStringValue(json, "smst");
        // Any non-empty value must spell a constant name exactly: Enum.valueOf is case-sensitive
        // and throws IllegalArgumentException otherwise, so one bad name aborts the whole
        // constructor and no object is built.
        if (tmp != null && !tmp.equals("")) {
            smst = DistributionEnums.FeatureTransportTypes.valueOf(tmp);
        }

        tmp = getJsonStringValue(json, "bit");
        if (tmp != null && !tmp.equals("")) {
            bit = DistributionEnums.FeatureTransportTypes.valueOf(tmp);
        }

        tmp = getJsonStringValue(json, "pt");
        if (tmp != null && !tmp.equals("")) {
            pt = DistributionEnums.PresenceTypes.valueOf(tmp);
        }

        tmp = getJsonStringValue(json, "tsddm");
        if (tmp != null && !tmp.equals("")) {
            tsddm = DistributionEnums.TwoStageDialingDeliveryMethod.valueOf(tmp);
        }

        tmp = getJsonStringValue(json, "dsm");
        if (tmp != null && !tmp.equals("")) {
            dsm = DistributionEnums.DtmfSendMode.valueOf(tmp);
        }

        tmp = getJsonStringValue(json, "asm");
        if (tmp != null && !tmp.equals("")) {
            asm = DistributionEnums.AutoStartupMode.valueOf(tmp);
        }

        tmp = getJsonStringValue(json, "cpl");
        if (tmp != null && !tmp.equals("")) {
            cpl = DistributionEnums.ConnectionPolicy.valueOf(tmp);
        }

        tmp = getJsonStringValue(json, "asp");
        if (tmp != null && !tmp.equals("")) {
            asp = DistributionEnums.ApnSelectionPolicy.valueOf(tmp);
        }

        object = getObjectValue(json, "hnp");
        // Created before the null check, so hnp is an empty list rather than null when the key is
        // absent; vnp, ccp, ovl and oml follow the same rule.
        hnp = new ArrayList<String>();
        if (object != null) {
            // A lone string becomes a one-entry list, e.g. "123" gives [123]; any other value is
            // read as an array and its entries are taken in order.
            if (object instanceof String) {
                hnp.add((String) object);
            } else {
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    String tmp2 = jsonArray.getString(i);
                    hnp.add(tmp2);
                }
            }
        }

        object = getObjectValue(json, "vnp");
        vnp = new ArrayList<String>();
        if (object != null) {
            if (object instanceof String) {
                vnp.add((String) object);
            } else {
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    String tmp2 = jsonArray.getString(i);
                    vnp.add(tmp2);
                }
            }
        }

        object = getObjectValue(json, "ccp");
        // A HashSet, so an array ["00","00"] keeps a single 00 and the order is lost, whereas hnp
        // and vnp above keep both duplicates and order.
        ccp = new HashSet<String>();
        if (object != null) {
            if (object instanceof String) {
                ccp.add((String) object);
            } else {
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    String tmp2 = jsonArray.getString(i);
                    ccp.add(tmp2);
                }
            }
        }

        // Same rules as ccp: a lone string or an array, stored in a set that is empty when the key
        // is absent.
        object = getObjectValue(json, "ovl");
        ovl = new HashSet<String>();
        if (object != null) {
            if (object instanceof String) {
                ovl.add((String) object);
            } else {
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    String tmp2 = jsonArray.getString(i);
                    ovl.add(tmp2);
                }
            }
        }


        // Same rules as ovl, filled independently from its own key.
        object = getObjectValue(json, "oml");
        oml = new HashSet<String>();
        if (object != null) {
            if (object instanceof String) {
                oml.add((String) object);
            } else {
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    String tmp2 = jsonArray.getString(i);
                    oml.add(tmp2);
                }
            }
        }
    }

    public boolean isEr() {
        return er;
    }

    public void setEr(boolean er) {
        this.er = er;
    }

    public boolean isAfm() {
        return afm;
    }

    public void setAfm(boolean afm) {
        this.afm = afm;
    }

    public boolean isEci() {
        return eci;
    }

    public void setEci(boolean eci) {
        this.eci = eci;
    }

    public boolean isEsi() {
        return esi;
    }

    public void setEsi(boolean esi) {
        this.esi = esi;
    }

    public boolean isEhncc() {
        return ehncc;
    }

    public void setEhncc(boolean ehncc) {
        this.ehncc = ehncc;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in later toJsonObject and
     * toJsonString output.
     */
    public List<String> getHnp() {
        return hnp;
    }

    /**
     * Accepts null; toJsonObject then drops the hnp key and toJsonString writes an empty array for
     * it.
     */
    public void setHnp(List<String> hnp) {
        this.hnp = hnp;
    }

    public boolean isEvncc() {
        return evncc;
    }

    public void setEvncc(boolean evncc) {
        this.evncc = evncc;
    }

    public List<String> getVnp() {
        return vnp;
    }

    public void setVnp(List<String> vnp) {
        this.vnp = vnp;
    }

    public Set<String> getCcp() {
        return ccp;
    }

    public void setCcp(Set<String> ccp) {
        this.ccp = ccp;
    }

    public boolean isCcpwl() {
        return ccpwl;
    }

    public void setCcpwl(boolean ccpwl) {
        this.ccpwl = ccpwl;
    }

    public Set<String> getOvl() {
        return ovl;
    }

    public void setOvl(Set<String> ovl) {
        this.ovl = ovl;
    }

    public Set<String> getOml() {
        return oml;
    }

    public void setOml(Set<String> oml) {
        this.oml = oml;
    }


    /**
     * Null when the JSON had no sn key or the no-argument constructor was used, so callers must
     * check before iterating.
     */
    public Set<BShortNumber> getSn() {
        return sn;
    }

    public void setSn(Set<BShortNumber> sn) {
        this.sn = sn;
    }

    public boolean isEudsn() {
        return eudsn;
    }

    public void setEudsn(boolean eudsn) {
        this.eudsn = eudsn;
    }

    public Set<BPrefixManipulator> getPm() {
        return pm;
    }

    public void setPm(Set<BPrefixManipulator> pm) {
        this.pm = pm;
    }

    public boolean isEsms() {
        return esms;
    }

    public void setEsms(boolean esms) {
        this.esms = esms;
    }

    /**
     * Null when the smst key was absent or held empty text.
     */
    public DistributionEnums.FeatureTransportTypes getSmst() {
        return smst;
    }

    public void setSmst(DistributionEnums.FeatureTransportTypes smst) {
        this.smst = smst;
    }

    public boolean isEbi() {
        return ebi;
    }

    public void setEbi(boolean ebi) {
        this.ebi = ebi;
    }

    public DistributionEnums.FeatureTransportTypes getBit() {
        return bit;
    }

    public void setBit(DistributionEnums.FeatureTransportTypes bit) {
        this.bit = bit;
    }

    public List<BCodec> getCp() {
        return cp;
    }

    public void setCp(List<BCodec> cp) {
        this.cp = cp;
    }

    public List<BCodec> getCp3G() {
        return cp3G;
    }

    public void setCp3G(List<BCodec> cp3G) {
        this.cp3G = cp3G;
    }

    public List<BCodec> getCpWifi() {
        return cpWifi;
    }

    public void setCpWifi(List<BCodec> cpWifi) {
        this.cpWifi = cpWifi;
    }

    public boolean isEp() {
        return ep;
    }

    public void setEp(boolean ep) {
        this.ep = ep;
    }

    public DistributionEnums.PresenceTypes getPt() {
        return pt;
    }

    public void setPt(DistributionEnums.PresenceTypes pt) {
        this.pt = pt;
    }

    public boolean isEtsd() {
        return etsd;
    }

    public void setEtsd(boolean etsd) {
        this.etsd = etsd;
    }

    /**
     * May be null, and the two serializers then differ: toJsonObject drops the tsdin key
     * altogether.
     */
    public String getTsdin() {
        return tsdin;
    }

    public void setTsdin(String tsdin) {
        this.tsdin = tsdin;
    }

    public DistributionEnums.TwoStageDialingDeliveryMethod getTsddm() {
        return tsddm;
    }

    public void setTsddm(DistributionEnums.TwoStageDialingDeliveryMethod tsddm) {
        this.tsddm = tsddm;
    }

    public DistributionEnums.DtmfSendMode getDsm() {
        return dsm;
    }

    public void setDsm(DistributionEnums.DtmfSendMode dsm) {
        this.dsm = dsm;
    }

    public DistributionEnums.AutoStartupMode getAsm() {
        return asm;
    }

    public void setAsm(DistributionEnums.AutoStartupMode asm) {
        this.asm = asm;
    }

    public boolean isEwr() {
        return ewr;
    }

    public void setEwr(boolean ewr) {
        this.ewr = ewr;
    }

    public boolean isEhnr() {
        return ehnr;
    }

    public void setEhnr(boolean ehnr) {
        this.ehnr = ehnr;
    }

    public boolean isEvnr() {
        return evnr;
    }

    public void setEvnr(boolean evnr) {
        this.evnr = evnr;
    }

    public DistributionEnums.ConnectionPolicy getCpl() {
        return cpl;
    }

    public void setCpl(DistributionEnums.ConnectionPolicy cpl) {
        this.cpl = cpl;
    }

    public DistributionEnums.ApnSelectionPolicy getAsp() {
        return asp;
    }

    public void setAsp(DistributionEnums.ApnSelectionPolicy asp) {
        this.asp = asp;
    }

    public boolean isAigc() {
        return aigc;
    }

    public void setAigc(boolean aigc) {
        this.aigc = aigc;
    }

    public boolean isAmocp() {
        return amocp;
    }

    public void setAmocp(boolean amocp) {
        this.amocp = amocp;
    }

    public List<NumberManipulationRules> getNmr() {
        return nmr;
    }

    public void setNmr(List<NumberManipulationRules> nmr) {
        this.nmr = nmr;
    }

    @Override
    public String toString() {
        // Uses spelled-out labels instead of the JSON keys, so the constructor cannot parse this
        // text; collections print through their own toString and tsdin is single-quoted, so a null
        // one shows as 'null'.
        final StringBuilder sb = new StringBuilder();
        sb.append("SimplifiedBasicClientConfiguration");
        sb.append("{enableHomeNetworkCallCompletion=").append(ehncc);
        sb.append(", homeNetworkPreferences=").append(hnp);
        sb.append(", enableVisitingNetworkCallCompletion=").append(evncc);
        sb.append(", visitingNetworkPreferences=").append(vnp);
        sb.append(", callCompletionPrefixes=").append(ccp);
        sb.append(", callCompletionPrefixesWhiteList=").append(ccpwl);
        sb.append(", overrideVoipList=").append(ovl);
        sb.append(", overrideMobileList=").append(oml);
        sb.append(", shortNumbers=").append(sn);
        sb.append(", enableUserDefinedShortNumbers=").append(eudsn);
        sb.append(", prefixManipulators=").append(pm);
        sb.append(", enableShortMessageService=").append(esms);
        sb.append(", shortMessageServiceTransport=").append(smst);
        sb.append(", enableBillingIntegration=").append(ebi);
        sb.append(", enableRecharge=").append(er);
        sb.append(", billingIntegrationTransport=").append(bit);
        sb.append(", codecsPriorities=").append(cp);
        sb.append(", codecsPriorities3G=").append(cp3G);
        sb.append(", codecsPrioritiesWifi=").append(cpWifi);
        sb.append(", enablePresence=").append(ep);
        sb.append(", presenceType=").append(pt);
        sb.append(", enableTwoStageDialing=").append(etsd);
        sb.append(", twoStageDialingInitialNumber='").append(tsdin).append('\'');
        sb.append(", twoStageDialingDeliveryMethod=").append(tsddm);
        sb.append(", enableCallInterception=").append(eci);
        sb.append(", enableSmsInterception=").append(esi);
        sb.append(", allowFlightMode=").append(afm);
        sb.append(", dtmfSendMode=").append(dsm);
        sb.append(", autoStartupMode=").append(asm);
        sb.append(", enableWifiReconnect=").append(ewr);
        sb.append(", enableHomeNetworkReconnect=").append(ehnr);
        sb.append(", enableVisitingNetworkReconnect=").append(evnr);
        sb.append(", connectionPolicy=").append(cpl);
        sb.append(", apnSelectionPolicy=").append(asp);
        sb.append(", allowImpliedGsmCalls=").append(aigc);
        sb.append(", allowMobileOperatorCallPermissions=").append(amocp);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        // A fresh org.json object is built on each call, so changing it afterwards does not alter
        // this configuration.
        JSONObject json = new JSONObject();
        // Flags go in as JSON booleans, e.g. ehncc true stays the boolean true, whereas
        // toJsonString writes the same flag as quoted text.
        json.put("ehncc", ehncc);
        json.put("amocp", amocp);
        json.put("aigc", aigc);
        // An enum is stored as its constant; a null one removes the key, because org.json's put
        // drops a key whose value is null.
        json.put("asp", asp);
        json.put("cpl", cpl);
        json.put("ewr", ewr);
        json.put("ehnr", ehnr);
        json.put("evnr", evnr);
        json.put("dsm", dsm);
        json.put("asm", asm);
        json.put("eci", eci);
        json.put("esi", esi);
        json.put("afm", afm);
        json.put("etsd", etsd);
        // A null tsdin likewise leaves the key out here.
        json.put("tsdin", tsdin);
        json.put("tsddm", tsddm);
        json.put("ep", ep);
        json.put("pt", pt);
        // Codec, short-number and prefix-manipulator collections go in as JSON arrays of their
        // entries' JSON objects, and the string lists as JSON arrays of their entries; a null one
        // leaves its key out.
        json.put("cp", cp == null ? null : new JSONArray(jsonCollectionStr(cp, true)));
        json.put("cp3G", cp3G == null ? null : new JSONArray(jsonCollectionStr(cp3G, true)));
        json.put("cpWifi", cpWifi == null ? null : new JSONArray(jsonCollectionStr(cpWifi, true)));
        json.put("bit", bit);
        json.put("er", er);
        json.put("ebi", ebi);
        json.put("smst", smst);
        json.put("esms", esms);
        json.put("pm", pm == null ? null : new JSONArray(jsonCollectionStr(pm, true)));
        // new JSONArray copies the list's current entries, so later edits to hnp do not change the
        // returned object.
        json.put("hnp", hnp == null ? null : new JSONArray(hnp));
        json.put("evncc", evncc);
        json.put("vnp", vnp == null ? null : new JSONArray(vnp));
        json.put("ccp", ccp == null ? null : new JSONArray(ccp));
        json.put("ccpwl", ccpwl);
        json.put("ovl", ovl == null ? null : new JSONArray(ovl));
        json.put("oml", oml == null ? null : new JSONArray(oml));
        json.put("sn", sn == null ? null : new JSONArray(jsonCollectionStr(sn, true)));
        json.put("eudsn", eudsn);

        return json;
    }

    /*
     * Builds the JSON text by hand, with every single value quoted as a string and slashes escaped.
     */
    @Override
    public String toJsonString() throws JSONException {

        // The output is one line with no whitespace; for an object from the no-argument
        // constructor it begins {"ehncc":"false","hnp":[],"evncc":"false", and so on in the fixed
        // key order below.
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"ehncc\":\"").append(ehncc).append("\",");
        // The string lists go in as JSON arrays of their quoted entries, e.g. ["a","b"]; a null
        // one as an empty array, which the constructor reads the same as an absent key.
        sb.append("\"hnp\":").append(hnp == null ? "[]" : jsonStringCollectionStr(hnp, true, false)).append(",");
        sb.append("\"evncc\":\"").append(evncc).append("\",");
        sb.append("\"vnp\":").append(vnp == null ? "[]" : jsonStringCollectionStr(vnp, true, false)).append(",");
        sb.append("\"ccp\":").append(ccp == null ? "[]" : jsonStringCollectionStr(ccp, true, false)).append(",");
        sb.append("\"ccpwl\":\"").append(ccpwl).append("\",");
        sb.append("\"ovl\":").append(ovl == null ? "[]" : jsonStringCollectionStr(ovl, true, false)).append(",");
        sb.append("\"oml\":").append(oml == null ? "[]" : jsonStringCollectionStr(oml, true, false)).append(",");
        sb.append("\"eudsn\":\"").append(eudsn).append("\",");
        sb.append("\"esms\":\"").append(esms).append("\",");
        // A null enum becomes empty quotes; a set one is appended through its toString, so it
        // reads back through the constructor's valueOf only while that text is the constant's
        // name.
        sb.append("\"smst\":\"").append(smst == null ? "" : smst).append("\",");
        sb.append("\"ebi\":\"").append(ebi).append("\",");
        sb.append("\"er\":\"").append(er).append("\",");
        sb.append("\"bit\":\"").append(bit == null ? "" : bit).append("\",");
        sb.append("\"ep\":\"").append(ep).append("\",");
        sb.append("\"pt\":\"").append(pt == null ? "" : pt).append("\",");
        sb.append("\"etsd\":\"").append(etsd).append("\",");
        // A null tsdin is written as the quoted text "null", not as JSON null, so a reader gets a
        // four-letter string. An enum that was never set is written as empty text, which the
        // constructor reads back as unset.
        sb.append("\"tsdin\":\"").append(tsdin).append("\",");
        sb.append("\"tsddm\":\"").append(tsddm == null ? "" : tsddm).append("\",");
        sb.append("\"eci\":\"").append(eci).append("\",");
        sb.append("\"esi\":\"").append(esi).append("\",");
        sb.append("\"afm\":\"").append(afm).append("\",");
        sb.append("\"dsm\":\"").append(dsm == null ? "" : dsm).append("\",");
        sb.append("\"asm\":\"").append(asm == null ? "" : asm).append("\",");
        sb.append("\"ewr\":\"").append(ewr).append("\",");
        sb.append("\"ehnr\":\"").append(ehnr).append("\",");
        sb.append("\"evnr\":\"").append(evnr).append("\",");
        sb.append("\"cpl\":\"").append(cpl == null ? "" : cpl).append("\",");
        sb.append("\"asp\":\"").append(asp == null ? "" : asp).append("\",");
        sb.append("\"aigc\":\"").append(aigc).append("\",");
        // No trailing comma here: the array keys appended below supply their own leading commas,
        // so with all five collections null the text ends with "amocp":"false"}.
        sb.append("\"amocp\":\"").append(amocp).append("\"");

        // Every slash becomes "\/", including any inside tsdin or inside the string lists' entries.
        // A reader that decodes JSON escapes gets the original slash back, but a plain text compare
        // sees the escaped form.
        String res = sb.toString().replace("/", "\\/");
        // The short numbers, prefix manipulators and codecs go in as JSON arrays after the slash
        // escaping, as their entries' own JSON text is escaped already; a null one leaves its key out.
        res += sn == null ? "" : ",\"sn\":" + jsonCollectionStr(sn, true);
        // pm follows sn; the order of these five keys changes only the text layout, not what a
        // JSON reader sees.
        res += pm == null ? "" : ",\"pm\":" + jsonCollectionStr(pm, true);
        res += cp == null ? "" : ",\"cp\":" + jsonCollectionStr(cp, true);
        res += cp3G == null ? "" : ",\"cp3G\":" + jsonCollectionStr(cp3G, true);
        res += cpWifi == null ? "" : ",\"cpWifi\":" + jsonCollectionStr(cpWifi, true);
        // The closing brace is added after the arrays so that they sit inside the object.
        return res + "}";
    }
}
