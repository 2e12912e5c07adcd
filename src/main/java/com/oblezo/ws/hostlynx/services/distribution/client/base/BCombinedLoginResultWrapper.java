/*
 * Holds the reply to a combined login: authorization and server tokens, a success flag with an
 * optional failure reason, update notice and link, keep-alive settings, user name, a
 * rejected-location TTL, three nested configuration and UI objects, and a set of type/value client
 * attributes. The JSON constructor fills every field from a JSONObject through the BaseJsonObject
 * helpers and builds the nested objects from their own sub-objects. toJsonObject and toJsonString
 * turn the object back into JSON in two different shapes. The attribute set da is shared by getDa,
 * setDa, addDa, setAttribute, getAttribute and removeAttribute. addDa and setAttribute create it
 * on first write, while getAttribute and removeAttribute do nothing while it is null.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.rest.android.cmsclient.data.BaseJsonObject;
import com.rest.android.cmsclient.data.Jsonable;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that stores the result of the combined login action requested from a client.
 */
public class BCombinedLoginResultWrapper extends BaseJsonObject implements Jsonable, Serializable {

    // Authorization token.
    private String at;

    // Server token.
    private String st;

    // Result of the operation.
    private boolean or;

    // Reason for the failure of the operation.
    private OperationFailureReasons fr;

    // Whether an update for this client is available.
    private boolean ua;

    // Whether the available update is critical.
    private boolean cu;

    // Full identifier of the available update.
    private String uvfi;

    // Link of the available update.
    private String ul;

    // Whether keep alive is enabled.
    private boolean eka = true;

    // Keep alive interval in seconds.
    private int kasi = 60;

    // Username of the user.
    private String un;

    // Rejected location TTL.
    private int rlttl;

    // Represents the simple version of the Basic Client Configuration.
    private BSimplifiedBasicClientConfiguration cc;

    // Represents the additional client configuration.
    private BAdditionalClientConfiguration acc;

    // Represents the UI info update object.
    private BUiInfoUpdate uiu;

    // Dynamic attributes of the client.
    private Set<BClientAttribute> da;

    /**
     * Default constructor.
     */
    public BCombinedLoginResultWrapper() {
    }

    /**
     * Constructor that contains only the authorization token.
     *
     * @param authorizationToken Authorization token.
     */
    public BCombinedLoginResultWrapper(String authorizationToken) {
        // Only at is set here, so the other fields keep their initial values: eka true, kasi 60,
        // the other booleans false, the other ints 0 and the objects null.
        this.at = authorizationToken;
    }

