/*
 * Computes the HTTP Digest AKA response for a SIP request. The string overload of createResponse
 * parses K, OP and AMF from a password string and passes them to the byte overload. That overload
 * base-64 decodes the nonce, splits it into RAND, SQN xor AK, AMF and MAC, and runs the Milenage
 * functions keyed with K to recover SQN and verify the MAC. It then derives the digest password:
 * RES itself for version 1, or for version 2 the base-64 text of an HMAC-MD5 keyed with RES, IK
 * and CK. createMD5Response finally builds the MD5 digest response from that password.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.mvutil.base64.Base64Utility;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HTTP Digest AKA response computation using Milenage and MD5.
 *
 */
public class AkaMD5
{
    // Lengths (in bytes)
    static final int AMFLEN = 2;
    static final int AKLEN = 6;
    static final int SQNLEN = 6;
    static final int MACLEN = 8;
    static final int RANDLEN = 16;
    static final int AUTNLEN = 16;
    static final int CKLEN = 16;
    static final int IKLEN = 16;
    /**
     * RES is 8 bytes, so in version 1 the digest password is exactly 8 raw bytes.
     */
    static final int RESLEN = 8;
    static final int KLEN = 16;
    static final int OPLEN = 16;


    /**
     * Create AKA response to DIGEST challenge.
     * Checks challenge and creates response using the given algorithm description.
     * <p>
     * This routine accepts K, OP and AMF in the forms:
     * <ul>
     * <li>"K-OP-AMF" where K, OP and AMF are in HEX form.</li>
     * <li>"-K-OP-AMF" where K is in ASCII and OP and AMF are in HEX form </li>
     * </ul>
     *
     */
    static String createResponse(
            SipRequest request,
            String realm,
            String username,
            String info,
            int version,
            String uri,
            String nonce,
            String qop,
            String nc,
            String cnonce) throws SipException 
    {
        // The leading '-' is stripped before splitting; otherwise "-K-OP-AMF" would split into
        // four fields with an empty first one and be rejected.
        boolean hex = true;
        if (info.startsWith("-"))
        {
            hex = false;
            info = info.substring(1);
        }
        // A '-' inside any field adds a field and fails this check; for example "ab-cd-ef-01"
        // gives four fields.
        String[] params = info.split("-");
        if (params.length != 3)
            throw new SipException("Wrong format of password, for AKA must be K-OP-AMF in HEX");

        byte[] k;
        if (hex)
            k = HexString.toBytes(params[0]);
        else
        {
            // ASCII K is copied one char per byte (low 8 bits), truncated at 16 and zero-padded
            // when shorter, so this branch always passes the K length check; "secret" gives 6 text
            // bytes followed by 10 zero bytes.
            k = new byte[KLEN];
            int len = Math.min(KLEN, params[0].length());
            for (int i = 0; i < len; i++)
                k[i] = (byte)params[0].charAt(i);
        }
        byte[] op = HexString.toBytes(params[1]);
        byte[] amf = HexString.toBytes(params[2]);

        // Only the hex forms can fail here: K and OP must decode to 16 bytes and AMF to 2.
        if (k.length != KLEN)
            throw new SipException("wrong length of K " + k.length + " (must be " + KLEN + ")");
        if (op.length != OPLEN)
            throw new SipException("wrong length of OP " + op.length + " (must be " + OPLEN + ")");
        if (amf.length != AMFLEN)
            throw new SipException("wrong length of AMF " + amf.length + " (must be " + AMFLEN + ")");

        return createResponse(request, realm, username, k, op, amf, version, uri, nonce, qop, nc, cnonce);
    }

