/*
 * Computes the Milenage functions using the Rijndael32Bit block cipher set up with K. Callers
 * first derive OPc with computeOpC. They then pass RAND and OPc, plus SQN and AMF for f1 and f1*,
 * to each function. Every function recomputes TEMP = E[RAND xor OPc]K and the OUTn block it needs,
 * then returns a slice of that block. All blocks are 16 bytes, and xor and rotate read exactly 16
 * bytes of each input.
 */
package com.oblezo.sip.stack.message.auth;

import java.security.InvalidKeyException;

/**
 * The Milenage authentication functions f1-f5 of 3GPP TS 35.206 with the default constants
 * r1..r5 = 64, 0, 32, 64, 96 and c1..c5 = 0, 1, 2, 4, 8. The kernel E[]K is the given Rijndael
 * initialised with K.
 */
public class Milenage
{
    private Milenage()
    {
    }

    /** OPc = OP xor E[OP]K */
    public static byte[] computeOpC(Rijndael32Bit r, byte[] op) throws InvalidKeyException
    {
        // Encrypts OP with the kernel keyed by K, then xors the result with OP itself.
        return xor(r.encrypt(op), op);
    }

    /** f1: network authentication code MAC-A (64 bits). */
    public static byte[] f1(Rijndael32Bit r, byte[] rand, byte[] opC, byte[] sqn, byte[] amf) throws InvalidKeyException
    {
        byte[] out1 = out1(r, rand, opC, sqn, amf);
        byte[] mac = new byte[8];
        // MAC-A is the first 8 bytes of OUT1.
        System.arraycopy(out1, 0, mac, 0, 8);
        return mac;
    }

    /** f1*: resynchronisation code MAC-S (64 bits). */
    public static byte[] f1star(Rijndael32Bit r, byte[] rand, byte[] opC, byte[] sqn, byte[] amf) throws InvalidKeyException
    {
        byte[] out1 = out1(r, rand, opC, sqn, amf);
        byte[] mac = new byte[8];
        // MAC-S is the last 8 bytes of OUT1, so f1 and f1* come from the same block.
        System.arraycopy(out1, 8, mac, 0, 8);
        return mac;
    }

    /** f2: response RES (64 bits). */
    public static byte[] f2(Rijndael32Bit r, byte[] rand, byte[] opC) throws InvalidKeyException
    {
        // Arguments 0 and 1 select OUT2, from r2 = 0 bits and c2 = 1.
        byte[] out2 = out(r, rand, opC, 0, 1);
        byte[] res = new byte[8];
        // RES is bytes 8..15 of OUT2; f5 takes AK from bytes 0..5 of the same block.
        System.arraycopy(out2, 8, res, 0, 8);
        return res;
    }

    /** f3: cipher key CK (128 bits). */
    public static byte[] f3(Rijndael32Bit r, byte[] rand, byte[] opC) throws InvalidKeyException
    {
        // OUT3: r3 = 32 bits is 4 bytes, and c3 = 2.
        return out(r, rand, opC, 4, 2);
    }

    /** f4: integrity key IK (128 bits). */
    public static byte[] f4(Rijndael32Bit r, byte[] rand, byte[] opC) throws InvalidKeyException
    {
        // OUT4: r4 = 64 bits is 8 bytes, and c4 = 4.
        return out(r, rand, opC, 8, 4);
    }

    /** f5: anonymity key AK (48 bits). */
    public static byte[] f5(Rijndael32Bit r, byte[] rand, byte[] opC) throws InvalidKeyException
    {
        byte[] out2 = out(r, rand, opC, 0, 1);
        byte[] ak = new byte[6];
        System.arraycopy(out2, 0, ak, 0, 6);
        return ak;
    }

    /** f5*: anonymity key for resynchronisation (48 bits). */
    public static byte[] f5star(Rijndael32Bit r, byte[] rand, byte[] opC) throws InvalidKeyException
    {
        // OUT5: r5 = 96 bits is 12 bytes, and c5 = 8; AK* is its first 6 bytes.
        byte[] out5 = out(r, rand, opC, 12, 8);
        byte[] ak = new byte[6];
        System.arraycopy(out5, 0, ak, 0, 6);
        return ak;
    }

    private static byte[] out1(Rijndael32Bit r, byte[] rand, byte[] opC, byte[] sqn, byte[] amf) throws InvalidKeyException
    {
        byte[] temp = r.encrypt(xor(rand, opC));
        byte[] in1 = new byte[16];
        // IN1 is SQN (6 bytes) followed by AMF (2 bytes), written twice to fill 16 bytes; sqn
        // needs at least 6 bytes and amf at least 2.
        System.arraycopy(sqn, 0, in1, 0, 6);
        System.arraycopy(amf, 0, in1, 6, 2);
        System.arraycopy(sqn, 0, in1, 8, 6);
        System.arraycopy(amf, 0, in1, 14, 2);
        // rotate (IN1 xor OPc) by r1 = 64 bits, c1 = 0
        byte[] rot = rotate(xor(in1, opC), 8);
        // c1 is zero, so unlike out there is no constant to xor in.
        return xor(r.encrypt(xor(temp, rot)), opC);
    }

    /** OUTn = E[rot(TEMP xor OPc, rBytes) xor cn]K xor OPc, with cn = c in its last byte. */
    private static byte[] out(Rijndael32Bit r, byte[] rand, byte[] opC, int rBytes, int c) throws InvalidKeyException
    {
        byte[] temp = r.encrypt(xor(rand, opC));
        byte[] x = rotate(xor(temp, opC), rBytes);
        // Each cn has its only set bits in the last byte, so only byte 15 changes.
        x[15] ^= (byte) c;
        return xor(r.encrypt(x), opC);
    }

    /** Cyclic left rotation of 16 bytes by n bytes. */
    private static byte[] rotate(byte[] in, int n)
    {
        byte[] out = new byte[16];
        // Index i takes the byte n places ahead: with n = 8, out[0] is in[8], a rotation by 64
        // bits.
        for (int i = 0; i < 16; i++) out[i] = in[(i + n) % 16];
        return out;
    }

    private static byte[] xor(byte[] a, byte[] b)
    {
        byte[] out = new byte[16];
        // Always yields 16 bytes and ignores any input bytes past the sixteenth.
        for (int i = 0; i < 16; i++) out[i] = (byte) (a[i] ^ b[i]);
        return out;
    }
}
