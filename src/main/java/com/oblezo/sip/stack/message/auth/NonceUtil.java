/*
 * Creates and checks server nonces without storing them. Each nonce carries its creation time and
 * an MD5 over that time, a unique id and a constant. checkNonce recomputes the hash from the nonce
 * text and the same inputs. Callers must pass the same prefix, unique id and constant to both
 * methods; a null constant uses the value made once per JVM start.
 */
package com.oblezo.sip.stack.message.auth;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Server nonces that need no state: prefix + creation time (hex ms) + ':' + MD5 of the time, a
 * unique id (such as the Call-ID) and a server constant. A nonce is checked by recomputing the
 * hash and testing the time window.
 */
public class NonceUtil
{
    public enum CheckResult
    {
        OK, WRONG_PREFIX, WRONG_FORMAT, WRONG_HASH, EXPIRED, FUTURE
    }

    /** Constant used when the caller gives none; new at each start, so old nonces die with the server. */
    private static final String DEFAULT_CONSTANT;

    static {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        DEFAULT_CONSTANT = HexString.toHex(b);
    }

    private NonceUtil()
    {
    }

    public static String createNonce(long timeMs, String uniqueId, String serverPrefix, String serverConstant)
    {
        String prefix = serverPrefix != null ? serverPrefix : "";
        // For example 255 ms gives "ff", so with prefix "abc" the nonce is "abcff:" followed by 32
        // hex digits of MD5.
        String time = Long.toHexString(timeMs);
        return prefix + time + ':' + hash(time, uniqueId, serverConstant);
    }

    /**
     * Checks that the nonce was made by createNonce with the same unique id, prefix and constant,
     * at a time within fromTimeMs..toTimeMs.
     */
    public static CheckResult checkNonce(String nonce, String uniqueId, long fromTimeMs, long toTimeMs,
            String serverPrefix, String serverConstant)
    {
        String prefix = serverPrefix != null ? serverPrefix : "";
        // A null prefix is treated as empty, so any non-null nonce passes this step.
        if (nonce == null || !nonce.startsWith(prefix)) return CheckResult.WRONG_PREFIX;
        String rest = nonce.substring(prefix.length());
        int ix = rest.indexOf(':');
        // Catches both a missing ':' (-1) and an empty time field (0).
        if (ix <= 0) return CheckResult.WRONG_FORMAT;
        String time = rest.substring(0, ix);
        long timeMs;
        try {
            timeMs = Long.parseLong(time, 16);
        } catch (NumberFormatException e) {
            return CheckResult.WRONG_FORMAT;
        }
        // The hash is tested before the time window, so a nonce with an edited time is reported as
        // WRONG_HASH, not EXPIRED.
        if (!hash(time, uniqueId, serverConstant).equals(rest.substring(ix + 1))) return CheckResult.WRONG_HASH;
        // Both bounds are inclusive: a time equal to fromTimeMs or toTimeMs gives OK.
        if (timeMs < fromTimeMs) return CheckResult.EXPIRED;
        if (timeMs > toTimeMs) return CheckResult.FUTURE;
        return CheckResult.OK;
    }

    private static String hash(String time, String uniqueId, String serverConstant)
    {
        String constant = serverConstant != null ? serverConstant : DEFAULT_CONSTANT;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hashes the same ':'-joined text as UTF-8, so creator and checker must supply
            // identical strings.
            md.update((time + ':' + uniqueId + ':' + constant).getBytes("UTF-8"));
            return HexString.toHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 and UTF-8, so these branches turn an unexpected
            // absence into an error.
            throw new InternalError(e.getMessage());
        } catch (java.io.UnsupportedEncodingException e) {
            throw new InternalError(e.getMessage());
        }
    }
}
