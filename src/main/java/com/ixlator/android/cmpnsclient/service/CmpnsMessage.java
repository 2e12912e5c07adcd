/*
 * Holds one push message: a type code, a body, a message id and a list of named attributes. It is
 * built either by parsing a JSON text or from three plain values with no attributes. Readers use
 * the getters, and getAttribute looks up an attribute by name. toJsonString writes the fields back
 * out as JSON text, and includes attributes only when there are some. Nothing in the class
 * reassigns a field after construction.
 */
package com.ixlator.android.cmpnsclient.service;

import com.ixlator.android.cmpnsclient.data.Attribute;
import com.ixlator.android.cmpnsclient.data.BaseJsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmpnsMessage extends BaseJsonObject {

    private final String type;
    private final String body;
    private final String messageId;
    private final List<Attribute> attributes;

    /**
     * Throws JSONException when the text is not a JSON object, and getJSONObject throws when an
     * attributes entry is not itself an object. Entries keep their array order, and when
     * getJsonArrayValue returns null the list stays empty.
     */
    public CmpnsMessage(String messageInJson) throws JSONException {
        JSONObject json = new JSONObject(messageInJson);
        this.type = getJsonStringValue(json, "type");
        this.body = getJsonStringValue(json, "body");
        this.messageId = getJsonStringValue(json, "messageId");
        attributes = new ArrayList<>();
        JSONArray array = getJsonArrayValue(json, "attributes");
        if(array != null) {
            for(int i=0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                final Attribute attribute = new Attribute(jsonObject);
                attributes.add(attribute);
            }
        }
    }
    
    /**
     * Builds a message locally; attributes start empty and no method here adds to them.
     */
    public CmpnsMessage(String type, String body, String messageId ) {
    	this.type = type;
    	this.body = body;
    	this.messageId = messageId;
    	attributes = new ArrayList<>();
    }

    public String getType() {
        return type;
    }
    
    public String getMessageId() {
		return messageId;
	}

    /**
     * Maps the raw type code to a display name by comparing it with each known code in turn; a
     * null or unrecognised code gives "?".
     */
    public String getDisplayType() 
    {
    	return type == null ? "?" :
    		type.equals("c.a.n.n.j") ? "CMPNS_NEW_JOINER_NOTIFICATION" :
			type.equals("c.a.n.n.j") ? "CMPNS_NEW_SOCIAL_JOINER_NOTIFICATION" :
			type.equals("c.a.n.m.c") ? "CMPNS_MISSED_CALL_NOTIFICATION" :
			type.equals("c.a.n.i.c") ? "CMPNS_INCOMING_CALL_NOTIFICATION" :
			type.equals("c.a.n.i.m") ? "CMPNS_INCOMING_MESSAGE_NOTIFICATION" :
			type.equals("c.a.n.s.e.w") ? "CMPNS_SERVICE_EXPIRATION_WARNING" : 
			type.equals("c.a.n.c") ?  "CMPNS_CUSTOM_NOTIFICATION" : 
			type.equals("c.a.n.p") ? "CMPNS_PROMOTIONAL_NOTIFICATION" :
			type.equals("c.a.n.l.b") ? "CMPNS_LOW_BALANCE_NOTIFICATION" :
			type.equals("c.a.n.r.s.p.a") ? "CMPNS_SOCIAL_CONNECTION_APPROVAL_REQUEST_NOTIFICATION" :
			type.equals("c.a.n.s.p.a") ? "CMPNS_SOCIAL_CONNECTION_APPROVAL_NOTIFICATION" : "?";
    }

    public String getBody() {
        return body;
    }

    /**
     * Callers get a read-only view, so trying to add or remove throws
     * UnsupportedOperationException.
     */
    public List<Attribute> getAttributes() {
        return Collections.unmodifiableList(attributes);
    }

    /**
     * Linear, case-sensitive search that returns the value of the first attribute whose name
     * equals key. A null key, no attributes or no match all give null. With attributes a=1, b=2,
     * a=3, getAttribute("a") returns 1.
     */
    public String getAttribute(String key) {
        String result = null;
        if(attributes != null && key != null && !attributes.isEmpty()) {
            for(Attribute attribute : attributes) {
                if(attribute.getName().equals(key)) {
                    result = attribute.getValue();
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public JSONObject toJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("body", body);
        json.put("messageId", messageId);
        json.put("attributes", attributes);
        return json;
    }

    @Override
    public String toJsonString() throws JSONException {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        // Quotes, backslashes and control characters in values are escaped; a null field becomes the text null inside quotes.
        sb.append("\"type\":\"").append(escapeJsonValue(type)).append("\",");
        sb.append("\"body\":\"").append(escapeJsonValue(body)).append("\",");
        sb.append("\"messageId\":\"").append(escapeJsonValue(messageId)).append("\"");
        if(!attributes.isEmpty()) {
            sb.append(",\"attributes\":");
            sb.append(jsonCollectionStr(attributes, true));
        }
        sb.append("}");
        // Every forward slash in the finished text, keys and values alike, becomes \/, which JSON
        // parsers read back as a plain slash; a body of a/b is written as a\/b.
        return sb.toString().replace("/", "\\/");
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("CmpnsMessage");
        // Debug text only: values are appended raw and unescaped, with null shown as null.
        sb.append("{type='").append(type).append('\'');
        sb.append(", body='").append(body).append('\'');
        sb.append(", messageId='").append(messageId).append('\'');
        sb.append(", attributes=").append(attributes);
        sb.append('}');
        return sb.toString();
    }
}
