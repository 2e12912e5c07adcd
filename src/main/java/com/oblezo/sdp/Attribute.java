/*
 * Holds one SDP attribute as a name and an optional value. scan splits the text after a= at its
 * first colon and runs check on the name, and toString rebuilds the same text. A null value marks
 * a property attribute, which is why hasValue and toString both test value against null.
 */
package com.oblezo.sdp;

/**
 * SDP attribute (a= line): a property attribute "a=name" or a value attribute "a=name:value".
 */
public class Attribute implements Cloneable
{
    protected String name;
    protected String value;

    protected Attribute()
    {
    }

    /** A property attribute such as sendrecv. */
    public Attribute(String flag)
    {
        this.name = flag;
    }

    public Attribute(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public boolean hasValue()
    {
        return getValue() != null;
    }

    /** Parses the text after "a=". */
    public static Attribute scan(String s) throws SDPException
    {
        // Only the first colon splits: rtpmap:0 PCMU/8000 gives name rtpmap and value 0 PCMU/8000,
        // later colons stay in the value, and foo: gives an empty value that is not null, so
        // toString writes foo: again.
        int ix = s.indexOf(':');
        Attribute a = ix == -1 ? new Attribute(s) : new Attribute(s.substring(0, ix), s.substring(ix + 1));
        a.check();
        return a;
    }

    public void check() throws SDPException
    {
        if (name == null || name.length() == 0) throw new SDPException("Attribute: name isn't defined");
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c <= ' ' || c == ':') throw new SDPException("Attribute: wrong name '" + name + "'");
        }
    }

    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    /** Gives the field value without the "a=" prefix. */
    public String toString()
    {
        String v = getValue();
        return v != null ? getName() + ":" + v : getName();
    }
}
