package com.oblezo.stun.message;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 *
 * This attribute serves two purposes.  First, it is used by the
 client to request that the server send its response to a
 different IP address or port than the request was received on.
 Second, it is used as a parameter to the SHARED-SECRET request
 to indicate which type of address and port the private address
 and port is desired.  The attribute is 32 bits long.

 0                   1                   2                   3
 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 |0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 0 A B 0|
 +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+

 The A field is the "change IP" flag.  If true, it requests the
 server to send the Binding Response with a different IP address
 than the one the Binding Request was received. The B field is
 the "change port" flag.  If true, it requests the server to send
 the Binding Response with a different port than the one the
 Binding Request was received.

 The attribute value is a 32 bit binary field.
 */

public class ChangeRequestAttr
    extends STUNAttribute
{
    private static final short CHNG_REQ_SIZE = 4;

    /**
     * Bit masks within the 32-bit value: change IP is 0x4 and change port is 0x2.
     */
    private static final int CHANGE_IP_MASK = 4;
    private static final int CHANGE_PORT_MASK = 2;

    private boolean changeIP;
    private boolean changePORT;

    /**
     * Constructor used to create an attribute adding and parsing it
     * @param changeIP boolean
     * @param changePORT boolean
     */
    public ChangeRequestAttr(boolean changeIP, boolean changePORT)
    {
        this.length = CHNG_REQ_SIZE;
        this.type = STUNAttribute.CHANGE_REQUEST;

        this.changeIP = changeIP;
        this.changePORT = changePORT;
    }

    /**
     * This static method is invoked parsing ByteBuffer extracted from DatagramPacket
     * @see STUNAttribute
     * @param bb ByteBuffer
     * @param length int
     * @param type int
     * @return STUNAttribute, ChangeRequestAttr
     * @throws STUNParserException
     */
    public static ChangeRequestAttr parse(ByteBuffer bb, int length, int type)
        throws STUNParserException
    {
        // Exactly 4 bytes are required, unlike address attributes, which accept longer values.
        if (length != CHNG_REQ_SIZE)
           throw new STUNParserException("Change request must be "+CHNG_REQ_SIZE+" bytes length.");

        // The type argument is not used; the attribute is always CHANGE_REQUEST.
        return new ChangeRequestAttr(bb);
    }

    private ChangeRequestAttr(ByteBuffer bb)
    {
        this.length = CHNG_REQ_SIZE;
        this.type = STUNAttribute.CHANGE_REQUEST;

        int flag = bb.getInt();
        // Only the two flag bits are examined, and all other bits are ignored.
        changeIP = (flag & CHANGE_IP_MASK) == CHANGE_IP_MASK;
        changePORT = (flag & CHANGE_PORT_MASK) == CHANGE_PORT_MASK;
    }

    /**
     * gets if changeIP flag was raised
     * @return
     */
    public boolean changeIP()
    {
        return changeIP;
    }

    /**
     * gets if changePort flag was raised
     * @return
     */
    public boolean changePort()
    {
        return changePORT;
    }

    /**
     * @see STUNAttribute
     * @return ByteBuffer
     */
    public ByteBuffer create()
    {
        // Encoded once and cached as 8 bytes: the 4-byte header plus the 4-byte flag field.
        if (raw == null)
        {
            raw = ByteBuffer.allocate(STUNAttribute.ATTR_HEADER_SIZE + CHNG_REQ_SIZE);
            raw.putShort((short) type).putShort((short) length);

            // Both flags set gives 0x00000006, and change IP alone gives 0x00000004.
            int val = (changeIP ? CHANGE_IP_MASK : 0) | (changePORT ? CHANGE_PORT_MASK : 0);
            raw.putInt(val);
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
        return "ChangeRequest changeIP=" + changeIP + " changePort=" + changePORT;
    }

}
