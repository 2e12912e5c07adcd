/*
 * Defines the base STUN attribute type and the dispatcher that turns wire bytes into typed
 * attributes. parse reads the 4-byte header as two unsigned 16-bit fields, checks that the
 * declared length fits in what is left of the buffer, and hands the buffer to a subtype's parse by
 * type code. Every other type becomes a plain STUNAttribute holding a copy of its value bytes.
 * getAttributeName supplies both display text and the key that STUNMessage stores attributes
 * under. create lazily wraps the value and caches the result in raw, the same caching pattern the
 * subclasses follow.
 */
package com.oblezo.stun.message;

import java.nio.ByteBuffer;

/**
 * Represents a STUN attribute
 * <pre>
 * 0                   1                   2                   3
 * 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * Type                  Length                  |
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * |
 * Value                 ....
 * +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 * </pre>
 */

public class STUNAttribute
{
    /**
     * Size of the type and length fields that precede every value; subclasses add it to their
     * value size when allocating raw.
     */
    public static final int ATTR_HEADER_SIZE = 4;

    public static final int MAPPED_ADDRESS = 0x0001;
    public static final int RESPONSE_ADDRESS = 0x0002;
    public static final int CHANGE_REQUEST = 0x0003;
    public static final int SOURCE_ADDRESS = 0x0004;
    public static final int CHANGE_ADDRESS = 0x0005;
    public static final int USERNAME = 0x0006;
    public static final int PASSWORD = 0x0007;
    public static final int MESSAGE_INTEGRITY = 0x0008;
    public static final int ERROR_CODE = 0x0009;
    public static final int UNKNOWN_ATTRIBUTE = 0x000A;
    public static final int REFLECTED_FROM = 0x000B;
    public static final int REALM = 0x0014;
    public static final int NONCE = 0x0015;

    public static final int XOR_MAPPED_ADDRESS = 0x0020;
    public static final int ICE_PRIORITY = 0x0024;
    public static final int ICE_USE_CANDIDATE = 0x0025;

    public static final int SOFTWARE = 0x8022;
    public static final int ALTERNATE_SERVER = 0x8023;
    public static final int FINGERPRINT = 0x8028;

    /**
     * Starts as UNKNOWN_ATTRIBUTE until a constructor sets it; length counts value bytes only,
     * excluding header and padding, and raw caches the encoded form built by create.
     */
    protected int type = UNKNOWN_ATTRIBUTE;
    protected int length;
    protected byte[] value;
    protected ByteBuffer raw;

    /**
     * Protected constructor: subclasses MUST extend this class.
     */
    protected STUNAttribute()
    {
    }

    /**
     * this constructor can be used by subclasses to receive type, lenght and value attributes
     */
    protected STUNAttribute(ByteBuffer bb, int length, int type)
    {
        this.type = type;
        this.length = length;

        // Copies exactly length bytes from the buffer's position and advances it; no padding is
        // read here. A length of 5 reads 5 bytes, and a length of 0 yields an empty array.
        value = new byte[length];

        bb.get(value);
    }

    /**
     * @return int, the type of the attribute
     */
    public int getType()
    {
        return type;
    }

    /**
     * @return int, length of the attribute, disregarding any padding
     */
    public int getLength()
    {
        return length;
    }

    /**
     * @return an array of byte representing the value of the array
     */
    public byte[] getValue()
    {
        return value;
    }

