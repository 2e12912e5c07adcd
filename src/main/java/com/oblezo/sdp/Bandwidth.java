/*
 * Parses and rebuilds the text of a b= line. scan splits modifier and number at the first colon,
 * trims the number, then runs check, and toString joins the two again. A bandwidth of -1 means
 * unset, and check refuses it.
 */
package com.oblezo.sdp;

/** SDP bandwidth (b= line): bwtype ":" bandwidth in kbit/s (such as AS:64). */
public class Bandwidth implements Cloneable
{
    String modifier;
    long bandwidth = -1;

    public Bandwidth()
    {
    }

    public Bandwidth(String modifier, long bandwidth)
    {
        this.modifier = modifier;
        this.bandwidth = bandwidth;
    }

    public String getModifier()
    {
        return modifier;
    }

    public long getBandwidth()
    {
        return bandwidth;
    }

    /** Parses the text after "b=". */
    public void scan(String s) throws SDPException
    {
        int ix = s.indexOf(':');
        // ix <= 0 rejects both a text with no colon and an empty modifier such as :64.
        if (ix <= 0) throw new SDPException("Bandwidth: wrong format:\n" + s);
        modifier = s.substring(0, ix);
        try {
            // AS: 64 parses as 64; text that is not a number, or is out of long range, becomes
            // SDPException.
            bandwidth = Long.parseLong(s.substring(ix + 1).trim());
        } catch (NumberFormatException e) {
            throw new SDPException("Bandwidth: wrong number in:\n" + s);
        }
        check();
    }

    public void check() throws SDPException
    {
        if (modifier == null || modifier.length() == 0) throw new SDPException("Bandwidth: modifier isn't defined");
        if (bandwidth < 0) throw new SDPException("Bandwidth: bandwidth isn't defined");
    }

    public Object clone()
    {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.getMessage());
        }
    }

    public String toString()
    {
        return modifier + ":" + bandwidth;
    }
}
