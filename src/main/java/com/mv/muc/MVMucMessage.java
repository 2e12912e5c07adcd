/*
 * Builds a groupchat message stanza for one multicast group action and writes it as XML by hand in
 * toXML. A room method sets xmlns to one of the action namespaces, along with the fields that
 * action uses. Each private helper turns its fields into an XML fragment, or into an empty string
 * when they are null, and toXML joins the fragments in a fixed order. Writing the XML changes the
 * stanza: every new contact is also appended to roster on each toXML call.
 */
package com.mv.muc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

public class MVMucMessage extends Packet {

    /**
     * These action namespaces become the xmlns of the x-mcast element; RECEIPTS is the namespace
     * of the received element.
     */
    public final static String LEAVING = "urn:ixlator:xmpp:mcast:leaving";
    public final static String INVITE = "urn:ixlator:xmpp:mcast:invite";
    public final static String MESSAGE = "urn:ixlator:xmpp:mcast:message";
    public final static String OOB = "urn:ixlator:xmpp:mcast:oob";
    public final static String LOCATION = "urn:ixlator:xmpp:mcast:location";
    public static final String ICON = "urn:ixlator:xmpp:mcast:icon";
    public static final String SUBJECT = "urn:ixlator:xmpp:mcast:subject";
    public static final String RECEIPTS = "urn:xmpp:receipts";
    public String subject;
    /**
     * Members written as addressee entries; newContacts are written as new entries.
     */
    public List<String> roster = new ArrayList<String>();
    public List<String> newContacts = new ArrayList<String>();
    public String groupId;
    public String body;
    public String xmlns;
    public String name;
    public String latitude;
    public String longitude;
    public String url;
    public boolean receipts;
    public String receiptsId;
    public String desc;
    public String contentId;
    public String accessToken;


    /**
     * Used for receipts: groupId stays null, so no x-mcast element is written.
     */
    public MVMucMessage() {
    }

    public MVMucMessage(String groupId, String xmlns) {
        super();
        this.xmlns = xmlns;
        this.groupId = groupId;
    }

    /**
     * Written only when groupId is set; groupId is escaped here, but xmlns is inserted without
     * escaping.
     */
    private String getXmcast() {
        StringBuilder buf = new StringBuilder();

        if (groupId != null) {
            buf.append("<x-mcast groupId=\"" + StringUtils.escapeForXML(groupId) + "\" " + "xmlns=\"" + xmlns + "\"/>");
        }

        return buf.toString();
    }

    private String getSubject() {
        StringBuilder buf = new StringBuilder();
        if (subject != null) {
            buf.append("<subject>" + StringUtils.escapeForXML(subject) + "</subject>");
        }

        return buf.toString();
    }

    /**
     * Writes an XEP-0033 addresses block, or nothing when both lists are empty, with each JID cut
     * to its bare form. Because every new contact is added to roster while writing, repeated calls
     * grow the list. Example: with roster [a] and newContacts [b], the first call writes a as
     * addressee and b as new. The second call writes a and b as addressees and b again as new.
     */
    private String getAddresses() {
        StringBuilder buf = new StringBuilder();

        if (newContacts.isEmpty() && roster.isEmpty()) {
            return buf.toString();
        }
        buf.append("<addresses");
        buf.append(" xmlns=\"").append(StringUtils.escapeForXML("http://jabber.org/protocol/address")).append("\"");
        buf.append(">");

        for (Iterator iterator = roster.iterator(); iterator.hasNext(); ) {
            String j = (String) iterator.next();
            buf.append("<address");
            buf.append(" type=\"").append(StringUtils.escapeForXML("addressee")).append("\"");
            buf.append(" jid=\"").append(StringUtils.escapeForXML(getJidFromResource(j))).append("\"");
            buf.append("/>");
        }

        for (Iterator iterator = newContacts.iterator(); iterator.hasNext(); ) {
            String j = (String) iterator.next();
            buf.append("<address");
            buf.append(" type=\"").append(StringUtils.escapeForXML("new")).append("\"");
            buf.append(" jid=\"").append(StringUtils.escapeForXML(getJidFromResource(j))).append("\"");
            buf.append("/>");
            // Changes roster while writing the XML; this runs after the roster loop, so it does
            // not disturb that loop's iterator.
            addContactToRoster(j);
        }

        buf.append("</addresses>");
        return buf.toString();
    }

