/*
 * Smack packet extension that carries a contact card inside an x element in its own namespace. The
 * NativeContactObject constructor is the send path: toXML writes the given, middle and family
 * names, then a phones block and an emails block, one attribute-only child per entry. The parser
 * constructor is the receive path: it rebuilds a NativeContactObject from the same tag names.
 * getContact returns the held object on either path. The names, phone numbers and email addresses
 * pass through StringUtils.escapeForXML; the type values are written as they are.
 */
package com.oblezo.android.engine.xmpp;

import com.oblezo.android.dbcontacttest.NativeContactObject;
import com.oblezo.android.dbcontacttest.NativeEmail;
import com.oblezo.android.dbcontacttest.NativePhoneNumber;

import java.io.IOException;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contact card sent as <x xmlns="urn:ixlator:xmpp:contact">. ContentSharingMessage also uses
 * element "x", so only the namespace tells the two apart.
 */
public class ContactMessageExtension implements PacketExtension {

	/**
	 * These tag and attribute names are shared by toXML and parse, so changing one changes both
	 * the format that is sent and the format that is read back.
	 */
	private static final String first_name = "first_name";
	private static final String middle_name = "middle_name";
	private static final String last_name = "last_name";
	private static final String emails = "emails";
	private static final String phones = "phones";
	private static final String email = "email";
	private static final String email_address = "email_address";
	private static final String email_type = "email_type";
	private static final String phone = "phone";
	private static final String phone_type = "phone_type";
	private static final String phone_number = "phone_number";
	private NativeContactObject contact;

	public NativeContactObject getContact() {
		return contact;
	}

	public ContactMessageExtension(NativeContactObject contact) {
		this.contact = contact;
	}

	public ContactMessageExtension(XmlPullParser parser) {
		parse(parser);
	}

	@Override
	public String getElementName() {
		return "x";
	}

	@Override
	public String getNamespace() {
		return "urn:ixlator:xmpp:contact";
	}

	@Override
	public String toXML() {
		// Example: for given name Ann with one phone, the output starts with the x element and its
		// namespace, then a first_name element holding Ann, and later a phones element with one
		// self-closing phone child.
		String xmlStart = "<" + getElementName() + " xmlns=\"" + getNamespace()
				+ "\">";

		String xmlFirstName = "<" + first_name + ">" + StringUtils.escapeForXML(contact.getNameGiven())
				+ "</" + first_name + ">";
		String xmlMiddleName = "<" + middle_name + ">"
				+ StringUtils.escapeForXML(contact.getNameMiddle()) + "</" + middle_name + ">";
		String xmlLastName = "<" + last_name + ">" + StringUtils.escapeForXML(contact.getNameFamily())
				+ "</" + last_name + ">";
		String xmlPhones = "<" + phones + ">" + getPhonesXML() + "</" + phones
				+ ">";
		String xmlEmails = "<" + emails + ">" + getEmailsXML() + "</" + emails
				+ ">";

		String xmlEnd = "</" + getElementName() + ">";

		return xmlStart + xmlFirstName + xmlMiddleName + xmlLastName + xmlPhones + xmlEmails + xmlEnd;
	}

	/**
	 * Builds one self-closing phone element per entry in contact.getPhones(). An empty list gives
	 * an empty string, so an empty phones element is still written.
	 */
	private String getPhonesXML() {
		StringBuilder res = new StringBuilder();
		for (NativePhoneNumber phoneNumber : contact.getPhones()) {
			res.append("<" + phone + " " + phone_number + "=\""
					+ StringUtils.escapeForXML(phoneNumber.getNumber()) + "\""
					+ " " + phone_type + "=\""
					+ phoneNumber.getPhoneType() + "\"" + " />");
		}

		return res.toString();
	}

	/**
	 * Works the same way as getPhonesXML, but for contact.getEmails().
	 */
	private String getEmailsXML() {
		StringBuilder res = new StringBuilder();
		for (NativeEmail email1 : contact.getEmails()) {
			res.append("<" + email + " " + email_address + "=\""
					+ StringUtils.escapeForXML(email1.getEmail()) + "\""
					+ " " + email_type + "=\""
					+ email1.getEmailType()
					+ "\"" + " />");
		}

		return res.toString();
	}

	/**
	 * Walks events until the matching </x>. Each name element takes the text of the most recent
	 * TEXT event after its start tag, or an empty string if it has none. A parser error ends the
	 * walk quietly and keeps whatever was filled so far.
	 * contact stays null if <x> was never seen.
	 */
	private void parse(final XmlPullParser parser) {
		try {
			int eventType = parser.getEventType();
			String tagname = null;
			String text = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				tagname = parser.getName();

				switch (eventType) {
				case XmlPullParser.START_TAG:
					// The text is reset at every start tag, so text from one element cannot carry
					// into the next one.
					text = "";
					if (tagname.equalsIgnoreCase(getElementName())) {
						// Each x start tag replaces contact with a fresh object, which drops
						// anything an earlier x had filled in.
						contact = new NativeContactObject();
					}

					break;
				case XmlPullParser.END_TAG:
					if (tagname.equalsIgnoreCase(first_name)) {
						contact.setNameGiven(text);
					} else if (tagname.equalsIgnoreCase(middle_name)) {
						contact.setNameMiddle(text);
					} else if (tagname.equalsIgnoreCase(last_name)) {
						contact.setNameFamily(text);
					} else if (tagname.equalsIgnoreCase(phone)) {
						// Each phone end tag appends one NativePhoneNumber, built from the
						// constant 1 and the phone_number attribute; the phone_type value that is
						// read is not used.
						String number = parser.getAttributeValue("",
								phone_number);
						parser.getAttributeValue("", phone_type);
						contact.getPhones().add(new NativePhoneNumber(1, number));
					}

					else if (tagname.equalsIgnoreCase(email)) {
						String e = parser.getAttributeValue("", email_address);
						parser.getAttributeValue("", email_type);
						contact.getEmails().add(new NativeEmail(1, e));
					}

					// Returning at the closing x leaves the parser on that end tag, which a Smack
					// extension provider needs so the parse of the enclosing packet can continue
					// from there.
					if (tagname.equalsIgnoreCase(getElementName())) {
						return;
					}
					break;
				case XmlPullParser.TEXT:
					text = parser.getText();
					break;
				}

				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
		} catch (IOException e) {
		}
	}

}