    /**
     * Constructor that extracts the object from a JSON object.
     *
     * @param jsonObject JSON object that describes the combined login result object.
     * @throws org.json.JSONException
     *          Thrown if the JSON is invalid.
     */
    public BCombinedLoginResultWrapper(JSONObject jsonObject) throws JSONException {
        // Each scalar is read through a BaseJsonObject helper, so what an absent key yields here
        // depends on those helpers.
        this.at = getJsonStringValue(jsonObject, "at");
        this.st = getJsonStringValue(jsonObject, "st");
        this.or = getJsonBooleanValue(jsonObject, "or");

        // An absent or empty "fr" leaves fr null. Any other text must equal an
        // OperationFailureReasons constant name exactly, or valueOf throws
        // IllegalArgumentException.
        String tmp = getJsonStringValue(jsonObject, "fr");
        if (tmp != null && !tmp.equals("")) {
            this.fr = OperationFailureReasons.valueOf(tmp);
        }

        this.ua = getJsonBooleanValue(jsonObject, "ua");
        this.cu = getJsonBooleanValue(jsonObject, "cu");
        this.uvfi = getJsonStringValue(jsonObject, "uvfi");
        this.ul = getJsonStringValue(jsonObject, "ul");
        // These reads overwrite the field initialisers of true and 60, so a parsed object holds
        // whatever the helpers return for "eka" and "kasi" rather than those defaults.
        this.eka = getJsonBooleanValue(jsonObject, "eka");
        this.kasi = getJsonIntValue(jsonObject, "kasi");
        this.ul = getJsonStringValue(jsonObject, "ul");
        this.eka = getJsonBooleanValue(jsonObject, "eka");
        this.kasi = getJsonIntValue(jsonObject, "kasi");
        this.un = getJsonStringValue(jsonObject, "un");
        this.rlttl = getJsonIntValue(jsonObject, "rlttl");

        // A nested object is built only when the value is a JSONObject; a missing value, a string
        // or an array leaves cc null, and the same rule holds for acc and uiu below.
        Object tmpObj = getObjectValue(jsonObject, "cc");
        if (tmpObj != null && tmpObj instanceof JSONObject) {
            JSONObject ccObj = (JSONObject) tmpObj;
            this.cc = new BSimplifiedBasicClientConfiguration(ccObj);
        }

        tmpObj = getObjectValue(jsonObject, "acc");
        if (tmpObj != null && tmpObj instanceof JSONObject) {
            JSONObject accObj = (JSONObject) tmpObj;
            this.acc = new BAdditionalClientConfiguration(accObj);
        }

        tmpObj = getObjectValue(jsonObject, "uiu");
        if (tmpObj != null && tmpObj instanceof JSONObject) {
            JSONObject uiuObj = (JSONObject) tmpObj;
            this.uiu = new BUiInfoUpdate(uiuObj);
        }

        // Any present value creates the set, so an empty array gives an empty set rather than
        // null.
        tmpObj = getObjectValue(jsonObject, "da");
        if (tmpObj != null) {
            this.da = new HashSet<BClientAttribute>();

            // A single object is accepted as well as an array and is stored as a one-element set.
            if (tmpObj instanceof JSONObject) {
                JSONObject daObj = (JSONObject) tmpObj;
                BClientAttribute clientAttribute = new BClientAttribute(daObj);
                this.da.add(clientAttribute);

            } else {
                // A value that is neither a JSONObject nor a JSONArray fails this cast with
                // ClassCastException.
                JSONArray tmpArray = (JSONArray) tmpObj;
                for (int i = 0; i < tmpArray.length(); i++) {
                    // getJSONObject throws JSONException when an array element is not an object,
                    // which ends the whole constructor.
                    JSONObject tmpDaObj = tmpArray.getJSONObject(i);
                    BClientAttribute clientAttribute = new BClientAttribute(tmpDaObj);
                    // Because da is a HashSet, attributes that are equal under BClientAttribute's
                    // equals and hashCode are kept only once.
                    this.da.add(clientAttribute);
                }
            }
        }
    }

    public BSimplifiedBasicClientConfiguration getCc() {
        return cc;
    }

    public void setCc(BSimplifiedBasicClientConfiguration basicClientConfiguration) {
        this.cc = basicClientConfiguration;
    }

    public BAdditionalClientConfiguration getAcc() {
        return acc;
    }

    public void setAcc(BAdditionalClientConfiguration additionalClientConfiguration) {
        this.acc = additionalClientConfiguration;
    }

    public boolean isEka() {
        return eka;
    }

    public void setEka(boolean enableKeepAlive) {
        this.eka = enableKeepAlive;
    }

    public int getKasi() {
        return kasi;
    }

    public void setKasi(int kasi) {
        this.kasi = kasi;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String serverToken) {
        this.st = serverToken;
    }

    public String getAt() {
        return at;
    }

    public void setAt(String authorizationToken) {
        this.at = authorizationToken;
    }

    public boolean isOr() {
        return or;
    }

    public void setOr(boolean operationResult) {
        this.or = operationResult;
    }

    public OperationFailureReasons getFr() {
        return fr;
    }

    public void setFr(OperationFailureReasons failureReason) {
        this.fr = failureReason;
    }

    public boolean isUa() {
        return ua;
    }

    public void setUa(boolean updateAvailable) {
        this.ua = updateAvailable;
    }

    public boolean isCu() {
        return cu;
    }

    public void setCu(boolean criticalUpdate) {
        this.cu = criticalUpdate;
    }

    public String getUvfi() {
        return uvfi;
    }

    public void setUvfi(String updateVersionFullIdentifier) {
        this.uvfi = updateVersionFullIdentifier;
    }

    public String getUl() {
        return ul;
    }

    public void setUl(String updateLink) {
        this.ul = updateLink;
    }

    public String getUn() {
        return un;
    }

    public void setUn(String username) {
        this.un = username;
    }

