/*
 * Wraps an ordered list of block-list instructions so they can be sent and received as one JSON
 * object under the instructions key. The list is either copied in at construction or parsed from
 * JSON, and after that it is only read, through an unmodifiable view.
 */
package com.ixlator.android.cmmsclient.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BlackListManipulationList extends BaseJsonObject implements Jsonable {
    private final List<BlackListManipulationInstruction> instructions = new ArrayList<BlackListManipulationInstruction>();

    /**
     * The caller's elements are copied into this object's own list, so later changes to the
     * argument do not affect it. A null argument throws NullPointerException from addAll.
     */
    BlackListManipulationList(List<BlackListManipulationInstruction> instructions) {
        this.instructions.addAll(instructions);
    }

    /**
     * A single object under instructions becomes a one-element list, and an array is read in index
     * order. Any other value type throws ClassCastException. If getObjectValue returns null, the
     * list stays empty.
     */
    BlackListManipulationList(JSONObject json) throws JSONException {
        Object object = getObjectValue(json, "instructions");
        if (object != null) {
            if (object instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) object;
                BlackListManipulationInstruction instruction = new BlackListManipulationInstruction(jsonObject);
                instructions.add(instruction);
            } else {
                JSONArray jsonArray = (JSONArray) object;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    BlackListManipulationInstruction instruction = new BlackListManipulationInstruction(jsonObject);
                    instructions.add(instruction);
                }
            }
        }
    }

    List<BlackListManipulationInstruction> getInstructions() {
        return Collections.unmodifiableList(instructions);
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        writeList(json, "instructions", instructions);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        // When the list is empty, the key is left out entirely and the result is {}. The final
        // replace escapes slashes across the whole text, including the nested instructions.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        if (!instructions.isEmpty()) {
            sb.append("\"instructions\":");
            sb.append(jsonCollectionStr(instructions, true));
        }
        sb.append("}");
        return sb.
                toString().
                replace("/", "\\/");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("BlackListManipulationList");
        sb.append(", instructions=").append(instructions);
        sb.append('}');
        return sb.toString();
    }
}
