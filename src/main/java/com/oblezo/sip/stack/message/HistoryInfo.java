/*
 * Models one History-Info entry: a name-address, an "index" parameter, and a Reason carried as a
 * "reason" header inside the SIP URI rather than as a header parameter. The constructors that take
 * a value, and setNameAddress, replace a null display name with an empty one. Because
 * NameAddress.generateBody brackets the URI whenever a display name is non-null, this keeps the
 * entry's URI in angle brackets. Unlike the other address headers here, the static parse does not
 * lock its result. main parses a sample value and prints its parts for manual checking.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class HistoryInfo extends SipAddress {

    public HistoryInfo() {
        super("History-Info");
    }

    public HistoryInfo(String value) throws SipException {
        super("History-Info");
        parse(this, new ParseState(value));
        readOnly = false;
        // An empty display name writes no text but still forces brackets: with sip:a@h the body
        // becomes "<sip:a@h>" instead of "sip:a@h".
        if (nameAddress.getDisplayName()==null) {
            nameAddress.setDisplayName("");
        }
    }

    public HistoryInfo(SipURL address) throws SipException {
        super("History-Info");
        nameAddress = new NameAddress("", address);
    }

    public HistoryInfo(String displayName, SipURL address) throws SipException {
        super("History-Info");
        // A null display name is stored as "" for the same bracket reason.
        final String s = displayName == null ? "" : displayName;
        nameAddress = new NameAddress(s, address);
    }

    public HistoryInfo(NameAddress na) {
        super("History-Info");
        // A null display name is not set on the caller's object; a new NameAddress with "" and the
        // same SipURL is built instead.
        nameAddress = na.getDisplayName()==null
            ? new NameAddress("", na.getAddress())
            : na;
    }

    public HistoryInfo(HistoryInfo hInfo) {
        super("History-Info");
        nameAddress = (NameAddress) hInfo.getNameAddress().clone();
        parameters = hInfo.getParametersClone();
    }

    /**
     * Returns the value of "index" parameter
     *
     * @return String
     */
    public String getIndex() {
        return getParameter("index");
    }

    public void setIndex(String index) throws SipException {
        setParameter("index", index);
    }

    public Reason getReason() throws SipException {
        // Builds a new Reason from the URI header on each call, and returns null when the URI has
        // no "reason" header.
        return nameAddress.getAddress().hasHeader("reason")
                ? new Reason(nameAddress.getAddress().getHeader("reason"))
                : null;
    }

    public void setReason(Reason r) throws SipException {
        // Stores the Reason's body text as a URI header, so it travels inside the angle brackets.
        nameAddress.getAddress().setHeader("reason", r.getBody());
    }

    @Override
    public void setNameAddress(NameAddress na) throws SipException {
        change();
        // This edits the caller's NameAddress in place, and it throws from NameAddress.change if
        // that object is locked.
        if (na.getDisplayName()==null) {
            na.setDisplayName("");
        }
        this.nameAddress = na;
    }

    static public HistoryInfo parse(ParseState value) throws SipException {
        return parse(new HistoryInfo(), value);
    }

    static public HistoryInfo parse(HistoryInfo hInfo, ParseState value)
            throws SipException {
        // Only the full header name is accepted; no compact form is skipped.
        value.skipHeader("History-Info");
        hInfo = (HistoryInfo) SipAddress.parseAddress(hInfo, value);
        return hInfo;
    }

    public static void main(String[] arg) {
        try {
            HistoryInfo hi = new HistoryInfo(
                    "<sip:UserA@ims.example.com?Reason=SIP%3Bcause%3D302>;index=1;foo=bar");
            System.err.println("SIP-URI: " + hi.getNameAddress().getAddress());

            Reason reason = new Reason(hi.getNameAddress().getAddress().getHeader("Reason"));
            System.err.println("Reason Header: " + reason);
            System.err.println("Reason Protocol: " + reason.getProtocol());
            System.err.println("Reason Cause: " + reason.getCause());

            System.err.println("Reason Header: " + hi.getNameAddress().getAddress().getHeader("Privacy"));

            System.err.println("Index: " + hi.getIndex());
        } catch (SipException e) {
            e.printStackTrace();
        }
    }
}
