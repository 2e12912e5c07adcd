/*
 * Models a Content-Disposition header as a disposition type token followed by parameters from
 * SipHeaderWithParam. parse reads the type with readValue, rejects an empty one, passes the rest
 * to parseParameters and locks the header; generateBody writes the type and parameters back. The
 * String constructor parses into itself and clears readOnly so the setter still works. Comparison
 * and hashing both ignore the case of the type.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/** Content-Disposition header: how the body is to be read (session, render, icon...). */
public class ContentDisposition extends SipHeaderWithParam
{
    /** disposition type */
    String dispositionType;

    public ContentDisposition()
    {
        super("Content-Disposition");
    }

    public ContentDisposition(String value) throws SipException
    {
        super("Content-Disposition");
        parse(this, new ParseState(value));
        readOnly = false;
    }

    public String getDispositionType()
    {
        return dispositionType;
    }

    public void setDispositionType(String dispositionType) throws SipException
    {
        change();
        this.dispositionType = dispositionType;
    }

    /** Reads a token value up to ';', ',' or white space. */
    static String readValue(ParseState ps)
    {
        // With "session;handling=required" the type is "session", and pos stops on ';' so
        // parseParameters starts there.
        int ix = ps.indexFirstOf(DELIMITERS);
        String result = ix == -1 ? ps.substring(ps.pos) : ps.substring(ps.pos, ix);
        // With no delimiter the whole rest is the type, and pos moves to the end so no parameters
        // remain.
        ps.pos = ix == -1 ? ps.length() : ix;
        return result.trim();
    }

    static public ContentDisposition parse(ParseState ps) throws SipException
    {
        return parse(new ContentDisposition(), ps);
    }

    static public ContentDisposition parse(ContentDisposition header, ParseState ps) throws SipException
    {
        ps.skipHeader("Content-Disposition");
        ps.skipSpaces();
        // An empty body (or the end of a list) gives null.
        if (ps.isEOL()) return null;
        header.dispositionType = readValue(ps);
        // A body that begins with a delimiter, such as ";handling=optional", yields an empty type
        // and is rejected.
        if (header.dispositionType.length() == 0) throw new SipException("BAD Content-Disposition header: " + ps.toDebugString());
        header.parseParameters(ps, false);
        ps.skipSpaces();
        header.lock();
        return header;
    }

    public String generateBody()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(dispositionType);
        writeParameters(sb);
        return sb.toString();
    }

    public boolean equals(Object o)
    {
        if (o instanceof ContentDisposition) {
            ContentDisposition other = (ContentDisposition) o;
            // The type is compared ignoring case, and hashCode lowercases it, so "Session" and
            // "session" give the same hash.
            return (dispositionType != null ? dispositionType.equalsIgnoreCase(other.dispositionType) : other.dispositionType == null)
                && areParametersEquals(other);
        }
        return false;
    }

    public int hashCode()
    {
        return super.hashCode() * 29 + (dispositionType != null ? dispositionType.toLowerCase().hashCode() : 0);
    }
}
