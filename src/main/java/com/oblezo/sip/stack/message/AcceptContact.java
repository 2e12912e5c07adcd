/*
 * Parses, edits and prints the value and feature parameters of one Accept-Contact header, with
 * lock() closing each parse.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Accept-Contact header (RFC 3841): "*" with the feature parameters of the wanted UAs. */
public class AcceptContact extends SipHeaderWithParam
{
    /** always "*" */
    String value;

    public AcceptContact()
    {
        super("Accept-Contact");
    }

    public AcceptContact(String value) throws SipException
    {
        super("Accept-Contact");
        parse(this, new ParseState(value));
        // Undoes the lock set at the end of parse so setters keep working on a header made from
        // text.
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
        int ix = ps.indexFirstOf(DELIMITERS);
        String result = ix == -1 ? ps.substring(ps.pos) : ps.substring(ps.pos, ix);
        // With no delimiter ahead, the whole rest of the text is the value and pos goes to the
        // end.
        ps.pos = ix == -1 ? ps.length() : ix;
        return result.trim();
    }

    static public AcceptContact parse(ParseState ps) throws SipException
    {
        return parse(new AcceptContact(), ps);
    }

    static public AcceptContact parse(AcceptContact header, ParseState ps) throws SipException
    {
        ps.skipHeader("Accept-Contact");
        ps.skipSpaces();
        // An empty body (or the end of a list) gives null.
        if (ps.isEOL()) return null;
        // Nothing here checks for "*": any token is stored, e.g. "*;audio" gives "*" with pos left
        // on the ';' for parseParameters.
        header.value = readValue(ps);
        // Fires when the body starts with ';', as in ";video", because readValue then returns an
        // empty string.
        if (header.value.length() == 0) throw new SipException("BAD Accept-Contact header: " + ps.toDebugString());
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
        if (o instanceof AcceptContact) {
            AcceptContact other = (AcceptContact) o;
            // The value is compared with case while hashCode lowercases it; equal values still
            // hash alike, so the pair stays consistent.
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
