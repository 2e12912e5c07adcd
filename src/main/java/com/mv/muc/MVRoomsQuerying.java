/*
 * Builds the GET IQ that asks for the user's mcast rooms; its query element carries NAMESPACE, the
 * same key under which MVMucProvider registers the parser for the answer.
 */
package com.mv.muc;

import org.jivesoftware.smack.packet.IQ;

/**
 * Asks the mcast service for the rooms the user belongs to. The service answers with an IQ result
 * that holds one &lt;x-mcast groupId subject&gt; element per room with its member addresses (read
 * into an MVMucIQHolder).
 */
public class MVRoomsQuerying extends IQ {

    public static final String NAMESPACE = "urn:ixlator:xmpp:mcast:rooms";

    public MVRoomsQuerying() {
        setType(IQ.Type.GET);
    }

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"" + NAMESPACE + "\"/>";
    }
}
