/*
 * Carries one group's ID, subject, contact JIDs and icon URI as an IQ packet; getChildElementXML
 * returns null, so it writes no XML.
 */
package com.mv.muc;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class MVMucIQ extends IQ {
    public String groupId;
    public String subject;
    public List<String> contacts = new ArrayList<String>();
    public String iconUri;

    @Override
    public String getChildElementXML() {
        return null;
    }

    public void addToContacts(String jid) {
        contacts.add(jid);
    }
}
