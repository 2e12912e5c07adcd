/*
 * Carries one rewrite rule as plain values: a pattern string, a removal count and a prefix. Either
 * constructor sets the values once, and the getters read them back. The JSON constructor reads
 * each value under a key spelled like its field. Implementing Serializable lets instances go
 * through Java object serialization as well as JSON input.
 */
package com.ixlator.android.cmmsclient.data;


import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one number rewrite rule: a regular expression, a count of characters to remove and a
 * prefix to add. Built directly or from a JSON object.
 */
public class NumberManipulationRules extends BaseJsonObject implements Jsonable, Serializable {

    private String regularExpression;
    private int    charactersToRemove;
    private String prefixToAdd;


    /**
     * Stores the values as given with no checks, so null strings or a negative count are kept
     * unchanged.
     */
    public NumberManipulationRules(String regularExpression, int charactersToRemove, String prefixToAdd) {
        this.regularExpression = regularExpression;
        this.charactersToRemove = charactersToRemove;
        this.prefixToAdd = prefixToAdd;
    }


    /**
     * Each field is read by key from the given JSON object through the base class helpers.
     */
    public NumberManipulationRules(JSONObject json) {
        // The keys match the field names exactly; if one is changed, the value is no longer picked
        // up from JSON that uses the current name.
        this.regularExpression = getJsonStringValue(json, "regularExpression");
        this.charactersToRemove = getJsonIntValue(json, "charactersToRemove");
        this.prefixToAdd = getJsonStringValue(json, "prefixToAdd");
    }


    @Override
    public JSONObject toJsonObject() throws JSONException {
        // Returns null, so this type cannot be written back to JSON.
        return null;
    }


    public String getRegularExpression() {
        return regularExpression;
    }


    public int getCharactersToRemove() {
        return charactersToRemove;
    }


    public String getPrefixToAdd() {
        return prefixToAdd;
    }


    @Override
    public String toString() {
        // Builds a string such as NumberManipulationRules{regularExpression=^00,
        // charactersToRemove=2, prefixToAdd=+}, and null fields print as null.
        final StringBuilder sb = new StringBuilder();
        sb.append("NumberManipulationRules");
        sb.append("{regularExpression=").append(regularExpression);
        sb.append(", charactersToRemove=").append(charactersToRemove);
        sb.append(", prefixToAdd=").append(prefixToAdd);
        sb.append('}');
        return sb.toString();
    }
}
