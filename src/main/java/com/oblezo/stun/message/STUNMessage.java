package com.oblezo.stun.message;

import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class STUNMessage
{
    static final String TAG = "STUNMessage";

    public static final int NO_TYPE = 0x0000;
    public static final int BINDING_REQUEST = 0x0001;
    public static final int BINDING_RESPONSE = 0x0101;
    public static final int BINDING_ERROR_RESPONSE = 0x0111;
    public static final int SHARED_SECRET_REQUEST = 0x0002;
    public static final int SHARED_SECRET_RESPONSE = 0x0102;
    public static final int SHARED_SECRET_ERROR_RESPONSE = 0x0112;

    /**
     * 2 bytes of type, 2 bytes of length and a 16-byte transaction ID whose first 4 bytes may be
     * the magic cookie.
     */
    private static final int HEADER_LENGTH = 20;

    /**
     * Shared by both ID generators, which are synchronized.
     */
    private static final SecureRandom TID_RANDOM = new SecureRandom();

    static byte[] MAGIC_COOKIE = new byte[]{ 0x21, 0x12, (byte) 0xA4, 0x42 };

    /**
     * Keyed by attribute name and kept in insertion order, which is also the order attributes are
     * written.
     */
    LinkedHashMap<String, STUNAttribute> attributes;

    int type = NO_TYPE;
    int length;
    byte[] tid = new byte[16];

    ByteBuffer packet;

    public STUNMessage(int type)
    {
        this.type = type;
        attributes = new LinkedHashMap<String, STUNAttribute>();
    }

    public STUNMessage(int type, byte[] tid)
    {
        this.type = type;
        this.tid = tid;
        attributes = new LinkedHashMap<String, STUNAttribute>();
    }

    public int getType()
    {
        return type;
    }

    public int getLength()
    {
        return length;
    }

    public byte[] getTransactionID()
    {
        return tid;
    }

    /**
     * Bytes are not zero-padded, so 0x0A gives "a". This means {0x01,0x1A} and {0x11,0x0A} both
     * give "11a".
     */
    public String getTransactionIDAsString()
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tid.length; i++)
            sb.append(Integer.toHexString(tid[i]&0xFF));

        return sb.toString();
    }

    /**
     * Each attribute counts 4 header bytes plus its value rounded up to a multiple of 4, so a
     * 5-byte value adds 4 + 5 + 3 = 12.
     */
    private void calculateLength()
    {
        length = 0;
        if (attributes != null)
        {
            STUNAttribute sa;
            Iterator<STUNAttribute> li = getAttributes();
            while (li.hasNext())
            {
                sa = li.next();
                // each attribute takes header + length + padding
                length += STUNAttribute.ATTR_HEADER_SIZE;

                int l = sa.getLength();
                length += l;

                if (l % 4 != 0)
                    length += 4 - (l % 4);
            }
        }
    }

    /**
     * Eight zero bytes followed by eight random bytes, so isMagicCookie is false for these.
     */
    static public synchronized byte[] createOldTID()
    {
        byte[] tid = new byte[16];
        ByteBuffer bb = ByteBuffer.wrap(tid);

        byte[] rnd = new byte[8];
        TID_RANDOM.nextBytes(rnd);

        bb.putLong(0L);
        bb.put(rnd);

        return tid;
    }

    /**
     * The magic cookie in the first four bytes, followed by twelve random bytes.
     */
    static public synchronized byte[] createTID()
    {
        byte[] tid = new byte[16];
        ByteBuffer bb = ByteBuffer.wrap(tid);

        byte[] rnd = new byte[12];
        TID_RANDOM.nextBytes(rnd);

        bb.put(MAGIC_COOKIE);
        bb.put(rnd);

        return tid;
    }

    public boolean isMagicCookie()
    {
        // Reads the first four ID bytes, so tid must be at least four bytes long.
        return (tid[0] == MAGIC_COOKIE[0] && tid[1] == MAGIC_COOKIE[1] && tid[2] == MAGIC_COOKIE[2] && tid[3] == MAGIC_COOKIE[3]);
    }

    public Iterator<STUNAttribute> getAttributes()
    {
        return attributes.values().iterator();
    }

    /** 
     * @param attrType the type of the attribute as defined in {@link STUNAttribute}
     * @return {@link STUNAttribute} to be casted based on it's type
     */
	public STUNAttribute getAttribute(int attrType) {
		
		// Lookup goes through the name, so at most one attribute per type is held.
		String attrName = STUNAttribute.getAttributeName(attrType);		
		return attributes.get(attrName);
	}

    public InetSocketAddress getMappedAddress()
    {
        InetSocketAddress socketAddress;

        // The XOR form is preferred when both are present. A null result means neither was
        // present.
        XorMappedAddressAttr xmaa = (XorMappedAddressAttr) getAttribute(STUNAttribute.XOR_MAPPED_ADDRESS);

        if (xmaa != null)
        {
            socketAddress = xmaa.getSocketAddress();
        }
        else
        {
            AddressAttr aa = (AddressAttr) getAttribute(STUNAttribute.MAPPED_ADDRESS);
            socketAddress = aa != null ? aa.getSocketAddress() : null;
        }

        return socketAddress;
    }

    public static STUNMessage parse(byte[] packet, int offset, int len)
            throws STUNParserException
    {
        // slice so that the rewind in parse(ByteBuffer) starts at offset
        return parse(ByteBuffer.wrap(packet, offset, len).slice());
    }

    /**
     * Parses a received bytebuffer, and returs the correct STUNMessage, or throws an exception
     * @param bb ByteBuffer to be parsed
     * @return a STUNMessage, represented in a computer-friendly format
     * @throws STUNParserException if bytebuffer is not valid (es. unknown message type)
     */
    public static STUNMessage parse(ByteBuffer bb)
            throws STUNParserException
    {
        // Checked before the rewind, so the count is taken from the caller's current position.
        if (bb.remaining() < HEADER_LENGTH)
            throw new STUNParserException("Invalid Message length: " + bb.limit());

        ((Buffer) bb).rewind();

        // After the rewind, parsing always starts at position 0.
        int msgType = bb.getShort() & 0xFFFF;

        STUNMessage sm = null;
        // Only binding requests and responses are accepted; error and shared secret messages
        // throw.
        switch (msgType)
        {
            case STUNMessage.BINDING_REQUEST:
                sm = new STUNMessage(STUNMessage.BINDING_REQUEST);
                break;

            case STUNMessage.BINDING_RESPONSE:
                sm = new STUNMessage(STUNMessage.BINDING_RESPONSE);
                break;

            default: 
                throw new STUNParserException("Invalid Message type: " + msgType);
        }

        // Stored as read. The loop below runs to the end of the buffer rather than using this
        // length.
        sm.length = bb.getShort() & 0xFFFF;

        bb.get(sm.tid);

        STUNAttribute sa;
        while (bb.hasRemaining())
        {
            sa = STUNAttribute.parse(bb);
            // An attribute with the same name as an earlier one replaces it but keeps the earlier
            // position.
            sm.addAttribute(sa);
        }

        return sm;
    }

    /**
     * Adds a {@link STUNAttribute} to the STUNMessage
     * @param sa the {@link STUNAttribute} to be added
     */
    public void addAttribute(STUNAttribute sa)
    {
        if (sa == null)
            throw new NullPointerException("STUNAttribute must be not null");
        attributes.put(sa.getName(), sa);
    }

    /**
     * this method allows to generate a bytebuffer starting from a known Stun message object. This buffer is suitable to be included in a datagram
     * @return the ByteBuffer starting from the provided Stun message 
     */
    public ByteBuffer create()
    {
        // calculate length before creating the packet
        calculateLength();

        // The packet is built once. Attributes added after the first call are not written, though
        // length is still recomputed.
        if (packet == null)
        {
            // Header plus the padded attribute lengths summed by calculateLength.
            packet = ByteBuffer.allocate(length + HEADER_LENGTH);
            packet.putShort((short) type);
            packet.putShort((short) length);
            packet.put(tid);
            writeAttributes(packet);
            ((Buffer) packet).flip();
        }
        return packet;
    }

    /**
     * this method loops on all the attributes that can be contained in the STUnMessage instance, and place them in the outgoing byte buffer
     * @param bpacket the byte buffer that will be written with all the attributes information
     */
    private void writeAttributes(ByteBuffer bpacket)
    {
        if (attributes != null)
        {
            STUNAttribute sa;
            Iterator<STUNAttribute> li = getAttributes();
            while (li.hasNext())
            {
                sa = li.next();
                bpacket.put(sa.create());
            }
        }
    }

    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append(getTypeText());

        int counter = 0;
        Iterator<STUNAttribute> li = getAttributes();
        while (li.hasNext())
        {
            STUNAttribute sa = li.next();
            // A space goes before the first attribute and commas after it, e.g. "BINDING_REQUEST
            // ICE_USE_CANDIDATE,SOFTWARE x".
            sb.append(counter == 0 ? ' ' : ',').append(sa);
            counter++;
        }

        return sb.toString();
    }

    private String getTypeText()
    {
        String s;
        switch (type)
        {
            case BINDING_ERROR_RESPONSE:
                s = "BINDING_ERROR_RESPONSE";
                break;
            case BINDING_RESPONSE:
                s = "BINDING_RESPONSE";
                break;
            case BINDING_REQUEST:
                s = "BINDING_REQUEST";
                break;
            case SHARED_SECRET_ERROR_RESPONSE:
                s = "SHARED_SECRET_ERROR_RESPONSE";
                break;
            case SHARED_SECRET_RESPONSE:
                s = "SHARED_SECRET_RESPONSE";
                break;
            case SHARED_SECRET_REQUEST:
                s = "SHARED_SECRET_REQUEST";
                break;
            default:
                s = "UNKNOWN_MESSAGE_TYPE=" + type;
                break;
        }

        return s;
    }

}
