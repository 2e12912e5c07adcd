/*
 * Represents a Path header holding one name-address plus parameters, with address parsing
 * delegated to the inherited parseAddress. Every constructor leaves the display name as "" rather
 * than null, including the one that parses a string.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class Path extends SipAddress
{
    public Path()
    {
        super("Path");
    }

    /**
     * Construct Path from the String.
     * @param value the String to parse.
     * @throws SipException
     */
    public Path(String value) throws SipException
    {
        super("Path");
        // The string parse locks the header, and readOnly is then cleared so that a header built
        // from text stays editable.
        parse(this, new ParseState(value));
        this.readOnly = false;
        if(nameAddress.getDisplayName() == null)
            nameAddress.setDisplayName("");
    }

    public Path(SipURL address) throws SipException
    {
        super("Path");
        nameAddress = new NameAddress("", address);
    }

    public Path(String displayName, SipURL address) throws SipException
    {
        super("Path");
        if( displayName == null )
            displayName = "";
        nameAddress = new NameAddress(displayName, address);
    }

    public Path(NameAddress nameAddress)
    {
        super("Path");
        if( nameAddress.getDisplayName() == null )
            this.nameAddress = new NameAddress("", nameAddress.getAddress());
        else
            this.nameAddress = nameAddress;

    }

    public boolean equals(Object path)
    {
        boolean res = false;
        if ( path instanceof Path )
        {
            Path by = (Path)path;
            // Equal only when both the name-address and the parameters match; parameter comparison
            // is inherited.
            res = nameAddress.equals(by.nameAddress) && areParametersEquals(by);
        }
        return res;
    }

    public int hashCode()
    {
        int result = super.hashCode();
        result = result*29+(nameAddress != null ? nameAddress.hashCode() : 0);
        return result;
    }


    public Object clone()
    {
        // nameAddress is cloned separately so that changing the copy's address leaves the original
        // untouched.
        Path contact = (Path)super.clone();
        contact.nameAddress = (NameAddress)nameAddress.clone();
        return contact;
    }

    static public Path parse(ParseState ps) throws SipException
    {
        return parse(new Path(), ps);
    }

    static public Path parse(Path path, ParseState ps) throws SipException
    {
        // The header name is optional here. skipHeader restores pos when the name is absent, so
        // both "Path: <...>" and a bare "<...>" parse.
        ps.skipHeader("Path");
        path = (Path)parseAddress(path, ps);
        path.lock();
        return path;
    }

}