    static String createResponse(
            SipRequest request,
            String realm,
            String username,
            byte[] k,
            byte[] op,
            byte[] amf,
            int version,
            String uri,
            String nonce,
            String qop,
            String nc,
            String cnonce) throws SipException
    {
        // Precondition for both overloads: all three keys and the nonce must be present, or a
        // SipException is thrown before any decoding.
        if (k == null || op == null || amf == null)
            throw new SipException("not defined K/OP/AMF");

        if (nonce == null)
            throw new SipException("nonce is null");

        byte[] b64Nonce;
        try
        {
            b64Nonce = Base64Utility.decode(nonce.getBytes());
        }
        catch (IOException e)
        {
            throw new SipException("base-64 decode", e);
        }

        // At least 16+6+2+8 = 32 decoded bytes are required; longer nonces are accepted and bytes
        // after the MAC are ignored.
        final int MIN_NONCE = RANDLEN + AKLEN + AMFLEN + MACLEN;
        if (b64Nonce.length < MIN_NONCE)
            throw new SipException("Aka nonce is too short, length=" + b64Nonce.length +
            " (must be at least " + MIN_NONCE + ")");

        // Split nonce into RAND + [SQN XOR AK] + AMF + MAC
        byte[] rand = new byte[RANDLEN];
        // Byte layout used below: RAND 0..15, SQN xor AK 16..21, AMF 22..23, MAC 24..31.
        System.arraycopy(b64Nonce, 0, rand, 0, RANDLEN);
        byte[] sqnxoraka = new byte[SQNLEN];
        System.arraycopy(b64Nonce, RANDLEN, sqnxoraka, 0, SQNLEN);
        byte[] xamf = new byte[AMFLEN];
        System.arraycopy(b64Nonce, RANDLEN + SQNLEN, xamf, 0, AMFLEN);
        byte[] mac = new byte[MACLEN];
        System.arraycopy(b64Nonce, RANDLEN + SQNLEN + AMFLEN, mac, 0, MACLEN);

        // The AMF carried in the nonce must equal the configured AMF; this is checked before any
        // cipher work.
        if (!Arrays.equals(xamf, amf))
            throw new SipException("wrong AMF in nonce");

        // Authenticate nonce
        Rijndael32Bit rijndael = new Rijndael32Bit();
        byte[] opC;
        byte[] res;
        byte[] ck;
        byte[] ik;
        byte[] ak;
        try
        {
            // The cipher must be keyed with K before OPc is derived, and every f-function reuses
            // this same keyed instance. f5 (AK) must run before f1, because f1 needs SQN, which is
            // only known after removing AK.
            rijndael.init(k);
            opC = Milenage.computeOpC(rijndael, op);
            res = Milenage.f2(rijndael, rand, opC);
            ck = Milenage.f3(rijndael, rand, opC);
            ik = Milenage.f4(rijndael, rand, opC);
            ak = Milenage.f5(rijndael, rand, opC);
        }
        catch (InvalidKeyException e)
        {
            throw new SipException("invalid key", e);
        }

        // SQN is recovered by XORing the masked bytes with AK, byte by byte.
        byte[] sqn = new byte[SQNLEN];
        for (int i = 0; i < SQNLEN; i++)
            sqn[i] = (byte)(sqnxoraka[i] ^ ak[i]);

        byte[] xmac;
        try
        {
            // f1 recomputes the expected MAC from RAND, OPc, the recovered SQN and the configured
            // AMF.
            xmac = Milenage.f1(rijndael, rand, opC, sqn, amf);
        }
        catch (InvalidKeyException e)
        {
            throw new SipException("invalid key", e);
        }
        // A mismatch means the nonce was not produced with this K and OP, so no response is
        // computed.
        if (!Arrays.equals(xmac, mac))
            throw new SipException("Authentication nonce is wrong");

        byte[] password;
        switch(version)
        {
            case 1:
                password = res;
                break;
            case 2:
                // Version 2 concatenates RES, IK and CK (8+16+16 = 40 bytes) and uses them as the
                // HMAC key; the fixed label is the HMAC data.
                byte[] concat = new byte[res.length + ik.length + ck.length];
                System.arraycopy(res, 0, concat, 0, res.length);
                System.arraycopy(ik, 0, concat, res.length, ik.length);
                System.arraycopy(ck, 0, concat, res.length + ik.length, ck.length);
                byte[] hmac;
                try {
                    hmac = getHMacMD5(concat, "http-digest-akav2-password".getBytes());
                    // The password is the base-64 text of the 16-byte HMAC, as bytes, not the raw
                    // HMAC.
                    password = Base64Utility.encode(hmac).getBytes();
                }  catch (Throwable e) {
                    throw new SipException("error Base64 HMAC-MD5", e);
                }
                break;
            default:
                throw new SipException("unknown AKA version");
        }

        // The original base-64 nonce string is passed on, not the decoded bytes, because the
        // digest hashes the nonce as sent.
        return createMD5Response(request, realm, username, password, uri, nonce, qop, nc, cnonce);
    }

    /**
     * Returns the hex MD5 digest response, or null if any step throws, since every Throwable is
     * caught below.
     */
    static String createMD5Response(
        SipRequest request,
        String realm,
        String username,
        byte[] password,
        String uri,
        String nonce,
        String qop,
        String nc,
        String cnonce) 
    {
        String s = null;
        try
        {
            // A1 hashes username:realm: followed by the raw password bytes, so in version 1 binary
            // RES enters the hash unencoded.
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(username.getBytes());
            b.write(':');
            b.write(realm.getBytes());
            b.write(':');
            b.write(password);
            MessageDigest d = MessageDigest.getInstance("MD5");
            String a1 = HexString.toHex(d.digest(b.toByteArray()));

            // The method is taken from the CSeq header.
            String t = request.getCSeq().getMethod() + ":" + uri;

            d = MessageDigest.getInstance("MD5");
            d.update(t.getBytes());
            // For auth-int the hex MD5 of the body is appended after method:uri with a ':'
            // separator.
            if ("auth-int".equalsIgnoreCase(qop) && request.hasBody()) {
                d.update((byte)':');
                d.update(HexString.toHex(MessageDigest.getInstance("MD5").digest(request.getBodyAsBytes())).getBytes());
            }
            String a2 = HexString.toHex(d.digest());

            StringBuilder sb = new StringBuilder();
            sb.append(a1).append(':');
            sb.append(nonce).append(':');
            // For any other qop, including null, the shorter a1:nonce:a2 form is used without nc,
            // cnonce and qop.
            if ("auth".equalsIgnoreCase(qop) || "auth-int".equalsIgnoreCase(qop))
            {
                sb.append(nc).append(':');
                sb.append(cnonce).append(':');
                sb.append(qop).append(':');
            }
            sb.append(a2);

            d = MessageDigest.getInstance("MD5");
            s = HexString.toHex(d.digest(sb.toString().getBytes()));
        }
        catch (Throwable e) {}

        return s;
    }
    


    /**
     * secret becomes the HMAC key and data the message; the result is the 16-byte HMAC-MD5.
     */
    private static byte[] getHMacMD5(byte[] secret, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException {

    	
        Key key = new SecretKeySpec(secret, 0, secret.length, "HMacMD5");
        Mac mac = Mac.getInstance("HmacMD5"); // HMAC-MD5

        mac.init(key);

        mac.update(data);

        return mac.doFinal();
    }



}
