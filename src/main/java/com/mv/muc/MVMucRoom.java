/*
 * Holds one group's local state (ID, subject and member list) and builds the MVMucMessage for each
 * group action. Every builder tags the message with the action's namespace and copies the current
 * roster into it. Because of that copy, later roster changes do not alter a message that is
 * already built. Only invite, subject and the add and remove methods change the room.
 */
package com.mv.muc;

import java.util.ArrayList;
import java.util.List;

public class MVMucRoom {
    public final String groupId;
    public String subject;
    /**
     * Becomes the caller's own list when the room is built with the three-argument constructor;
     * duplicate entries are not filtered.
     */
    public List<String> roster = new ArrayList<String>();

    public MVMucRoom(String groupId) {
        this.groupId = groupId;
    }

    public MVMucRoom(String groupId, String subject) {
        this.groupId = groupId;
        this.subject = subject;
    }

    public MVMucRoom(String groupId, String subject, List<String> roster) {
        this.groupId = groupId;
        this.subject = subject;
        this.roster = roster;
    }

    /**
     * Sends the old roster as addressees and the contacts as new, then adds the contacts to the
     * room roster. The message keeps the contacts list itself, and toXML appends to the message's
     * copy of the roster, not to this room's list. Example: with roster [a], inviting [b] gives
     * addressee a and new b, and the room roster becomes [a, b].
     */
    public MVMucMessage invite(List<String> contacts) {
        MVMucMessage mvXMPPMessage = new MVMucMessage(groupId, MVMucMessage.INVITE);
        mvXMPPMessage.subject = subject;
        mvXMPPMessage.roster.addAll(roster);
        mvXMPPMessage.newContacts = contacts;
        roster.addAll(contacts);
        return mvXMPPMessage;
    }

    /**
     * Leaves the roster as it is; MVMucManager drops the whole room after a successful send.
     */
    public MVMucMessage leaving() {
        MVMucMessage mvXMPPMessage = new MVMucMessage(groupId, MVMucMessage.LEAVING);
        mvXMPPMessage.subject = subject;
        mvXMPPMessage.roster.addAll(roster);
        return mvXMPPMessage;
    }

    public MVMucMessage message(String txt) {
        MVMucMessage mvXMPPMessage = new MVMucMessage(groupId, MVMucMessage.MESSAGE);
        mvXMPPMessage.subject = subject;
        mvXMPPMessage.roster.addAll(roster);
        mvXMPPMessage.body = txt;
        return mvXMPPMessage;
    }

    public MVMucMessage oob(String link, String desc, String contentId, String accessToken) {
        MVMucMessage mvXMPPMessage = new MVMucMessage(groupId, MVMucMessage.OOB);
        mvXMPPMessage.subject = subject;
        mvXMPPMessage.roster.addAll(roster);
        // The link goes into body, not url.
        mvXMPPMessage.body = link;
        mvXMPPMessage.contentId = contentId;
        mvXMPPMessage.accessToken = accessToken;
        mvXMPPMessage.desc = desc;

        return mvXMPPMessage;


    }

    public MVMucMessage location(String locationName, String latitude, String longitude) {
        MVMucMessage mvXMPPMessage = new MVMucMessage(groupId, MVMucMessage.LOCATION);
        mvXMPPMessage.subject = subject;
        mvXMPPMessage.roster.addAll(roster);
        mvXMPPMessage.name = locationName;
        mvXMPPMessage.latitude = latitude;
        mvXMPPMessage.longitude = longitude;
        return mvXMPPMessage;
    }

    public MVMucMessage icon(String link) {
        MVMucMessage mvXMPPMessage = new MVMucMessage(groupId, MVMucMessage.ICON);
        mvXMPPMessage.subject = subject;
        mvXMPPMessage.roster.addAll(roster);
        mvXMPPMessage.url = link;
        return mvXMPPMessage;
    }

    public MVMucMessage subject(String subject) {
        // The room subject changes before the stanza exists, so it stays changed whether or not
        // the send succeeds.
        this.subject = subject;

        MVMucMessage mvXMPPMessage = new MVMucMessage(groupId, MVMucMessage.SUBJECT);
        mvXMPPMessage.subject = subject;
        mvXMPPMessage.roster.addAll(roster);
        return mvXMPPMessage;
    }

    public void addContactToRoster(String contact) {
        roster.add(contact);
    }

    /**
     * Removes only the first equal entry, as List.remove(Object) does; a contact that is not in
     * the list is ignored.
     */
    public void removeContactToRoster(String contact) {
        roster.remove(contact);
    }
}
