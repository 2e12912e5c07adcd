/*
 * Models the Subscription-State header as a substate word plus parameters kept by the parent
 * class. Parsing fills the value and the parameters, then locks the header, and setters call
 * change first. generateBody writes the value followed by the parameters. Two headers are equal
 * when their values match ignoring case and their parameters are equal, and hashCode lowercases
 * the value so it agrees with equals.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Subscription-State header (RFC 6665): active, pending or terminated, with expires/reason/retry-after parameters. */
public class SubscriptionState extends SipHeaderWithParam
{
    /** substate value */
    String value;

    public SubscriptionState()
    {
        super("Subscription-State");
    }

    public SubscriptionState(String value) throws SipException
    {
        super("Subscription-State");
        // Parses the text into this same object, which leaves it locked.
        parse(this, new ParseState(value));
        // Undoes the lock that parse set, so a header built from a string can still be edited.
        readOnly = false;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value) throws SipException
    {
        change();
        this.value = value;
    }

    /** Returns the expires parameter, or -1 if there is none. */
    public int getExpires()
    {
        // A value that is not a number also gives -1, so "expires=abc" reads the same as a missing
        // parameter.
        String s = getParameter("expires");
        try {
            return s != null ? Integer.parseInt(s) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void setExpires(int expires) throws SipException
    {
        setParameter("expires", Integer.toString(expires));
    }

    public String getReason()
    {
        return getParameter("reason");
    }

    public void setReason(String reason) throws SipException
    {
        setParameter("reason", reason);
    }

    /** Reads a token value up to ';', ',' or white space. */
    static String readValue(ParseState ps)
    {
        int ix = ps.indexFirstOf(DELIMITERS);
        // With no delimiter left, the whole rest of the text is the value.
        String result = ix == -1 ? ps.substring(ps.pos) : ps.substring(ps.pos, ix);
        // Leaves pos on the delimiter, so parseParameters starts at the ';' that opens the
        // parameters.
        ps.pos = ix == -1 ? ps.length() : ix;
        return result.trim();
    }

    static public SubscriptionState parse(ParseState ps) throws SipException
    {
        return parse(new SubscriptionState(), ps);
    }

    static public SubscriptionState parse(SubscriptionState header, ParseState ps) throws SipException
    {
        ps.skipHeader("Subscription-State");
        ps.skipSpaces();
        // An empty body (or the end of a list) gives null.
        if (ps.isEOL()) return null;
        header.value = readValue(ps);
        // A body such as ";expires=60" trims to an empty value and is rejected here.
        if (header.value.length() == 0) throw new SipException("BAD Subscription-State header: " + ps.toDebugString());
        header.parseParameters(ps, false);
        ps.skipSpaces();
        header.lock();
        return header;
    }

    public String generateBody()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(value);
        writeParameters(sb);
        return sb.toString();
    }

    public boolean equals(Object o)
    {
        if (o instanceof SubscriptionState) {
            SubscriptionState other = (SubscriptionState) o;
            // The value comparison ignores case, so "Active" equals "active"; two null values also
            // count as equal.
            return (value != null ? value.equalsIgnoreCase(other.value) : other.value == null)
                && areParametersEquals(other);
        }
        return false;
    }

    public int hashCode()
    {
        // Lowercasing gives headers that differ only in case the same hash, as equals requires.
        return super.hashCode() * 29 + (value != null ? value.toLowerCase().hashCode() : 0);
    }
}
