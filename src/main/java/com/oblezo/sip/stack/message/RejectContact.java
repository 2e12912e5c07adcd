/*
 * Holds a Reject-Contact value as a bare token followed by feature parameters. parse reads the
 * token up to the first delimiter, then the ';' parameters, and locks the header; generateBody
 * writes the same two parts back in that order, and equals compares both.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Reject-Contact header (RFC 3841): "*" with the feature parameters of the UAs to avoid. */
public class RejectContact extends SipHeaderWithParam
{
    /** always "*" */
    String value;

    public RejectContact()
    {
        super("Reject-Contact");
    }

    public RejectContact(String value) throws SipException
    {
        super("Reject-Contact");
        parse(this, new ParseState(value));
        // Clears the lock parse set, so a header built from text can be edited.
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

    /** Reads a token value up to ';', ',' or white space. */
    static String readValue(ParseState ps)
    {
        // DELIMITERS is inherited; for "*;audio" ix is the ';', giving "*" and leaving pos on that
        // ';' for parseParameters.
        int ix = ps.indexFirstOf(DELIMITERS);
        String result = ix == -1 ? ps.substring(ps.pos) : ps.substring(ps.pos, ix);
        // With no delimiter the value runs to the end and pos moves there.
        ps.pos = ix == -1 ? ps.length() : ix;
        return result.trim();
    }

    static public RejectContact parse(ParseState ps) throws SipException
    {
        return parse(new RejectContact(), ps);
    }

    static public RejectContact parse(RejectContact header, ParseState ps) throws SipException
    {
        ps.skipHeader("Reject-Contact");
        ps.skipSpaces();
        // An empty body (or the end of a list) gives null.
        if (ps.isEOL()) return null;
        header.value = readValue(ps);
        // A body that starts with a delimiter, as ";audio", reads an empty value and is rejected.
        if (header.value.length() == 0) throw new SipException("BAD Reject-Contact header: " + ps.toDebugString());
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
        if (o instanceof RejectContact) {
            RejectContact other = (RejectContact) o;
            return (value != null ? value.equals(other.value) : other.value == null)
                && areParametersEquals(other);
        }
        return false;
    }

    public int hashCode()
    {
        return super.hashCode() * 29 + (value != null ? value.toLowerCase().hashCode() : 0);
    }
}
