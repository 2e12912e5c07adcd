/*
 * Models the In-Reply-To header as a single Call-ID string. parse reads the text up to the first
 * comma and leaves the position on that comma, so a caller can continue with later values.
 * generateBody returns the stored Call-ID unchanged.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class InReplyTo extends SipHeader  {
    String callId;
    
    public InReplyTo()
    {
        super("In-Reply-To");
    }
    
    public InReplyTo(String value)
    throws SipException
    {
        super("In-Reply-To");
        parse(this, new ParseState(value));
        readOnly=false;
    }
    
    static public InReplyTo parse(ParseState value)
    throws SipException
    {
        return parse(new InReplyTo(), value);
    }
    
    static public InReplyTo parse(InReplyTo h, ParseState value)
    throws SipException
    {
        value.skipHeader("In-Reply-To");
        value.skipSpaces();
        // An empty body yields null rather than a header; the String constructor ignores the
        // return value, so callId then stays null.
        if (value.isEOL()) return null;  //missing
        // For example, "abc@h1, def@h2" stores "abc@h1" and leaves pos on the comma; without a
        // comma the whole rest is taken and pos moves to the end.
        final int ix = value.indexOf(',');
        if (ix == -1) {
            h.callId = value.substring(value.pos).trim();
            value.pos = value.length();
        }
        else {
            h.callId = value.substring(value.pos,ix).trim();
            value.pos = ix;
        }
        h.lock();
        return h;
    }
    
    public String generateBody()
    {
        return callId;
    }
    
    public boolean equals(Object obj)
    {
        if (!(obj instanceof InReplyTo)) {
            return false;
        }
        InReplyTo o = (InReplyTo)obj;
        return callId.equals(o.callId);
    }

    public int hashCode() {
        return (callId != null) ? callId.hashCode() : 0;
    }
        
    public String getCallId()
    {
        return callId;
    }
    
    public void setCallId(String callId)
    throws SipException
    {
        change();
        this.callId = callId;
    }
}
