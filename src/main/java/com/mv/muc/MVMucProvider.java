/*
 * Registers Smack parsers for the mcast protocol and turns the parsed stanzas into its own types.
 * register installs one extension provider that reads every x-mcast element, whatever its
 * namespace, and every plain field element into a Field, plus an IQ provider that reads the rooms
 * answer. toMVMucMessage then finds those Field extensions on a received Message and copies them,
 * with the subject, body, receipt and addresses, into an MVMucMessage. register must run before
 * stanzas are parsed, since the lookups accept only Field instances.
 */
package com.mv.muc;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.MultipleAddresses;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the mcast stanzas with stock Smack 3.2.1, which parses every message as a Message: the
 * &lt;x-mcast&gt; element and the plain child elements of an mcast message become extensions, and
 * toMVMucMessage rebuilds the MVMucMessage from them. The rooms answer (MVRoomsQuerying) is read
 * into an MVMucIQHolder.
 */
public class MVMucProvider {

    /**
     * Also the element that opens each room in the rooms answer.
     */
    public static final String ELEMENT = "x-mcast";
    /** The namespace the plain child elements of a message get from the stream. */
    private static final String CLIENT_NS = "jabber:client";
    /**
     * Child elements of an mcast message whose text toMVMucMessage copies into the fields of the
     * same name.
     */
    private static final String[] FIELDS = {"url", "desc", "accessToken", "contentId", "name", "latitude", "longitude"};
    /**
     * The namespaces an x-mcast element may carry; the namespace found marks the kind of mcast
     * message and is passed to MVMucMessage.
     */
    private static final String[] XMLNS = {MVMucMessage.LEAVING, MVMucMessage.INVITE, MVMucMessage.MESSAGE, MVMucMessage.OOB,
            MVMucMessage.LOCATION, MVMucMessage.ICON, MVMucMessage.SUBJECT};

    /** An element of a message: its name, namespace, attributes groupId and subject, and text. */
    public static class Field implements PacketExtension {
        public final String element;
        public final String namespace;
        public final String groupId;
        public final String subject;
        public final String text;

        /**
         * Expects the parser on the start tag. nextText leaves it on the element's end tag; an
         * empty element reads no text and leaves text null.
         */
        Field(XmlPullParser parser) throws Exception {
            element = parser.getName();
            namespace = parser.getNamespace();
            // An attribute missing from the element reads as null.
            groupId = parser.getAttributeValue("", "groupId");
            subject = parser.getAttributeValue("", "subject");
            text = parser.isEmptyElementTag() ? null : parser.nextText();
        }

        public String getElementName() {
            return element;
        }

        public String getNamespace() {
            return namespace;
        }

        public String toXML() {
            return null;
        }
    }

    public static void register() {
        ProviderManager pm = ProviderManager.getInstance();
        PacketExtensionProvider provider = new PacketExtensionProvider() {
            public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
                return new Field(parser);
            }
        };
        for (String xmlns : XMLNS) {
            pm.addExtensionProvider(ELEMENT, xmlns, provider);
        }
        // Registering the field names under CLIENT_NS turns each such child into a Field instead
        // of Smack's default extension.
        for (String field : FIELDS) {
            pm.addExtensionProvider(field, CLIENT_NS, provider);
        }
        pm.addIQProvider("query", MVRoomsQuerying.NAMESPACE, new IQProvider() {
            public IQ parseIQ(XmlPullParser parser) throws Exception {
                MVMucIQHolder holder = new MVMucIQHolder();
                MVMucIQ muc = null;
                // Reads until the closing query tag. Each x-mcast start opens a room, and later
                // address tags add to the most recent room; an address before any room is skipped
                // because muc is still null. Example: x-mcast g1, then addresses a and b, gives
                // room g1 with two contacts.
                while (true) {
                    int event = parser.next();
                    if (event == XmlPullParser.START_TAG && ELEMENT.equals(parser.getName())) {
                        muc = new MVMucIQ();
                        muc.groupId = parser.getAttributeValue("", "groupId");
                        muc.subject = parser.getAttributeValue("", "subject");
                        muc.iconUri = parser.getAttributeValue("", "icon");
                        holder.addToList(muc);
                    } else if (event == XmlPullParser.START_TAG && "address".equals(parser.getName()) && muc != null) {
                        muc.addToContacts(parser.getAttributeValue("", "jid"));
                    } else if (event == XmlPullParser.END_TAG && "query".equals(parser.getName())) {
                        return holder;
                    }
                }
            }
        });
    }

    /**
     * The MVMucMessage a message carries, or null when it has no &lt;x-mcast&gt;.
     */
    public static MVMucMessage toMVMucMessage(Message message) {
        Field x = null;
        // Every namespace is tried, and if a message carries more than one, the last one found
        // wins.
        for (String xmlns : XMLNS) {
            PacketExtension ext = message.getExtension(ELEMENT, xmlns);
            if (ext instanceof Field) {
                x = (Field) ext;
            }
        }
        if (x == null) {
            return null;
        }
        // The group id and namespace of the x-mcast element go to the new MVMucMessage; id, sender
        // and receiver are copied from the stanza.
        MVMucMessage m = new MVMucMessage(x.groupId, x.namespace);
        m.setPacketID(message.getPacketID());
        m.setFrom(message.getFrom());
        m.setTo(message.getTo());
        m.subject = message.getSubject();
        m.body = message.getBody();
        m.url = text(message, "url");
        m.desc = text(message, "desc");
        m.accessToken = text(message, "accessToken");
        m.contentId = text(message, "contentId");
        m.name = text(message, "name");
        m.latitude = text(message, "latitude");
        m.longitude = text(message, "longitude");
        // Only a receipts extension whose element is request sets the flag; a received
        // confirmation leaves it false.
        PacketExtension receipt = message.getExtension(MVMucMessage.RECEIPTS);
        m.receipts = receipt != null && "request".equals(receipt.getElementName());
        // Addresses of type addressee fill the room roster and those of type new fill newContacts;
        // other types are skipped.
        PacketExtension addresses = message.getExtension("addresses", "http://jabber.org/protocol/address");
        if (addresses instanceof MultipleAddresses) {
            for (Object a : ((MultipleAddresses) addresses).getAddressesOfType("addressee")) {
                m.roster.add(((MultipleAddresses.Address) a).getJid());
            }
            for (Object a : ((MultipleAddresses) addresses).getAddressesOfType("new")) {
                m.newContacts.add(((MultipleAddresses.Address) a).getJid());
            }
        }
        return m;
    }

    /**
     * Null when the element is missing or was not parsed into a Field.
     */
    private static String text(Message message, String element) {
        PacketExtension ext = message.getExtension(element, CLIENT_NS);
        return ext instanceof Field ? ((Field) ext).text : null;
    }
}