    /**
     * @param type as int
     * @return String representing the attribute name, or
     * "Attribute #type" as format (type converted in hexadecimal)
     */
    public static String getAttributeName(int type)
    {
        String ret;
        // The returned string is also the key STUNMessage.addAttribute and getAttribute use, so
        // two attributes of one type replace each other, and the text for a type must not change
        // between adding and looking up.
        switch (type)
        {
            case MAPPED_ADDRESS:
                ret = "MAPPED_ADDRESS";
                break;
            case RESPONSE_ADDRESS:
                ret = "(RESPONSE_ADDRESS)";
                break;
            case CHANGE_REQUEST:
                ret = "(CHANGE_REQUEST)";
                break;
            case SOURCE_ADDRESS:
                ret = "(SOURCE_ADDRESS)";
                break;
            case CHANGE_ADDRESS:
                ret = "(CHANGE_ADDRESS)";
                break;
            case USERNAME:
                ret = "USERNAME";
                break;
            case PASSWORD:
                ret = "(PASSWORD)";
                break;
            case MESSAGE_INTEGRITY:
                ret = "MESSAGE_INTEGRITY";
                break;
            case ERROR_CODE:
                ret = "ERROR_CODE";
                break;
            case UNKNOWN_ATTRIBUTE:
                ret = "UNKNOWN_ATTRIBUTE";
                break;
            case REFLECTED_FROM:
                ret = "(REFLECTED_FROM)";
                break;
            case REALM:
                ret = "REALM";
                break;
            case NONCE:
                ret = "NONCE";
                break;
            case XOR_MAPPED_ADDRESS:
                ret = "XOR_MAPPED_ADDRESS";
                break;
            case ICE_PRIORITY:
                ret = "ICE_PRIORITY";
                break;
            case ICE_USE_CANDIDATE:
                ret = "ICE_USE_CANDIDATE";
                break;
            case SOFTWARE:
                ret = "SOFTWARE";
                break;
            case ALTERNATE_SERVER:
                ret = "ALTERNATE_SERVER";
                break;
            case FINGERPRINT:
                ret = "FINGERPRINT";
                break;
            default:
                // Integer.toHexString drops leading zeros, so type 0x0030 becomes "Attribute #30"
                // and 0x1234 becomes "Attribute #1234".
                ret = "Attribute #" + Integer.toHexString(type);
                break;
        }
        return ret;
    }

    /**
     * static method invoked to parse a STUNAttribute from a ByteBuffer
     * @param bb received ByteBuffer
     * @return an object STUNAttribute
     * @throws STUNParserException if the STUNAttribute parsed is invalid
     */
    public static STUNAttribute parse(ByteBuffer bb)
            throws STUNParserException
    {
        if (bb.remaining() < ATTR_HEADER_SIZE)
            throw new STUNParserException("Invalid header length: " + bb.remaining());

        STUNAttribute ret;
        // Masking with 0xFFFF undoes the sign extension of getShort; SOFTWARE 0x8022 reads as
        // short -32734 and becomes 0x8022 again, so the switch below can match it.
        int type = bb.getShort() & 0xFFFF;
        int length = bb.getShort() & 0xFFFF;

        // Guards only against reading past the buffer: with 6 bytes left and length 8 this throws,
        // while subtypes such as ChangeRequestAttr enforce their own exact size.
        if (length > bb.remaining())
            throw new STUNParserException("Header length > remainig bytes in buffer: " + bb.remaining());

        switch (type)
        {
            case MAPPED_ADDRESS:
            case RESPONSE_ADDRESS:
            case SOURCE_ADDRESS:
            case CHANGE_ADDRESS:
            case REFLECTED_FROM:
                // All five plain address types share one parser and keep their own type code,
                // which later selects the name used as the key.
                ret = AddressAttr.parse(bb, length, type);
                break;
            case CHANGE_REQUEST:
                ret = ChangeRequestAttr.parse(bb, length, type);
                break;
            case XOR_MAPPED_ADDRESS:
                ret = XorMappedAddressAttr.parse(bb, length, type);
                break;
            case ICE_PRIORITY:
                ret = IcePriorityAttr.parse(bb, length, type);
                break;
            case ICE_USE_CANDIDATE:
                ret = IceUseCandidateAttr.parse(bb, length, type);
                break;
            case SOFTWARE:
                ret = SoftwareAttr.parse(bb, length, type);
                break;
            // These known types carry no dedicated class, so they fall through to default and keep
            // their raw value bytes.
            case USERNAME:
            case PASSWORD:
            case MESSAGE_INTEGRITY:
            case ERROR_CODE:
            case REALM:
            case UNKNOWN_ATTRIBUTE:
            case NONCE:

            default:
                ret = new STUNAttribute(bb, length, type);
                break;
        }
        return ret;
    }

    public String getName()
    {
        return getAttributeName(type);
    }

    public String toString()
    {
        return getName();
    }

    public ByteBuffer create()
    {
        // Wraps the value array once and caches it, so raw shares storage with value and later
        // calls return the same buffer object.
        if (raw == null)
            raw = ByteBuffer.wrap(value);
        return raw;
    }

}