    public int getRlttl() {
        return rlttl;
    }

    public void setRlttl(int rejectedLocationTtl) {
        this.rlttl = rejectedLocationTtl;
    }

    public BUiInfoUpdate getUiu() {
        return uiu;
    }

    public void setUiu(BUiInfoUpdate uiInfoUpdate) {
        this.uiu = uiInfoUpdate;
    }

    /**
     * Returns a read-only view over the live set, so later changes through setAttribute or
     * removeAttribute show through it. While da is still null, null is returned.
     */
    public Set<BClientAttribute> getDa() {
        return da == null ? null : Collections.unmodifiableSet(da);
    }

    public void setDa(Set<BClientAttribute> daSet) {
        // The given set is stored as it is, so later attribute changes made through this object
        // change the caller's set too, and a null argument clears the attributes.
        da = daSet;
    }

    public void addDa(BClientAttribute daObj) {
        if (da == null) {
            da = new HashSet<BClientAttribute>();
        }
        // An equal element already present stays in place, because HashSet.add keeps the old one.
        da.add(daObj);
    }

    /**
     * Returns the value of the first element whose type equals key. It returns null when da is
     * null or empty, when key is null or when nothing matches, and HashSet iteration order decides
     * which of several matches wins.
     */
    public String getAttribute(String key) {
        String result = null;

        if (da != null && key != null && !da.isEmpty()) {
            // The set may hold raw maps as well as attribute objects.
            if (da instanceof HashSet) {

                HashSet<BClientAttribute> tmpList = (HashSet<BClientAttribute>) da;

                for (Object elem : tmpList) {

                    // A raw map element is matched on its "type" entry and yields its "value"
                    // entry.
                    if (elem instanceof HashMap) {
                        HashMap tmpElem = (HashMap) elem;
                        if (tmpElem.get("type").equals(key)) {
                            result = (String) tmpElem.get("value");
                            break;
                        }
                    } else if (elem instanceof BClientAttribute) {
                        BClientAttribute caObj = (BClientAttribute) elem;
                        if (caObj.getType().equals(key)) {
                            result = caObj.getValue();
                            break;
                        }
                    }
                }
            } else {
                // A set that is not a HashSet, for example one passed to setDa, is searched as
                // attribute objects only.
                for (BClientAttribute attribute : da) {
                    if (attribute.getType().equals(key)) {
                        result = attribute.getValue();
                        break;
                    }
                }
            }
        }

        return result;
    }

    public void setAttribute(String key, String value) {
        // A null key or value makes this a no-op, and da is not created.
        if (key != null && value != null) {
            if (da == null) {
                da = new HashSet<BClientAttribute>();
            }
            BClientAttribute tmpDa = new BClientAttribute(key, value);
            // Removing the equal entry first makes the new object, with its new value, the one
            // stored; add alone would keep the old element.
            if (da.contains(tmpDa)) {
                da.remove(tmpDa);
            }
            da.add(tmpDa);
        }
    }