    private String getBody() {
        StringBuilder buf = new StringBuilder();
        if (body != null)
            buf.append("<body>" + StringUtils.escapeForXML(body) + "</body>");
        return buf.toString();
    }

    /**
     * name is escaped, but latitude and longitude are written as they are.
     */
    private String getLocation() {
        StringBuilder buf = new StringBuilder();
        if (name != null) {
            buf.append("<name>" + StringUtils.escapeForXML(name) + "</name>");
        }
        if (latitude != null) {
            buf.append("<latitude>" + latitude + "</latitude>");
        }
        if (longitude != null) {
            buf.append("<longitude>" + longitude + "</longitude>");
        }

        return buf.toString();
    }

    /**
     * Out-of-band fields go in the fixed order url, desc, accessToken, contentId. room.oob puts
     * its link in body, while icon sets url.
     */
    private String getUrl() {
        StringBuilder buf = new StringBuilder();
        if (url != null) {
            buf.append("<url>" + StringUtils.escapeForXML(url) + "</url>");
        }
        if (desc != null) {
            buf.append("<desc>" + StringUtils.escapeForXML(desc) + "</desc>");
        }
        if (accessToken != null) {
            buf.append("<accessToken>" + StringUtils.escapeForXML(accessToken) + "</accessToken>");
        }
        if (contentId != null) {
            buf.append("<contentId>" + StringUtils.escapeForXML(contentId) + "</contentId>");
        }
        return buf.toString();
    }

    /**
     * Writes an XEP-0184 received element that acknowledges receiptsId, and only when receiptsId
     * is set.
     */
    private String getRequestReceipts() {
        StringBuilder buf = new StringBuilder();
        if (receiptsId != null) {
            buf.append("<received");
            buf.append(" xmlns=\"").append(StringUtils.escapeForXML(RECEIPTS)).append("\"");
            buf.append(" id=\"").append(StringUtils.escapeForXML(receiptsId)).append("\"");
            buf.append("/>");
        }

        return buf.toString();
    }

    public void addContactToRoster(String contact) {
        roster.add(contact);
    }

    public void addContactToNewContacts(String contact) {
        newContacts.add(contact);
    }

    /**
     * Writes each attribute only when it is set, except type, which is always groupchat; the
     * packet ID is not escaped. Children follow in the order x-mcast, subject, addresses, body,
     * url group, location, received.
     */
    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<message");
        if (getTo() != null) {
            buf.append(" to=\"").append(StringUtils.escapeForXML(getTo())).append("\"");
        }
        if (getFrom() != null) {
            buf.append(" from=\"").append(StringUtils.escapeForXML(getFrom())).append("\"");
        }
        if (getPacketID() != null) {
            buf.append(" id=\"").append(getPacketID()).append("\"");
        }

        buf.append(" type=\"").append("groupchat").append("\"");

        buf.append(">");
        buf.append(getXmcast());
        buf.append(getSubject());
        buf.append(getAddresses());
        buf.append(getBody());
        buf.append(getUrl());
        buf.append(getLocation());
        buf.append(getRequestReceipts());
        buf.append("</message>");
        return buf.toString();
    }

    /**
     * Strips the resource: "user@host/res" becomes "user@host", and a JID without a slash is
     * returned unchanged.
     */
    private String getJidFromResource(String fullJid) {
        int slashIndex = fullJid.indexOf('/');
        String jid;
        if (slashIndex != -1) {
            jid = fullJid.substring(0, slashIndex);
        } else {
            jid = fullJid;
        }
        return jid;
    }
}
