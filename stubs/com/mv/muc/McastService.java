// Stand-in for the maker's "mcast" rooms service (the server side of com.mv.muc), which can't be had:
// a small XMPP external component (XEP-0114) that keeps the rooms and their members, relays each mcast
// message (invite, message, oob, location, icon, subject, leaving) to the other members, answers the
// rooms query (MVRoomsQuerying) and service discovery. The copies are sent to the members' bare jids as
// headline messages.
package com.mv.muc;

import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;



/**
 * Keeps all rooms only in memory, keyed by lowercased groupId. start must run first: it opens the
 * socket, answers the server's stream id with the SHA-1 hex of that id plus the secret, then
 * starts a daemon thread that splits input into top-level elements by counting tag depth and
 * passes each to the synchronized handle. A room is created only by an invite; every sender and
 * invited address joins it, copies go to all members but the sender, and a leaving sender is
 * dropped only after its copy is relayed. A rooms query lists just the asker's rooms.
 */
public class McastService implements Runnable {

    private static final String MCAST_PREFIX = "urn:ixlator:xmpp:mcast:";
    private static final String INVITE = MCAST_PREFIX + "invite";
    private static final String LEAVING = MCAST_PREFIX + "leaving";
    private static final String SUBJECT = MCAST_PREFIX + "subject";
    private static final String ROOMS = MCAST_PREFIX + "rooms";

    private static class Room {
        String subject;
        final Set<String> members = new LinkedHashSet<String>();
    }

    private final String host;
    private final int port;
    private final String domain;
    private final String secret;
    private final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    private Socket socket;
    private Writer writer;
    private Reader reader;
    private Thread thread;

    /** Joins the XMPP server at host:port as the component {@code domain} with the shared secret. */
    public McastService(String host, int port, String domain, String secret) {
        this.host = host;
        this.port = port;
        this.domain = domain;
        this.secret = secret;
    }

    /** Connects, completes the handshake, then serves on its own thread. */
    public void start() throws Exception {
        socket = new Socket(host, port);
        writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        reader = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
        send("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='" + domain + "'>");
        String header = readTag(reader);
        Matcher m = Pattern.compile("id=['\"]([^'\"]+)['\"]").matcher(header);
        if (!m.find()) {
            throw new IllegalStateException("no stream id: " + header);
        }
        send("<handshake>" + sha1(m.group(1) + secret) + "</handshake>");
        String answer = readStanza(reader);
        if (!answer.startsWith("<handshake")) {
            throw new IllegalStateException("handshake refused: " + answer);
        }
        thread = new Thread(this, "McastService");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        try {
            socket.close();
        } catch (Exception e) {
        }
    }

    public void run() {
        try {
            while (true) {
                String stanza = readStanza(reader);
                if (stanza == null) {
                    return;
                }
                handle(stanza);
            }
        } catch (Exception e) {
            // connection closed
        }
    }

