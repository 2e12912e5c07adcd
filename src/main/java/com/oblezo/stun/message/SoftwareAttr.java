package com.oblezo.stun.message;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Represents a raw attribute defined in the STUN RFC as:
 * "This attribute is used by agents to identify the 
   software they are running."
 * 
 * A SoftwareAttr has, like any other STUNAttribute, a type and a length.
 * It also has a UTF-8 encoded value
 */
public class SoftwareAttr extends STUNAttribute
{
    byte[] bSoftware;
    String software;

    /**
     * Constructor used to create and append to an outgoing DatagramPacket
     * @param software
     * @throws UnsupportedEncodingException
     */
    public SoftwareAttr(String software)
        throws UnsupportedEncodingException
    {
        if (software == null)
            throw new IllegalArgumentException("name cannot be null");
        // The limit counts chars, not encoded bytes, so the UTF-8 value may exceed 128 bytes.
        if (software.length() > 128)
            throw new IllegalArgumentException("name is too long (>128)");

        this.software = software;
        this.bSoftware = software.getBytes("UTF-8");
        // The UTF-8 byte count, without padding.
        this.length = bSoftware.length;
        this.type = SOFTWARE;
    }

    public String getSoftware()
    {
        return software;
    }

    /**
     * This static method is invoked parsing ByteBuffer extracted from DatagramPacket
     * @see STUNAttribute
     * @param bb ByteBuffer
     * @param length int
     * @return STUNAttribute
     * @throws STUNParserException
     */
    public static SoftwareAttr parse(ByteBuffer bb, int length, int type)
        throws STUNParserException
    {
        // The type argument is not used, and the 128-character limit is not applied when parsing.
        return new SoftwareAttr(bb, length);
    }

    protected SoftwareAttr(ByteBuffer bb, int length)
        throws STUNParserException
    {
        if (bb.remaining() < length)
            throw new STUNParserException("length must be "+length+", input is "+bb.remaining());

        this.type = SOFTWARE;
        this.length = length;
        bSoftware = new byte[length];
        bb.get(bSoftware);
        
        try
        {
            software = new String(bSoftware, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new STUNParserException("cannot convert software to string");
        }

        // Skips padding up to the next multiple of 4, so a 5-byte value skips 3 bytes. Missing
        // padding throws BufferUnderflowException, not STUNParserException.
        if (length % 4 != 0)
        {
            int p = length % 4;
            p = 4 - p;
            while (p > 0)
            {
                bb.get();
                p--;
            }
        }
    }


    /**
     * @see STUNAttribute
     * @return ByteBuffer
     */
    public ByteBuffer create()
    {
        if (raw == null)
        {
            // A 5-byte name gives 3 padding bytes and a 12-byte attribute.
            int padding = (length % 4 == 0) ? 0 : 4 - (length % 4);
            raw = ByteBuffer.allocate(ATTR_HEADER_SIZE+length+padding);
            raw.putShort((short) type).putShort((short) length);

            raw.put(bSoftware);
            while (padding-- > 0)
                raw.put((byte)0);
        }
        ((Buffer) raw).rewind();
        return raw;
    }

    public byte[] getValue()
    {
        if (raw == null)
            create();
        return raw.array();
    }

    public String toString()
    {
        return getAttributeName(type) + " " + software;
    }

    public boolean equals(Object obj)
    {
        boolean ret = false;

        // Compares the decoded strings, and two attributes with null strings are equal.
        if (obj != null && obj instanceof SoftwareAttr)
        {
            String name2 = ((SoftwareAttr) obj).software;
            
            if (software != null)
            {
                ret = software.equals(name2);
            }
            else if (name2 == null)
            {
                ret = true;
            }
        }

        return ret;
    }

}
