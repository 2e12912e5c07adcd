package com.oblezo.stun.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Represents the USE_CANDIDATE attribute of the ICE protocol.
 * It is only a flag, with no attributes.
 * It is composed by header only: 4 bytes, with length = 0 and value = nothing
 *
 */
public class IceUseCandidateAttr
    extends STUNAttribute
{
    /**
     * The attribute carries no value, so an encoded attribute is just the 4-byte header.
     */
    static final short SIZE = 0;

    /**
     * Constructor used to create the attribute
     */
    public IceUseCandidateAttr()
    {
        this.length = SIZE;
        this.type = ICE_USE_CANDIDATE;
    }
    
    /**
     * This static method is invoked parsing ByteBuffer extracted from DatagramPacket
     * @see STUNAttribute
     * @param bb ByteBuffer
     * @param length int
     * @param type int
     * @return STUNAttribute, IceUseCandidateAttr
     * @throws STUNParserException
     */
    public static IceUseCandidateAttr parse(ByteBuffer bb, int length, int type)
        throws STUNParserException
    {
        // A non-zero declared length is rejected because the flag carries no value.
        if (length != SIZE)
           throw new STUNParserException("length must be "+SIZE);

        return new IceUseCandidateAttr(bb, type);
    }

    protected IceUseCandidateAttr(ByteBuffer bb, int type)
        throws STUNParserException
    {
        // Consumes no bytes from the buffer.
        this.type = type;
        this.length = SIZE;
        // nothing to do
    }

    /**
     * @see STUNAttribute
     * @return ByteBuffer
     */
    public ByteBuffer create()
    {
        if (raw == null)
        {
            raw = ByteBuffer.allocate(STUNAttribute.ATTR_HEADER_SIZE + SIZE);
            raw.putShort((short) type).putShort((short) length);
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
        return getAttributeName(type);
    }

    public boolean equals(Object obj)
    {
        // All instances are equal, since they carry no data.
        return obj != null && obj instanceof IceUseCandidateAttr;
    }

}