    private synchronized void handle(String stanza) throws Exception {
        String top = stanza.substring(0, stanza.indexOf('>') + 1);
        String from = attr(top, "from");
        String fromBare = bare(from);
        String id = attr(top, "id");
        if (top.startsWith("<iq") && "get".equals(attr(top, "type"))) {
            String ns = attr(tag(stanza, "query"), "xmlns");
            StringBuilder answer = new StringBuilder("<iq type='result' id='" + id + "' from='" + domain + "' to='" + from + "'>");
            if ("http://jabber.org/protocol/disco#info".equals(ns)) {
                answer.append("<query xmlns='" + ns + "'><identity category='conference' type='text' name='mcast'/>"
                        + "<feature var='urn:ixlator:xmpp:mcast'/></query>");
            } else if (ROOMS.equals(ns)) {
                answer.append("<query xmlns='" + ns + "'>");
                for (Map.Entry<String, Room> room : rooms.entrySet()) {
                    if (room.getValue().members.contains(fromBare)) {
                        answer.append("<x-mcast groupId='" + room.getKey() + "' subject='" + esc(room.getValue().subject) + "'>");
                        for (String member : room.getValue().members) {
                            answer.append("<address jid='" + member + "'/>");
                        }
                        answer.append("</x-mcast>");
                    }
                }
                answer.append("</query>");
            } else {
                answer = new StringBuilder("<iq type='error' id='" + id + "' from='" + domain + "' to='" + from
                        + "'><error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error>");
            }
            send(answer.append("</iq>").toString());
            return;
        }
        String x = top.startsWith("<message") ? tag(stanza, "x-mcast") : null;
        String op = x == null ? null : attr(x, "xmlns");
        if (op == null || !op.startsWith(MCAST_PREFIX)) {
            return;
        }
        String groupId = attr(x, "groupId").toLowerCase();
        Room room = rooms.get(groupId);
        if (room == null) {
            if (!INVITE.equals(op)) {
                return;
            }
            room = new Room();
            rooms.put(groupId, room);
        }
        Matcher subject = Pattern.compile("<subject(?:\\s[^>]*)?>(.*?)</subject>", Pattern.DOTALL).matcher(stanza);
        if (subject.find() && (room.subject == null || SUBJECT.equals(op) || INVITE.equals(op))) {
            room.subject = subject.group(1);
        }
        room.members.add(fromBare);
        if (INVITE.equals(op)) {
            Matcher address = Pattern.compile("<address\\b[^>]*?\\bjid=(['\"])(.*?)\\1").matcher(stanza);
            while (address.find()) {
                room.members.add(bare(address.group(2)));
            }
        }
        // a server bounces groupchat messages sent to a bare jid (RFC 6121 8.5.2), so the copies go
        // out as headlines, which reach every online resource of the member
        String body = stanza.substring(top.length());
        String bareTop = top.replaceAll("\\s(to|type|xmlns)=(['\"]).*?\\2", "");
        for (String member : room.members) {
            if (!member.equals(fromBare)) {
                send(bareTop.replaceFirst("^<message", "<message to='" + member + "' type='headline'") + body);
            }
        }
        if (LEAVING.equals(op)) {
            room.members.remove(fromBare);
        }
    }

    /** The start tag of the first element with this name, or null. */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + "\\b[^>]*>").matcher(xml);
        return m.find() ? m.group() : null;
    }

    /** The value of an attribute of a start tag, as written, or null. */
    private static String attr(String tag, String name) {
        if (tag == null) {
            return null;
        }
        Matcher m = Pattern.compile("\\s" + name + "=(['\"])(.*?)\\1").matcher(tag);
        return m.find() ? m.group(2) : null;
    }

    private synchronized void send(String xml) throws Exception {
        writer.write(xml);
        writer.flush();
    }

    /** The next start tag of the stream (the stream header). */
    private static String readTag(Reader reader) throws Exception {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            sb.append((char) c);
            if (c == '>' && sb.indexOf("<?") != 0) {
                return sb.toString().trim();
            }
            if (c == '>') {
                sb.setLength(0);
            }
        }
        return null;
    }

    /** The next complete top-level element of the stream, or null at its end. */
    private static String readStanza(Reader reader) throws Exception {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        int c;
        while ((c = reader.read()) != -1) {
            if (sb.length() == 0 && c != '<') {
                continue;
            }
            sb.append((char) c);
            if (c == '>') {
                int start = sb.lastIndexOf("<");
                String tag = sb.substring(start);
                if (tag.startsWith("</")) {
                    depth--;
                    if (tag.startsWith("</stream:stream")) {
                        return null;
                    }
                } else if (!tag.endsWith("/>")) {
                    depth++;
                }
                if (depth == 0) {
                    return sb.toString();
                }
            }
        }
        return null;
    }

    private static String bare(String jid) {
        int slash = jid.indexOf('/');
        return (slash == -1 ? jid : jid.substring(0, slash)).toLowerCase();
    }

    /** A subject as written in the stanza's text, made fit for a single-quoted attribute. */
    private static String esc(String s) {
        return s == null ? "" : s.replace("'", "&apos;");
    }

    private static String sha1(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : d) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
