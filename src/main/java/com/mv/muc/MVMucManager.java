/*
 * Keeps a local map of multicast groups by ID and sends group stanzas over a Smack Connection. For
 * each group action, the manager looks up an MVMucRoom and lets it build an MVMucMessage carrying
 * the group ID, subject and roster. That message goes to sendMessage, which fills in a missing
 * sender and recipient before sending. The constructor registers the given listener for incoming
 * MVMucMessage and MVMucIQHolder packets only. createRoom and putRoom add map entries without
 * sending anything, while leaving drops an entry only after its stanza is sent.
 */
package com.mv.muc;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;

public class MVMucManager {

    private Connection connection;
    private String mucHost;
    /**
     * Maps group ID to room; because it is a HashMap, a lookup by subject sees the rooms in no
     * fixed order.
     */
    private HashMap<String, MVMucRoom> rooms = new HashMap<String, MVMucRoom>();

    public MVMucManager(Connection connection, String mucHost, PacketListener listener) {
        this.connection = connection;
        this.mucHost = mucHost;
        connection.addPacketListener(listener, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return (packet instanceof MVMucMessage) || (packet instanceof MVMucIQHolder);
            }
        });
    }

    /**
     * Builds a receipt that carries the original packet ID in a received element and goes back to
     * that message's sender. Because its groupId is null, it gets no x-mcast element.
     */
    public boolean sendReceiptMessage(final MVMucMessage mvXMPPMessage) {
        final MVMucMessage mvXMPPMessageReceipt = new MVMucMessage();
        mvXMPPMessageReceipt.receiptsId = mvXMPPMessage.getPacketID();
        mvXMPPMessageReceipt.setTo(mvXMPPMessage.getFrom());
        return sendMessage(mvXMPPMessageReceipt);
    }

    /**
     * Sets a null sender to the connection's user and a null recipient to mucHost, so room
     * stanzas, which set neither, go to the multicast host. Returns false if sendPacket throws
     * anything and true otherwise.
     */
    public boolean sendMessage(Packet packet) {
        if (packet.getFrom() == null) {
            packet.setFrom(connection.getUser());
        }
        if (packet.getTo() == null) {
            packet.setTo(mucHost);
        }

        boolean isSuccess = false;

        try {
            connection.sendPacket(packet);
            isSuccess = true;
        } catch (Throwable t) {

        }
        return isSuccess;
    }

    /**
     * Replaces any room with the same ID and keeps the given roster list itself, so later invites
     * to this room add to the caller's list.
     */
    public void putRoom(String groupId, String subject, List<String> roster) {
        rooms.put(groupId, new MVMucRoom(groupId, subject, roster));
    }

    /**
     * Makes a room under a random UUID with an empty roster; nothing is sent here.
     */
    public String createRoom(String subject) {
        String groupId = UUID.randomUUID().toString();
        rooms.put(groupId, new MVMucRoom(groupId, subject));
        return groupId;
    }

    /**
     * Scans the rooms and returns the first whose subject equals the argument, or null if none
     * does. When two rooms share a subject, HashMap order decides which one is returned. Each
     * stored room needs a non-null subject, or the equals call throws.
     */
    public MVMucRoom getMVMucRoomByName(String subject) {
        Collection<MVMucRoom> values = rooms.values();
        for (Iterator iterator = values.iterator(); iterator.hasNext(); ) {
            MVMucRoom mucRoom = (MVMucRoom) iterator.next();
            if (mucRoom.subject.equals(subject)) {
                return mucRoom;
            }
        }
        return null;
    }

    public MVMucRoom getMVMucRoom(String groupId) {
        return rooms.get(groupId);
    }

    /**
     * mucRoom.invite already adds the contacts to the room roster, so they stay there even when
     * the send fails and this returns false.
     */
    public boolean invite(String groupId, List<String> contacts) {
        if (rooms.get(groupId) == null) {
            return false;
        }

        MVMucRoom mucRoom = rooms.get(groupId);
        MVMucMessage packet = mucRoom.invite(contacts);

        return sendMessage(packet);
    }

    public boolean leaving(String groupId) {
        if (rooms.get(groupId) == null) {
            return false;
        }

        // The room is removed only if the leaving stanza went out; after a failed send it stays in
        // the map.
        boolean isSuccess = sendMessage(rooms.get(groupId).leaving());
        if (isSuccess) {
            rooms.remove(groupId);
        }
        return isSuccess;
    }

    /**
     * Returns the built message's packet ID, or an empty string for an unknown group; the result
     * of sendMessage is not used.
     */
    public String message(String groupId, String txt) {
        if (rooms.get(groupId) == null) {
            return "";
        }

        MVMucMessage mvXMPPMessage = rooms.get(groupId).message(txt);
        sendMessage(mvXMPPMessage);


        return mvXMPPMessage.getPacketID();
    }

    public String oob(String groupId, String link, String desc, String contentId, String accessToken) {
        if (rooms.get(groupId) == null) {
            return "";
        }

        MVMucMessage mvXMPPMessage = rooms.get(groupId).oob(link, desc, contentId, accessToken);
        sendMessage(mvXMPPMessage);

        return mvXMPPMessage.getPacketID();
    }

    public String location(String groupId, String locationName, double latitude, double longitude) {
        if (rooms.get(groupId) == null) {
            return "";

        }
        // Coordinates travel as String.valueOf text, so 51.5 becomes "51.5".
        MVMucMessage mvXMPPMessage = rooms.get(groupId).location(locationName, String.valueOf(latitude), String.valueOf(longitude));
        sendMessage(mvXMPPMessage);
        return mvXMPPMessage.getPacketID();
    }

    public boolean icon(String groupId, String link) {
        if (rooms.get(groupId) == null) {
            return false;
        }
        MVMucMessage mvMucMessage = rooms.get(groupId).icon(link);
        return sendMessage(mvMucMessage);
    }

    public boolean subject(String groupId, String subject) {
        if (rooms.get(groupId) == null) {
            return false;
        }
        MVMucRoom room = rooms.get(groupId);
        // room.subject() stores the new subject before it builds the stanza, so the room holds
        // that subject even when the send fails. The assignment below repeats it after a success.
        boolean isMessageSent = sendMessage(room.subject(subject));
        if (isMessageSent) {
            room.subject = subject;
        }
        return isMessageSent;
    }

    public boolean roomsQuerying() {
        // Goes through sendMessage, so its sender and recipient are defaulted the same way as for
        // room stanzas.
        MVRoomsQuerying packet = new MVRoomsQuerying();
        return sendMessage(packet);
    }
}
