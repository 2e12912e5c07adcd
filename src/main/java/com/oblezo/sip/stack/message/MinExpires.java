/*
 * Models the Min-Expires header as a long number of seconds, which is -1 until set. The long
 * constructor and setMinExpires accept only unsigned 32-bit values. parse reads the trimmed
 * remainder as a long and locks the header. generateBody writes the number back in decimal.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class MinExpires extends SipHeader
{
    long seconds=-1;

    public MinExpires()
    {
        super("Min-Expires");
    }

    public MinExpires(long seconds) throws SipException
    {
        super("Min-Expires");
        // The mask keeps only bits above bit 31, so any such bit fails, including the sign bit of
        // negatives. 4294967295 passes, while 4294967296 and -1 are rejected.
        if ((~0xffffffffL & seconds) != 0) {
            throw new SipException("Min-Expires must be in range 0..(2**32)-1, not:"+seconds);
        }
        this.seconds = seconds;
        lock();
    }

    public MinExpires(String value)
    throws SipException
    {
        super("Min-Expires");
        parse(this, new ParseState(value));
        readOnly=false;
    }
    
    public boolean equals(Object obj)
    {
        boolean ret = false;
        if (obj instanceof MinExpires) {
            MinExpires me = (MinExpires)obj;
            ret = seconds == me.seconds;
        }
        return ret;
    }

    public int hashCode() {
        // The cast keeps the low 32 bits, so equal values always hash alike.
        return (int)seconds;
    }
    
    public Object clone() {
        return (MinExpires)super.clone();
    }
    
    public long getMinExpires()
    {
        return seconds;
    }
    
    public void setMinExpires(long seconds)
    throws SipException
    {
        // change() runs before the range check, so a locked header throws before the value is even
        // examined.
        change();
        
        if ((~0xffffffffL & seconds) != 0) {
            throw new SipException("Min-Expires must be in range 0..(2**32)-1, not:"+seconds);
        }
        this.seconds = seconds;
    }
    
    static public MinExpires parse(SipHeader h) 
    throws SipException
    {
        return parse(new ParseState(h.getBody()));
    }
    
    static public MinExpires parse(String s) 
    throws SipException
    {
        return parse(new ParseState(s));
    }
    
    static public MinExpires parse(ParseState value) 
    throws SipException
    {
        return parse(new MinExpires(), value);
    }

    static public MinExpires parse(MinExpires header, ParseState value)
    throws SipException
    {
        value.skipHeader("Min-Expires");
        value.skipSpaces();
        final String stringSeconds = value.substring(value.pos);
        try {
            header.seconds = Long.parseLong(stringSeconds.trim());
        }
        catch(Throwable t) {
            throw new SipException("Wrong Min-Expires body: "+stringSeconds);
        }
        header.lock();
        return header;
    }
    
    public String generateBody()
    {
        return Long.toString(seconds);
    }
}
