/*
 * Converts byte arrays to lower-case hex text and back, two digits per byte, with the high nibble
 * first.
 */
package com.oblezo.sip.stack.message.auth;

/** Bytes to lower-case hex text and back. */
public class HexString
{
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexString()
    {
    }

    public static String toHex(byte[] b)
    {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // The mask drops the sign bits that >> keeps for negative bytes: byte -1 gives 15 for
            // each nibble, so "ff".
            sb.append(DIGITS[(b[i] >> 4) & 0x0f]).append(DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    /** Reads pairs of hex digits (either case); throws NumberFormatException on other text. */
    public static byte[] toBytes(String s)
    {
        // An odd count can't form whole bytes, so "abc" is rejected; an empty string gives an
        // empty array.
        if ((s.length() & 1) != 0) throw new NumberFormatException("odd length of hex string: " + s);
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16);
            int lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new NumberFormatException("not a hex string: " + s);
            // For example "a0" gives hi 10 and lo 0, so byte 0xa0, which is -96 as a Java byte.
            b[i] = (byte) ((hi << 4) | lo);
        }
        return b;
    }
}
