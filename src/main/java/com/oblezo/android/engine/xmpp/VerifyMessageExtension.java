/*
 * Models a delivery-receipt element: outgoing messages carry a request, and a parsed stanza gives
 * either kind, told apart by the element name. toXML writes the element back and adds the id when
 * one is set.
 */
package com.oblezo.android.engine.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;

/**
 * Message delivery receipt (XEP-0184, "urn:xmpp:receipts"): a request, &lt;request/&gt;, asks the
 * peer to confirm; the confirmation, &lt;received id="..."/&gt;, carries the id of the message it
 * confirms.
 */
public class VerifyMessageExtension implements PacketExtension {

	public static final String NAMESPACE = "urn:xmpp:receipts";
	public static final String REQUEST = "request";
	public static final String RECEIVED = "received";

	private final boolean request;
	private String id;

	public VerifyMessageExtension(boolean request) {
		this.request = request;
	}

	/**
	 * Reads the element the parser stands on; only a &lt;received&gt; has an id.
	 */
	public VerifyMessageExtension(XmlPullParser parser) {
		// Any element name other than request is taken as received.
		this.request = REQUEST.equals(parser.getName());
		this.id = parser.getAttributeValue("", "id");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getElementName() {
		return request ? REQUEST : RECEIVED;
	}

	@Override
	public String getNamespace() {
		return NAMESPACE;
	}

	@Override
	public String toXML() {
		// Example: received with id abc gives <received xmlns="urn:xmpp:receipts" id="abc"/>, and
		// a request without an id has no id attribute. The id is XML-escaped.
		return "<" + getElementName() + " xmlns=\"" + NAMESPACE + "\""
				+ (id != null ? " id=\"" + StringUtils.escapeForXML(id) + "\"" : "") + "/>";
	}
}
