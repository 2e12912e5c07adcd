/*
 * Models the Min-SE header: a long number of seconds followed by optional parameters. parse splits
 * the body at the first semicolon and reads the number before it. It then lets the inherited
 * parseParameters read the rest, starting with the position on that semicolon. generateBody writes
 * the number and then the parameters, and equals requires both the seconds and the parameters to
 * match.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

public class MinSE extends SipHeaderWithParam
{
    long seconds=-1;
    
    public MinSE()
    {
        super("Min-SE");
    }
    
    public MinSE(long seconds)
    {
        super("Min-SE");
        this.seconds=seconds;
        lock();
    }
    
    public MinSE(String value)
    throws SipException
    {
        super("Min-SE");
        parse(this, new ParseState(value));
        readOnly=false;
    }

    public boolean equals(Object obj)
    {
        if (!(obj instanceof MinSE ))  {
            return false;
        }
        MinSE ms = (MinSE)obj;
        boolean bool = (seconds == ms.seconds);
        return bool ? areParametersEquals(ms) : false;
    }
    
    public int hashCode() {
        int hash = super.hashCode();
        // The cast truncates seconds to its low 32 bits before mixing it into the inherited hash.
        hash = hash * 29 + (int)seconds;
        return hash;
    }
        
    /**
     * The int argument is widened into the long field.
     */
    public void setMinSE(int seconds)
    throws SipException
    {
        change();
        this.seconds = seconds;
    }
    
    public long getMinSE()
    {
        return seconds;
    }
    
    static public MinSE parse(SipHeader h)
    throws SipException
    {
        return parse(new ParseState(h.getBody()));
    }
    
    static public MinSE parse(String s)
    throws SipException
    {
        return parse(new ParseState(s));
    }
    
    static public MinSE parse(ParseState value)
    throws SipException
    {
        return parse(new MinSE(), value);
    }
    
    static public MinSE parse(MinSE mse, ParseState value)
    throws SipException
    {
        value.skipHeader("Min-SE");
        value.skipSpaces();
        
        String stringSeconds;
        // For example, "90;foo=1" gives "90" with pos left on ';'. Plain "90" takes the whole rest
        // and moves pos to the end, so no parameters are read.
        final int ixSemicolon = value.indexOf(';');
        if (ixSemicolon != -1) {
            stringSeconds = value.substring(value.pos,ixSemicolon).trim();
            value.pos = ixSemicolon;
        }
        else {
            stringSeconds = value.substring(value.pos);
            value.pos = value.length();
        }
        try {
            mse.seconds = Long.parseLong(stringSeconds.trim());
        }
        catch(Throwable t) {
            // The message uses the parse state's debug text rather than the number fragment.
            throw new SipException("Wrong Min-SE body: "+value.toDebugString());
        }
        // The flag is false because pos sits on the semicolon itself, not after it.
        mse.parseParameters(value, /*firstSemicolonPassed=*/false);
        mse.lock();
        return mse;
    }
    
    public String generateBody()
    {
        StringBuilder sb = new StringBuilder();
        sb.append(seconds);
        writeParameters(sb);
        return sb.toString();
    }
}
