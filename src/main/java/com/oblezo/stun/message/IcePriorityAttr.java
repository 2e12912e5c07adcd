package com.oblezo.stun.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Represents the PRIORITY attribute of the ICE protocol.
 * It is 32 bits long.
 * 
 */
public class IcePriorityAttr
    extends STUNAttribute
{
    static final short SIZE = 4;

    /**
     * Held as a signed int. Priorities above 2^31-1 read as negative but are written back with the
     * same bits.
     */
    int priority;

    /**
     * Constructor used to create the attribute
     * @param priority int
     */
    public IcePriorityAttr(int priority)
    {
        this.length = SIZE;
        this.type = ICE_PRIORITY;

        this.priority = priority;
    }
    
    public int getPriority(){
    	return priority;
    }

    /**
     * This static method is invoked parsing ByteBuffer extracted from DatagramPacket
     * @see STUNAttribute
     * @param bb ByteBuffer
     * @param length int
     * @param type int
     * @return STUNAttribute, IcePriorityAttr
     * @throws STUNParserException
     */
    public static IcePriorityAttr parse(ByteBuffer bb, int length, int type)
        throws STUNParserException
    {
        // Exactly 4 bytes are required, and any other declared length is rejected.
        if (length != SIZE)
           throw new STUNParserException("length must be "+SIZE);

        return new IcePriorityAttr(bb, type);
    }

    protected IcePriorityAttr(ByteBuffer bb, int type)
        throws STUNParserException
    {
        // Guards direct use from subclasses, where the declared length has not been checked.
        if (bb.remaining() < SIZE)
            throw new STUNParserException("length must be "+SIZE+", input length is "+bb.remaining());

        this.type = type;
        this.length = SIZE;
        this.priority = bb.getInt();
    }

    /**
     * @see STUNAttribute
     * @return ByteBuffer
     */
    public ByteBuffer create()
    {
        if (raw == null)
        {
            // Encoded once and cached as 8 bytes: the header plus the priority.
            raw = ByteBuffer.allocate(STUNAttribute.ATTR_HEADER_SIZE + SIZE);
            raw.putShort((short) type).putShort((short) length);
            raw.putInt(priority);
            ((Buffer) raw).flip();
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
        return getAttributeName(type) + " priority=" + priority;
    }

    public boolean equals(Object obj)
    {
        // Equality depends on priority only, not on type.
        return obj != null && obj instanceof IcePriorityAttr && priority == ((IcePriorityAttr)obj).priority;
    }

}
