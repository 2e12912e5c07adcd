/*
 * Collects MVMucIQ group entries, in the order they are added, inside one IQ packet; like MVMucIQ,
 * it returns null for its child XML.
 */
package com.mv.muc;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;

public class MVMucIQHolder extends IQ {
    public List<MVMucIQ> mucs = new ArrayList<MVMucIQ>();

    public void addToList(MVMucIQ mvMucIQ) {
        mucs.add(mvMucIQ);
    }

    @Override
    public String getChildElementXML() {
        return null;
    }
}
