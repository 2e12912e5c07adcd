/*
 * Parses a login reply into typed lists and a balance, and can write it back as JSON. Each list
 * key accepts either a JSON array or a single value, which becomes a one-element list; a null
 * value leaves the list empty. Attributes are read last from the "attributes" key through the
 * inherited readAttributes and written back by writeAttributes. toJsonObject always writes lists
 * as arrays, so a single value in the input comes back as a one-element array.
 */
package com.ixlator.android.cmmsclient.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply to a login: the allocated resources, the services, number manipulation rules, balance, VoIP policy and attributes.
 */
public class LoginResponse extends BaseJsonObjectWithAttributes implements Jsonable {

    /**
     * The final lists start empty and only the constructor fills them; the getters return them
     * live.
     */
    private final List<ResourceAllocation> resources = new ArrayList<ResourceAllocation>();

    private final List<ServiceDefinition> services = new ArrayList<ServiceDefinition>();

    private final List<NumberManipulationRules> nmr = new ArrayList<NumberManipulationRules>();

    /**
     * Null when the reply has no currentBalance object.
     */
    private BalanceInformation currentBalance;

    private final List<ClientVoipPolicyRule> voipPolicyRules = new ArrayList<ClientVoipPolicyRule>();

    private final List<String> overrideVoipList = new ArrayList<String>();

    private final List<String> overrideMobileList = new ArrayList<String>();

    public LoginResponse(JSONObject json) throws JSONException {
        // Names the JSON key that the inherited attribute methods read and write.
        super("attributes");
        // A JSONArray is read element by element; any other non-null value is cast to JSONObject,
        // so a scalar here fails with ClassCastException.
        Object resourcesObject = getObjectValue(json, "resources");
        if (resourcesObject instanceof JSONArray) {
            JSONArray array = (JSONArray) resourcesObject;
            // getJSONObject throws JSONException for an element that is not an object, which
            // aborts the whole parse.
            for (int i = 0; i < array.length(); i++) {
                resources.add(new ResourceAllocation(array.getJSONObject(i)));
            }
        } else if (resourcesObject != null) {
            resources.add(new ResourceAllocation((JSONObject) resourcesObject));
        }
        Object servicesObject = getObjectValue(json, "services");
        if (servicesObject instanceof JSONArray) {
            JSONArray array = (JSONArray) servicesObject;
            for (int i = 0; i < array.length(); i++) {
                services.add(new ServiceDefinition(array.getJSONObject(i)));
            }
        } else if (servicesObject != null) {
            services.add(new ServiceDefinition((JSONObject) servicesObject));
        }
        Object nmrObject = getObjectValue(json, "nmr");
        if (nmrObject instanceof JSONArray) {
            JSONArray array = (JSONArray) nmrObject;
            for (int i = 0; i < array.length(); i++) {
                nmr.add(new NumberManipulationRules(array.getJSONObject(i)));
            }
        } else if (nmrObject != null) {
            nmr.add(new NumberManipulationRules((JSONObject) nmrObject));
        }
        // Unlike the lists, the balance accepts only a single object.
        JSONObject currentBalanceJson = getJsonObjectValue(json, "currentBalance");
        currentBalance = currentBalanceJson == null ? null : new BalanceInformation(currentBalanceJson);
        Object voipPolicyRulesObject = getObjectValue(json, "voipPolicyRules");
        if (voipPolicyRulesObject instanceof JSONArray) {
            JSONArray array = (JSONArray) voipPolicyRulesObject;
            for (int i = 0; i < array.length(); i++) {
                voipPolicyRules.add(new ClientVoipPolicyRule(array.getJSONObject(i)));
            }
        } else if (voipPolicyRulesObject != null) {
            voipPolicyRules.add(new ClientVoipPolicyRule((JSONObject) voipPolicyRulesObject));
        }
        // String lists also accept a bare scalar: a single value such as 123 becomes the
        // one-element list ["123"] through String.valueOf.
        Object overrideVoipListObject = getObjectValue(json, "overrideVoipList");
        if (overrideVoipListObject instanceof JSONArray) {
            JSONArray array = (JSONArray) overrideVoipListObject;
            for (int i = 0; i < array.length(); i++) {
                overrideVoipList.add(array.getString(i));
            }
        } else if (overrideVoipListObject != null) {
            overrideVoipList.add(String.valueOf(overrideVoipListObject));
        }
        Object overrideMobileListObject = getObjectValue(json, "overrideMobileList");
        if (overrideMobileListObject instanceof JSONArray) {
            JSONArray array = (JSONArray) overrideMobileListObject;
            for (int i = 0; i < array.length(); i++) {
                overrideMobileList.add(array.getString(i));
            }
        } else if (overrideMobileListObject != null) {
            overrideMobileList.add(String.valueOf(overrideMobileListObject));
        }
        // Read after all other keys; the base class stores the results in the attributes map that
        // getAttribute reads.
        readAttributes(json);
    }

    public List<ResourceAllocation> getResources() {
        return resources;
    }

    public List<ServiceDefinition> getServices() {
        return services;
    }

    public List<NumberManipulationRules> getNmr() {
        return nmr;
    }

    public BalanceInformation getCurrentBalance() {
        return currentBalance;
    }

    public List<ClientVoipPolicyRule> getVoipPolicyRules() {
        return voipPolicyRules;
    }

    public List<String> getOverrideVoipList() {
        return overrideVoipList;
    }

    public List<String> getOverrideMobileList() {
        return overrideMobileList;
    }

    public Map<String, String> getAttributes() {
        return super.getAttributes();
    }

    /**
     * Reads the inherited attributes field directly; a missing type gives null.
     */
    public String getAttribute(String type) {
        return attributes.get(type);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray resourcesArray = new JSONArray();
        for (ResourceAllocation item : resources) {
            resourcesArray.put(item.toJsonObject());
        }
        json.put("resources", resourcesArray);
        JSONArray servicesArray = new JSONArray();
        for (ServiceDefinition item : services) {
            servicesArray.put(item.toJsonObject());
        }
        json.put("services", servicesArray);
        JSONArray nmrArray = new JSONArray();
        for (NumberManipulationRules item : nmr) {
            nmrArray.put(item.toJsonObject());
        }
        json.put("nmr", nmrArray);
        // JSONObject.put with a null value removes the key, so a missing balance is left out of
        // the output rather than written as null.
        json.put("currentBalance", currentBalance == null ? null : currentBalance.toJsonObject());
        JSONArray voipPolicyRulesArray = new JSONArray();
        for (ClientVoipPolicyRule item : voipPolicyRules) {
            voipPolicyRulesArray.put(item.toJsonObject());
        }
        json.put("voipPolicyRules", voipPolicyRulesArray);
        JSONArray overrideVoipListArray = new JSONArray();
        for (String item : overrideVoipList) {
            overrideVoipListArray.put(item);
        }
        json.put("overrideVoipList", overrideVoipListArray);
        JSONArray overrideMobileListArray = new JSONArray();
        for (String item : overrideMobileList) {
            overrideMobileListArray.put(item);
        }
        json.put("overrideMobileList", overrideMobileListArray);
        // Attributes are written last, after all list keys.
        writeAttributes(json);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        return toJsonObject().toString();
    }

    @Override
    public String toString() {
        // Attributes are not printed.
        return "LoginResponse{" + "resources=" + resources + ", " + "services=" + services + ", " + "nmr=" + nmr + ", " + "currentBalance=" + currentBalance + ", " + "voipPolicyRules=" + voipPolicyRules + ", " + "overrideVoipList=" + overrideVoipList + ", " + "overrideMobileList=" + overrideMobileList + "}";
    }
}
