/*
 * Extends the client library's message class with its own attribute list. setAttribute replaces
 * the list, getAttributes and getAttribute read it, and toJsonString splices it into the parent's
 * JSON object. Attributes set after toJsonString has run do not appear in that string.
 */
package com.oblezo.android.pico.gcm.json;

import com.ixlator.android.cmpnsclient.data.Attribute;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cmpns push message (com.ixlator.android.cmpnsclient.service.CmpnsMessage) as GCMWrapper
 * builds it from a GCM push: the same message, whose attributes are set after construction. Its
 * JSON is what C2dmReciver reads back with the cmpnsclient class.
 */
public class CmpnsMessage extends com.ixlator.android.cmpnsclient.service.CmpnsMessage {

	/**
	 * Starts empty, so toJsonString returns the parent's JSON unchanged until a non-empty list is
	 * set.
	 */
	private List<Attribute> attributes = new ArrayList<Attribute>();

	public CmpnsMessage(String type, String body, String messageId) {
		super(type, body, messageId);
	}

	public void setAttribute(List<Attribute> attributes) {
		// Keeps the caller's list object itself, so later changes to that list show through here.
		// It must not be null, because the getters and toJsonString use it directly.
		this.attributes = attributes;
	}

	@Override
	public List<Attribute> getAttributes() {
		return Collections.unmodifiableList(attributes);
	}

	@Override
	public String getAttribute(String key) {
		if (key != null) {
			// Linear scan where the first attribute with that name wins when names repeat. A null
			// key, or no match, gives null.
			for (Attribute attribute : attributes) {
				if (key.equals(attribute.getName())) {
					return attribute.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * The parent's JSON (type, body, messageId) with the attributes array added, escaped the same
	 * way.
	 */
	@Override
	public String toJsonString() throws JSONException {
		String json = super.toJsonString();
		if (attributes.isEmpty()) {
			return json;
		}
		// Cuts the parent's final character, which must be its closing brace, and appends the
		// array and a new brace. For example {"type":"a"} becomes {"type":"a","attributes":[...]}.
		// A trailing space after the parent's brace would break the object.
		return json.substring(0, json.length() - 1) + ",\"attributes\":" + jsonCollectionStr(attributes, true).replace("/", "\\/") + "}";
	}
}