    /**
     * Removes at most one element whose type equals key and does nothing when da is null or empty
     * or key is null.
     */
    public void removeAttribute(String key) {
        if (da != null && key != null && !da.isEmpty()) {
            // The set may hold raw maps as well as attribute objects.
            if (da instanceof HashSet) {
                HashSet<BClientAttribute> tmpList = (HashSet<BClientAttribute>) da;

                for (Object elem : tmpList) {

                    if (elem instanceof HashMap) {
                        HashMap tmpElem = (HashMap) elem;
                        if (tmpElem.get("type").equals(key)) {
                            // The break right after the removal stops the loop before the iterator
                            // moves on over the changed set, which would otherwise throw
                            // ConcurrentModificationException.
                            tmpList.remove(tmpElem);
                            break;
                        }
                    } else if (elem instanceof BClientAttribute) {
                        BClientAttribute caObj = (BClientAttribute) elem;
                        if (caObj.getType().equals(key)) {
                            tmpList.remove(caObj);
                            break;
                        }
                    }
                }
            } else {
                for (BClientAttribute attribute : da) {
                    if (attribute.getType().equals(key)) {
                        da.remove(attribute);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        // The labels use the long field meanings, not the JSON keys.
        return "CombinedLoginResultWrapper{"
                + "authorizationToken='" + at + '\''
                + ", serverToken='" + st + '\''
                + ", operationResult=" + or
                + ", failureReason=" + fr
                + ", updateAvailable=" + ua
                + ", criticalUpdate=" + cu
                + ", updateVersionFullIdentifier='" + uvfi + '\''
                + ", updateLink='" + ul + '\''
                + ", enableKeepAlive=" + eka
                + ", keepAliveSecondsInterval=" + kasi
                + ", clientConfiguration=" + cc
                + ", additionalClientConfiguration=" + acc
                + ", username='" + un + '\''
                + ", rejectedLocationTtl=" + rlttl
                + ", uiInfoUpdate=" + uiu
                + ", dynamicAttributes=" + da
                + '}';
    }

    /**
     * Nested objects and the set go in as their JSON objects and array; null values drop the key.
     */
    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("at", at);
        jsonObject.put("st", st);
        // Booleans and ints go in as JSON booleans and numbers, unlike toJsonString, which quotes
        // them.
        jsonObject.put("or", or);
        // fr is put as the enum object itself, not as its name.
        jsonObject.put("fr", fr);
        jsonObject.put("ua", ua);
        jsonObject.put("cu", cu);
        jsonObject.put("uvfi", uvfi);
        jsonObject.put("ul", ul);
        jsonObject.put("eka", eka);
        jsonObject.put("kasi", kasi);
        jsonObject.put("un", un);
        jsonObject.put("rlttl", rlttl);
        // Each nested object is rebuilt by parsing its own toJsonString output, so it carries
        // whatever shape that method writes.
        jsonObject.put("uiu", uiu == null ? null : new JSONObject(uiu.toJsonString()));

        jsonObject.put("cc", cc == null ? null : new JSONObject(cc.toJsonString()));
        jsonObject.put("acc", acc == null ? null : new JSONObject(acc.toJsonString()));

        // da is turned into array text by the BaseJsonObject helper jsonCollectionStr and parsed
        // back into a JSONArray.
        jsonObject.put("da", da == null ? null : new JSONArray(jsonCollectionStr(da, true)));

        return jsonObject;
    }

    /**
     * Every single value, booleans and numbers included, is written as a quoted string; the nested
     * objects and da go in as their own JSON.
     */
    @Override
    public String toJsonString() throws JSONException {
        // Every scalar key is always written. A null nested object or set writes no key at all.
        StringBuilder builder = new StringBuilder();

        builder.append("{");
        builder.append("\"at\":\"").append(at).append("\",");
        builder.append("\"st\":\"").append(st).append("\",");
        builder.append("\"or\":\"").append(or).append("\",");
        // A null fr is written as an empty string, which the JSON constructor reads back as no
        // failure reason, so that value round-trips.
        builder.append("\"fr\":\"").append(fr == null ? "" : fr).append("\",");
        builder.append("\"ua\":\"").append(ua).append("\",");
        builder.append("\"cu\":\"").append(cu).append("\",");
        builder.append("\"uvfi\":\"").append(uvfi).append("\",");
        builder.append("\"ul\":\"").append(ul).append("\",");
        builder.append("\"eka\":\"").append(eka).append("\",");
        builder.append("\"kasi\":\"").append(kasi).append("\",");

        builder.append("\"un\":\"").append(un).append("\",");
        // The last scalar pair has no trailing comma; each nested part added later brings its own
        // leading comma.
        builder.append("\"rlttl\":\"").append(rlttl).append("\"");

        String res = builder.toString();
        // Every slash in the scalar text is escaped. For example, an update link a/b becomes a\/b,
        // which JSON readers decode back to a/b.
        res = res.replace("/", "\\/");
        // The nested objects and da go in as JSON after the slash escaping, as their own JSON text
        // is escaped already; a null one leaves its key out.
        res += cc == null ? "" : ",\"cc\":" + cc.toJsonString();
        res += acc == null ? "" : ",\"acc\":" + acc.toJsonString();
        res += da == null ? "" : ",\"da\":" + jsonCollectionStr(da, true);
        res += uiu == null ? "" : ",\"uiu\":" + uiu.toJsonString();

        // The closing brace is added last, after the optional nested parts.
        return res + "}";
    }
}
