package com.ixlator.android.cmmsclient.api;

import com.ixlator.android.cmmsclient.data.ClientVoipPolicyRule;
import com.ixlator.android.cmmsclient.data.NumberManipulationRules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Encapsulates all information returned back to subscriber after a successful login
 * <p/>
 * Contains resource, service and voip policy allocation plans of subscriber, initial balance information
 * and DI information retrieved by request from server
 */
public class CmmsApiLoginResponse extends BaseCmmsObject {

    /**
     * Each collection is a private copy filled once by a constructor.
     */
    private final List<CmmsApiResourceAllocation> resources = new ArrayList<CmmsApiResourceAllocation>();
    private final List<CmmsApiServiceDefinition> services = new ArrayList<CmmsApiServiceDefinition>();
    private final List<NumberManipulationRules> nmr = new ArrayList<NumberManipulationRules>();
    private final Map<String, String> attributes = new HashMap<String, String>();
    private final List<ClientVoipPolicyRule> voipPolicyRules = new ArrayList<ClientVoipPolicyRule>();

    private final List<String> overrideMobileList = new ArrayList<String>();
    private final List<String> overrideVoipList = new ArrayList<String>();
    private final CmmsApiBalanceInformation currentBalance;

    /**
     * Constructor for json serialization into an instance
     *
     * @param resources      A list of assigned resources
     * @param services       A list of assigned services
     * @param nmr            A set of manipulation rules (to be used with the provided di attributes information)
     * @param currentBalance The initial balance information of the subscriber
     * @param attributes     DI information (the user attributes) assigned to the user
     * @throws NullPointerException if any of the lists or the attributes map is null
     */
    public CmmsApiLoginResponse(List<CmmsApiResourceAllocation> resources,
                                List<CmmsApiServiceDefinition> services,
                                List<NumberManipulationRules> nmr,
                                CmmsApiBalanceInformation currentBalance,
                                Map<String, String> attributes,
                                List<String> overrideVoipList,
                                List<String> overrideMobileList) {
        // Copies each list and the map, so a null one throws NullPointerException. currentBalance
        // alone is stored as given and may be null.
        this.resources.addAll(resources);
        this.services.addAll(services);
        this.currentBalance = currentBalance;
        this.attributes.putAll(attributes);
        this.nmr.addAll(nmr);
        // The override lists are filled through their getters, which hand back the live lists.
        getOverrideVoipList().addAll(overrideVoipList);
        getOverrideMobileList().addAll(overrideMobileList);
    }

    /**
     * Constructor that also takes the voip policy rules
     */
    public CmmsApiLoginResponse(List<CmmsApiResourceAllocation> resources,
                                List<CmmsApiServiceDefinition> services,
                                List<NumberManipulationRules> nmr,
                                CmmsApiBalanceInformation currentBalance,
                                Map<String, String> attributes,
                                List<ClientVoipPolicyRule> voipPolicyRules,
                                List<String> overrideVoipList,
                                List<String> overrideMobileList) {
        // Same as the other constructor plus voipPolicyRules. The other constructor leaves
        // voipPolicyRules empty, and a null voipPolicyRules here throws NullPointerException.
        this.resources.addAll(resources);
        this.services.addAll(services);
        this.currentBalance = currentBalance;
        this.attributes.putAll(attributes);
        this.nmr.addAll(nmr);
        getOverrideVoipList().addAll(overrideVoipList);
        getOverrideMobileList().addAll(overrideMobileList);
        getVoipPolicyRules().addAll(voipPolicyRules);
    }

    /**
     * Retrieve the list of resource allocation
     *
     * @return list of resource allocation
     */
    public List<CmmsApiResourceAllocation> getResources() {
        return Collections.unmodifiableList(resources);
    }

    /**
     * Retrieve the list of service definitions
     *
     * @return list of service definitions
     */
    public List<CmmsApiServiceDefinition> getServices() {
        return Collections.unmodifiableList(services);
    }

    /**
     * Retrieve the list of NMR (number manipulation rules)
     *
     * @return list of NMR
     */
    public List<NumberManipulationRules> getNmr() {
        return Collections.unmodifiableList(nmr);
    }

    /**
     * Retrieve balance information
     *
     * @return balance information
     */
    public CmmsApiBalanceInformation getCurrentBalance() {
        return currentBalance;
    }

    /**
     * Retrieve DI (the user attributes) information assigned to the user by key
     *
     * @param key Attribute key
     * @return DI information assigned to the user by key
     */
    public String getAttribute(String key) {
        // Returns null both for an absent key and for a key mapped to null.
        return attributes.get(key);
    }

    /**
     * Leaves out voipPolicyRules and both override lists.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CmmsApiLoginResponse");
        sb.append("{resources='").append(resources).append('\'');
        sb.append(", services='").append(services).append('\'');
        sb.append(", nmr='").append(nmr).append('\'');
        sb.append(", currentBalance='").append(currentBalance).append('\'');
        sb.append(", attributes='").append(attributes).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * @return the voipPolicyRules
     */
    public List<ClientVoipPolicyRule> getVoipPolicyRules() {
        // Returns the live list, not a read-only view like the getters above, so changes made
        // through it stay in this object.
        return voipPolicyRules;
    }

    /**
     * @return the overrideMobileList
     */
    public List<String> getOverrideMobileList() {
        // Live list; changes through it persist in this object.
        return overrideMobileList;
    }

    /**
     * @return the overrideVoipList
     */
    public List<String> getOverrideVoipList() {
        // Live list; changes through it persist in this object.
        return overrideVoipList;
    }
}
