/*
 * Static pass-throughs to android.util.Base64 with the same flags, so DEFAULT output breaks lines
 * with '\n' exactly as the platform does.
 */
package com.oblezo.ws.manager.v6;

/**
 * Base64 for the CMS token and header helpers, with the API of android.util.Base64 (flag 0 =
 * default, lines broken with '\n'; callers strip them).
 */
public class Base64 {

    public static final int DEFAULT = android.util.Base64.DEFAULT;

    public static byte[] encode(byte[] input, int flags) {
        return android.util.Base64.encode(input, flags);
    }

    public static String encodeToString(byte[] input, int flags) {
        return android.util.Base64.encodeToString(input, flags);
    }
}
