package com.oblezo.stun.message;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * AddressAttr represents a not XOR mapped address attribute, extracted or appended to a STUN (or TURN) message
 * <pre>
 *
 * 0                   1                   2                   3
 * 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |0 0 0 0 0 0 0 0|    Family     |           Port                |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |                                                              |
 * |                 Address (32 bits)                            |
 * |                                                              |
 * +--------------------------------------------------------------+
 *
 *           Family: always 0x01 (IPv4).
 *           Port: This STUN attribute contains a UDP port.
 *           Address: Contains an IPv4 address. It
 represents an MAPPED_ADDRESS, RESPONSE_ADDRESS, SOURCE_ADDRESS, CHANGE_ADDRESS
 or REFLECTED_FROM STUN attribute.

 * </pre>
 */

public class AddressAttr
    extends STUNAttribute
{

    /**
     * Value size in bytes: one reserved zero byte, one family byte, two port bytes and four IPv4
     * bytes, so 8. With the 4-byte header, an encoded attribute is 12 bytes.
     */
    protected static final int ADDR_SIZE = (1 + 1 + 2 + 4);
    // family is fixed
    protected final short family = 0x01;
    protected int port;
    protected byte[] ipv4address = new byte[4];

    private InetSocketAddress isa;

    /**
     * Creates an Address Attribute passing the mapped address
     * @param type mapped, source, changed, reflected
     * @param port attribute's port
     * @param ipv4address attribute's ipv4address
     */
    public AddressAttr(int type, int port, byte[] ipv4address)
    {
        this.type = type;
        this.length = ADDR_SIZE;
        // Keeps only the low 16 bits, so 70000 becomes 4464.
        this.port = 0xFFFF & port;
        // A null or shorter array leaves the address as four zero bytes. Only the first four bytes
        // of a longer array are used.
        if (ipv4address != null && ipv4address.length >= 4)
            System.arraycopy(ipv4address, 0, this.ipv4address, 0, 4);

        // Built after the copy so it reflects the stored address. getAddress cannot return null
        // here because the array always has four bytes.
        isa = new InetSocketAddress( getAddress(), getPort() );
    }

    /**
     * Creates an Address Attribute passing the mapped InetSocketAddress
     * @param type mapped, source, changed, reflected
     * @param sa InetSocketAddress
     */
    public AddressAttr(int type, InetSocketAddress sa)
    {
        this.type = type;
        this.length = ADDR_SIZE;
        // No masking is needed because InetSocketAddress already limits the port to 0-65535.
        this.port = sa.getPort();
        this.ipv4address = sa.getAddress().getAddress();
        this.isa = sa;
    }

    /**
     * Protected constructor for subclasses only.
     * It only receives the body of the attribute.
     * @param bb ByteBuffer, pointing to the body
     * @param type int
     * @throws STUNParserException
     */
    protected AddressAttr(ByteBuffer bb, int type)
            throws STUNParserException
    {
        if (bb.remaining() < ADDR_SIZE)
            throw new STUNParserException("Address must be "+ADDR_SIZE+" bytes length: input is "+bb.remaining());

        this.type = type;
        this.length = ADDR_SIZE;
        // Reads the reserved byte and the family byte as one short. The value is not checked, and
        // family stays 0x01.
        bb.getShort(); // family
        port = bb.getShort() & 0xFFFF;
        // Consumes exactly ADDR_SIZE bytes, whatever the declared length.
        bb.get(ipv4address);

        isa = new InetSocketAddress( getAddress(), getPort() );
    }

    public int getFamily()
    {
        return (int) family;
    }

    public int getPort()
    {
        return port;
    }

    public InetAddress getAddress()
    {
        if (ipv4address != null && ipv4address.length == 4)
        {
            try
            {
                return InetAddress.getByAddress(ipv4address);
            }
            catch (UnknownHostException e)
            {
                // not thrown for a 4 byte address
            }
        }
        return null;
    }


    public InetSocketAddress getSocketAddress()
    {
        return isa;
    }

    /**
     * This static method is invoked parsing ByteBuffer extracted from DatagramPacket
     * @see STUNAttribute
     * @param bb ByteBuffer
     * @return STUNAttribute
     * @throws STUNParserException
     */
    public static AddressAttr parse(ByteBuffer bb, int length, int type)
        throws STUNParserException
    {
        // Rejects values shorter than 8 bytes and accepts longer ones.
        if (length < ADDR_SIZE)
            throw new STUNParserException("Address must be "+ADDR_SIZE+" bytes length: input is "+length);

        return new AddressAttr(bb, type);
    }

    /**
     * @see STUNAttribute
     * @return ByteBuffer
     */
    public ByteBuffer create()
    {
        // Encoded once and cached, so changes to fields after the first call are not reflected.
        if (raw == null)
        {
            raw = ByteBuffer.allocate(STUNAttribute.ATTR_HEADER_SIZE + ADDR_SIZE);
            raw.putShort((short) type).putShort((short) length);

            raw.putShort(family);
            raw.putShort((short) port);
            raw.put(ipv4address);
        }
        ((Buffer) raw).rewind();
        return raw;
    }

    public byte[] getValue()
    {
        if (raw == null)
            create();
        // Returns the whole backing array, header included.
        return raw.array();
    }

    public String toString()
    {
        return getAttributeName(type) + " " + isa.getAddress().getHostAddress() + ":" + isa.getPort();
    }

    public boolean equals(Object obj)
    {
        boolean ret = false;

        if (obj != null && obj instanceof AddressAttr)
        {
            AddressAttr nobj = (AddressAttr) obj;

            // Compares only the socket address, so attributes of different types with the same
            // address are equal.
            ret = isa.equals( nobj.getSocketAddress() );
        }
        return ret;
    }

}
