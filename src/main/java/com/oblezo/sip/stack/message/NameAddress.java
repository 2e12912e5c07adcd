/*
 * Holds the display name and SipURL of one address, and parses, prints and guards it against
 * edits. parse reads from the ParseState position and leaves pos just past the address, on ';',
 * ',' or after '>', so the caller can go on to header parameters. body caches generateBody's text.
 * change() clears that cache and throws once lock() has set readOnly, and unlock() clears both.
 * clone yields an unlocked copy with its own SipURL.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * class for "name-addr" (example: Joe User &lt;sip:user@sip.example>).
 * It can store also "addr-spec" (example: sip:user@sip.example),
 * but it's a minor disadvantage to store it as name-addr.
 */

public class NameAddress implements Cloneable {
    /**
     * Lazily filled by getBody; null means it must be regenerated.
     */
    String body;
    boolean readOnly;
    SipURL address;
    String displayName;


    public NameAddress()
    {
    }

    public NameAddress(SipURL address)
    {
        this.address = address;
    }

    public NameAddress(String displayName, SipURL address)
    {
        this.displayName = displayName;
        this.address = address;
    }

    public NameAddress(String addr) throws SipException {
        parse(this,new ParseState(addr));
    }


    public Object clone()
    {
        try {
            final NameAddress clone = (NameAddress)super.clone();
            // Only the address is copied deeply; display name strings are immutable, so they can
            // be shared. The cache is dropped and the lock is cleared.
            clone.address=(SipURL)address.clone();
            clone.body=null;
            clone.readOnly=false;
            clone.displayName=displayName;
            return clone;
        }
        catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so this branch cannot be reached.
            throw new InternalError(e.getMessage());
        }
    }

    public boolean equals(Object obj)
    {
        boolean ret=false;
        if (obj instanceof NameAddress) {
            NameAddress na=(NameAddress)obj;
            // Both address and display name must match, and a null name matches only null. So ""
            // differs from null, and "\"Bob\"" differs from "Bob".
            if (address.equals(na.address)) {
                ret = displayName != null ? displayName.equals(na.displayName) : na.displayName==null;
            }
        }
        return ret;
    }

    public int hashCode() {
        int hash = (displayName != null) ? displayName.hashCode() : 0;
        hash = hash * 29 + (address != null ? address.hashCode() : 0);
        return hash;
    }

    public String getDisplayNameWithoutQuotes() {
        final String ret;
        final String dn = displayName;
        // Strips one pair of enclosing quotes: "\"Joe\"" becomes "Joe". A lone quote (length 1)
        // and null are returned as they are.
        if (dn!=null && dn.length()>1 && dn.startsWith("\"") && dn.endsWith("\"")) {
            ret = dn.substring(1, dn.length()-1);
        }
        else ret = dn;
        return ret;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    throws SipException
    {
        change();
        this.displayName=displayName;
    }

    public void removeDisplayName()
    throws SipException
    {
        change();
        this.displayName=null;
    }

    public SipURL getAddress()
    {
        return address;
    }

    public void setAddress(SipURL address)
    throws SipException
    {
        change();
        this.address = address;
    }

    public static NameAddress parse(String value) throws SipException
    {
        return parse(new ParseState(value));
    }

    public static NameAddress parse(ParseState value) throws SipException
    {
        return parse(new NameAddress(), value);
    }

    public static NameAddress parse(NameAddress na, ParseState value)
    throws SipException
    {
        value.skipSpaces();

        int ixLT = value.indexOf('<');
        // With no '<' the text is a bare addr-spec, and its end is found by ';' or ','.
        if (ixLT == -1) {
            //Address is "as is" or short form
            int ixAt = value.indexOf('@');
            // The ';' search starts at '@', so a ';' inside the user part does not end the
            // address. Without '@' it starts at pos.
            if (ixAt==-1) ixAt=value.pos;
            int ixSemicolon = value.indexOf(';',ixAt);
            if (ixSemicolon == -1) {
                final int ixComma = value.indexOf(',');
                if (ixComma==-1) {
                    na.address = new SipURL(value.substring(value.pos).trim());
                    value.pos = value.length();
                }
                else {
                    na.address = new SipURL(value.substring(value.pos,ixComma).trim());
                    value.pos = ixComma;
                }
            }
            else {
                // For example, "sip:bob@h;tag=1" yields address "sip:bob@h" with pos left on ';',
                // so everything after the host becomes header parameters.
                na.address = new SipURL(value.substring(value.pos,ixSemicolon).trim());
                value.pos = ixSemicolon;
            }
        }
        else {
            // The text before '<' becomes the display name even when empty: "<sip:a@h>" gives ""
            // rather than null, which keeps the brackets when the address is written back.
            String displayName = value.substring(value.pos,ixLT).trim();
            if (!checkDisplayName(displayName)) {
                throw new SipException("Illegal Display-Name: "+displayName);
            }
            na.displayName = displayName;

            int ixGT = value.indexOf('>');
            if (ixGT==-1) {
                throw new SipException("BAD address: "+value.toString()+" - '>' expected.");
            }
            na.address = new SipURL(value.substring(ixLT+1,ixGT).trim());
            // pos moves past '>', leaving any header parameters for the caller.
            value.pos = ixGT+1;
        }
        return na;
    }

    /**
     * A string that starts and ends with a quote is accepted with no check of its inside.
     * Otherwise only letters, digits, space, tab and the listed marks are allowed, so an empty
     * string passes and "a<b" fails.
     */
    private static boolean checkDisplayName(String s) {
        boolean ret = true;
        if (s.startsWith("\"") && s.endsWith("\"")) {
            //quoted string
        }
        else {
            final int sz = s.length();
            // continue inside the switch moves to the next character; the labeled break ends the
            // scan at the first illegal one.
            main:{
                for (int ix=0; ix<sz; ix++) {
                    final char ch = s.charAt(ix);
                    switch(ch) {
                    case ' ':
                    case '\t':
                    case '!':
                    case '%':
                    case '*':
                    case '`':
                    case '\'':
                    case '_':
                    case '+':
                    case '-':
                    case '.':
                    case '~':
                        continue;
                    }
                    if (!Character.isLetterOrDigit(ch)) {
                        ret = false;
                        break main;
                    }
                }
            }
        }
        return ret;
    }


    public String getBody()
    {
        if (body == null) {
            // Generated once, then reused until change() or unlock() clears it.
            body = generateBody();
        }
        return body;
    }

    public String toString()
    {
        // Bypasses the cache and always regenerates.
        return generateBody();
    }

    public String generateBody()
    {
        final String addressBody = address.generateBody();
        boolean useBraces=false;
        // Brackets are used whenever a display name is set, even an empty one, or the address
        // holds ';', ',' or '?', which would otherwise read as header syntax. For example,
        // sip:a@h;transport=udp becomes "<sip:a@h;transport=udp>".
        if (displayName!=null || addressBody.indexOf(';')!=-1 || addressBody.indexOf(',')!=-1
            || addressBody.indexOf('?')!=-1) {
                useBraces=true;
        }
        final StringBuilder sb = new StringBuilder();
        // An empty name adds no text and no space, but the brackets chosen above still apply.
        if (displayName!=null && displayName.length()>0) {
            sb.append(displayName).append(' ');
        }
        if (useBraces) sb.append('<');
        sb.append(addressBody);
        if (useBraces) sb.append('>');
        return sb.toString();
    }

    void change()
    throws SipException
    {
        if (readOnly) {
            // A locked instance must be cloned before editing; clearing body afterwards keeps the
            // cache in step with the fields.
            throw new SipException("The NameAddress can't be changed, make clone and change it");
        }
        body = null;
    }

    void lock()
    {
        readOnly= true;
    }

    /**
     * Unlike lock(), this is public, and it also drops the cached text.
     */
    public void unlock()
    {
        readOnly= false;
        body = null;
    }

}
